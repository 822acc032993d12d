package me.fennoto.justlogs.query;

/**
 * A malformed query. Carries the offending token and a stable code so callers
 * can render precise parser diagnostics.
 */
public final class QuerySyntaxException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String arg;

    public QuerySyntaxException(String code, String arg) {
        // The message reads "code: arg", for example "bad-radius: 200000".
        super(code + ": " + arg);
        this.code = code;
        this.arg = arg;
    }

    /** Stable diagnostic code, e.g. {@code "unknown-param"}, {@code "bad-time"}. */
    public String code() {
        return code;
    }

    /** The token or value that failed. */
    public String arg() {
        return arg;
    }
}
