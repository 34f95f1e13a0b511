/*
 * Each prefix is the key stem followed by the index in plain decimal, for example productPrefix(2)
 * gives "&pr2". listProductPrefix has no leading ampersand, so listPrefix(1) +
 * listProductPrefix(3) gives "&il1pi3".
 */
package unnamed;

/**
 * Measurement Protocol parameter name prefixes for the n-th promotion, product and list.
 */
public class ParamKeys {
    public static String promotionPrefix(int index) {
        return "&promo" + index;
    }

    public static String productPrefix(int index) {
        return "&pr" + index;
    }

    public static String listPrefix(int index) {
        return "&il" + index;
    }

    public static String listProductPrefix(int index) {
        return "pi" + index;
    }
}
