/*
 * Holds one private flag that starts as true and that nothing in this class changes.
 */
package unnamed;

/**
 * Whether activities may wrap their Resources for legacy drawable loading.
 */
public class CompatSettings {
    private static boolean resourceWrappingEnabled = true;

    public static boolean isResourceWrappingEnabled() {
        return resourceWrappingEnabled;
    }
}
