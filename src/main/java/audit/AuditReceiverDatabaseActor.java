/*
 * Writes each AuditMessage it receives as one row of the audit table, over a JDBC connection that
 * belongs to this actor instance. The connection is opened in preStart and postRestart and closed
 * in postStop and preRestart, so a restarted instance always gets a fresh connection.
 * Audit.initializeWithDatabase runs ten of these behind a round-robin router, which spreads
 * inserts over ten connections.
 */
package audit;

import akka.actor.UntypedActor;

import audit.messages.AuditMessage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * Writes received audit messages into the audit table.
 */
public class AuditReceiverDatabaseActor extends UntypedActor {

    public static final String ACTOR_NAME = "audit-receiver-database-actor";

    private static final Logger logger = LoggerFactory.getLogger(AuditReceiverDatabaseActor.class);

    private static final String insertString = "INSERT INTO audit (unique_id, event_type, event_when, description) VALUES (?, ?, ?, ?)";

    /**
     * Null until initializeDBConnection succeeds. Only this actor's message loop and its lifecycle
     * hooks use it, one at a time.
     */
    private Connection connection = null;

    private final String dbUser;

    private final String dbpassword;

    private final String dbUrl;

    /**
     * Keeps the credentials rather than a connection, because each restart builds a new instance
     * that must connect again.
     */
    public AuditReceiverDatabaseActor(final String dbUser, final String dbpassword, final String dbUrl) {
        this.dbUser = dbUser;
        this.dbpassword = dbpassword;
        this.dbUrl = dbUrl;
    }

    @Override
    public void onReceive(final Object message) throws Exception {
        if (message instanceof AuditMessage) {

            final AuditMessage auditMessage = (AuditMessage) message;
            logger.info("Received AuditMessage message: {}", message);

            // A new statement is prepared for each message and closed once it has run; if it fails,
            // the restart closes the connection and the statement with it.
            final PreparedStatement statement = connection.prepareStatement(insertString);
            statement.setString(1, auditMessage.getUniqueId());
            statement.setString(2, auditMessage.getType());

            // Stores only the calendar date of the event, as ISO year-month-day text. The time of
            // day is lost, so all events from the same day share one value.
            final String when = auditMessage.getWhen().toLocalDate().toString();
            statement.setString(3, when);

            statement.setString(4, auditMessage.getDescription());
            statement.executeUpdate();
            statement.close();
        } else {
            unhandled(message);
        }
    }

    public void initializeDBConnection() {
        logger.info("initializeDBConnection() : initialize connection to DB");

        try {
            connection = DriverManager.getConnection(dbUrl, dbUser, dbpassword);
            // With auto-commit on, each executeUpdate commits its own row. No commit call is
            // needed, and one failed insert leaves earlier rows in place.
            connection.setAutoCommit(true);

        } catch (SQLException e) {
            // The failure is only logged, so the actor still starts with connection null. The next
            // message then throws at prepareStatement, and the router's default strategy restarts
            // the actor, which connects again.
            logger.error("Error initialize DB", e);
        }
    }

    /**
     * Does nothing if the connection was never opened.
     */
    public void closeDbConnection() {
        logger.info("closeDbConnection() : close DB connection");
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            logger.error("Error close DB connection", e);
        }
    }


    @Override
    public void preStart() {
        logger.info("preStart()");
        initializeDBConnection();
    }

    @Override
    public void postStop() {
        logger.info("postStop()");
        closeDbConnection();
    }

    @Override
    public void preRestart(final Throwable reason, final Option<Object> message) {
        logger.info("preRestart()");
        closeDbConnection();
    }

    @Override
    public void postRestart(final Throwable reason) {
        logger.info("postRestart()");
        initializeDBConnection();
    }

}
