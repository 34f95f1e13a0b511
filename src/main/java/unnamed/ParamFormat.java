/*
 * Encodes a boolean as "1" or "0" for use as a parameter value.
 */
package unnamed;

public class ParamFormat {
    public static String formatBoolean(boolean value) {
        return value ? "1" : "0";
    }
}
