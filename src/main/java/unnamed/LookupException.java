/*
 * Checked exception whose public constructor ignores its Image2 argument.
 */
package unnamed;

public final class LookupException extends Exception {
    public LookupException(Image2 cause) {
        this();
    }

    private LookupException() {}
}
