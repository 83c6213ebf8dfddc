/*
 * Writes each ErrorMessage it receives into the audit_errors table as the reason's message text,
 * the original message's text and the event date. Each instance owns one JDBC connection, which is
 * opened in preStart and postRestart and closed in postStop and preRestart.
 * Audit.initializeWithDatabase runs ten instances behind a round-robin router.
 */
package audit;

import akka.actor.UntypedActor;

import audit.messages.ErrorMessage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

public class ErrorMessageReceiverDatabaseActor extends UntypedActor {

    public static final String ACTOR_NAME = "error-message-receiver-database-actor";

    private static final Logger logger = LoggerFactory.getLogger(ErrorMessageReceiverDatabaseActor.class);

    private static final String insertString = "INSERT INTO audit_errors (reason, message, event_when) VALUES (?, ?, ?)";

    private Connection connection = null;

    private final String dbUser;

    private final String dbpassword;

    private final String dbUrl;

    public ErrorMessageReceiverDatabaseActor(final String dbUser, final String dbpassword, final String dbUrl) {
        this.dbUser = dbUser;
        this.dbpassword = dbpassword;
        this.dbUrl = dbUrl;
    }

    @Override
    public void onReceive(final Object message) throws Exception {
        if (message instanceof ErrorMessage) {
            logger.info("Received ErrorMessage message: {}", message);

            final ErrorMessage errorMessage = (ErrorMessage) message;
            // A new statement is prepared for each message and closed once it has run; if it fails,
            // the restart closes the connection and the statement with it.
            final PreparedStatement statement = connection.prepareStatement(insertString);

            // Only the throwable's message text is stored. Its class and stack trace are not
            // written.
            statement.setString(1, errorMessage.getReason().getMessage());

            statement.setString(2, errorMessage.getMessage().toString());

            // Stores only the calendar date, as ISO year-month-day text, so two errors on the same
            // day get the same value.
            final String when = errorMessage.getWhen().toLocalDate().toString();
            statement.setString(3, when);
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
            // With auto-commit on, each executeUpdate commits its own row, so no commit call is
            // needed.
            connection.setAutoCommit(true);

        } catch (SQLException e) {
            // The failure is only logged, so the actor still starts with connection null. The next
            // message then throws at prepareStatement, and the router's default strategy restarts
            // the actor, which connects again.
            logger.error("Error initialize DB", e);
        }
    }

    /**
     * Does nothing if initializeDBConnection never obtained a connection.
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

    /**
     * Runs on the new instance after preRestart has closed the old instance's connection, so the
     * new instance opens its own.
     */
    @Override
    public void postRestart(final Throwable reason) {
        logger.info("postRestart()");
        initializeDBConnection();
    }
}
