package exceptions;

/**
 * Unchecked, so the audit entry points can throw it without a throws clause.
 */
public class ServiceException extends RuntimeException {

    /**
     * Keeps the cause so the underlying failure stays in the stack trace.
     */
    public ServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
