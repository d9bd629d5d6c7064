/*
 * Holds an integer error code, a message and an optional cause, all of which stay changeable
 * through the setters after construction.
 */
package unnamed;

/**
 * Error context.
 *
 */
public final class ErrorInfo {
    private int code;
    private String message;
    private Throwable cause;

    public ErrorInfo(int code, String message) {
        // The two-argument form passes a null cause, so getCause returns null until setCause is
        // called.
        this(code, message, null);
    }

    public ErrorInfo(int code, String message, Throwable cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

    public final int getCode() {
        return code;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final String getMessage() {
        return message;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final Throwable getCause() {
        return cause;
    }

    public final void setCause(Throwable cause) {
        this.cause = cause;
    }
}
