package unnamed;

/**
 * Reports a parse error.
 */
public final class ParseException extends Exception {
    public Throwable cause;

    /**
     * Construct a ParseException with a chained exception, and information
     * about the parser's current state.
     *
     * @param message an additional error message.
     * @param state state of the parser when the exception occurred.
     * @param cause the chained problem.
     */
    public ParseException(String message, Cursor state, Throwable cause) {
        super(buildMessage(message, state, cause));
        this.cause = cause;
    }

    private static String buildMessage(String message,
                                       Cursor state,
                                       Throwable cause) {
        StringBuffer messageBuf = new StringBuffer();
        // A null message is omitted. state is always read, so it must be non-null. Example: "bad
        // token (position:12) caused by: ...".
        String prefix = (message != null ? (message + " ") : "");

        return messageBuf.append(prefix)
            .append("(position:").append(state.getPosition()).append(") ")
            .append(cause != null ? "caused by: " + cause : "")
            .toString();
    }

    /**
     * Reports the exception, but more usefully, lists the underlying
     * chained exception, if any.
     */
    public void printStackTrace() {
        // Without a cause, the default trace is printed.
        if (cause == null) {
            super.printStackTrace();
            return;
        }
        // Holding the System.err lock keeps this output from interleaving with other writers that
        // lock it.
        synchronized (System.err) {
            System.err.println(super.getMessage()
                               + "; nested exception is:");
            cause.printStackTrace();
        }
    }
}
