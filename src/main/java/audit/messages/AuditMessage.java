/*
 * Holds one audit entry as an id, a type, a timestamp and a description. The constructor stores
 * them unchecked, so any may be null, and the getters return them as given.
 */
package audit.messages;

import org.joda.time.DateTime;

/**
 * An audit entry, immutable.
 */
public class AuditMessage {

    private final String uniqueId;

    private final String type;

    private final DateTime when;

    private final String description;

    public AuditMessage(final String uniqueId, final String type, final DateTime when, final String description) {
        this.uniqueId = uniqueId;
        this.type = type;
        this.when = when;
        this.description = description;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getType() {
        return type;
    }

    public DateTime getWhen() {
        return when;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // The receiver actors log this text through the {} placeholder, so it is what appears in
        // the log for each entry.
        return "AuditMessage{uniqueId=" + uniqueId + ", type=" + type + ", when=" + when + ", description=" + description + "}";
    }
}
