/*
 * Holds a failure together with the message it concerns, plus a timestamp. Getters and toString
 * expose all three.
 */
package audit.messages;

import org.joda.time.DateTime;

/**
 * An error report, immutable; its timestamp is taken when it is made.
 */
public class ErrorMessage {

    private final Throwable reason;

    private final Object message;

    /**
     * Set from the clock as the object is built, so it records when the report was made, not when
     * the failure happened.
     */
    private final DateTime when = DateTime.now();

    public ErrorMessage(final Throwable reason, final Object message) {
        this.reason = reason;
        this.message = message;
    }

    public Throwable getReason() {
        return reason;
    }

    public Object getMessage() {
        return message;
    }

    public DateTime getWhen() {
        return when;
    }

    @Override
    public String toString() {
        return "ErrorMessage{reason=" + reason + ", message=" + message + ", when=" + when + "}";
    }
}
