/*
 * Turns a hand-written error message and a throwable into one descriptive string.
 */
package unnamed;

public interface ErrorFormatter {

    /**
     * Builds a description from an error message and a throwable.
     *
     * @param error String containing manually constructed error message.
     * @param throwable Throwable to describe.
     * @return String describing the given throwable.
     */
    String formatError(String error, Throwable throwable);
}
