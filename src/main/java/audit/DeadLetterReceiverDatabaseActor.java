/*
 * Writes each DeadLetter it receives into the audit_dead_letters table as the sender's name, the
 * recipient's name and the message text. Each instance owns one JDBC connection, which is opened
 * in preStart and postRestart and closed in postStop and preRestart. Audit.initializeWithDatabase
 * runs ten instances behind a round-robin router.
 */
package audit;

import akka.actor.ActorRef;
import akka.actor.DeadLetter;
import akka.actor.UntypedActor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

public class DeadLetterReceiverDatabaseActor extends UntypedActor {

    public static final String ACTOR_NAME = "dead-letter-receiver-database-actor";

    private static final Logger logger = LoggerFactory.getLogger(DeadLetterReceiverDatabaseActor.class);

    private static final String insertString = "INSERT INTO audit_dead_letters (sender_name, receiver_name, message) VALUES (?, ?, ?)";

    /**
     * Null until initializeDBConnection succeeds. Only this actor's message loop and its lifecycle
     * hooks use it, one at a time.
     */
    private Connection connection = null;

    private final String dbUser;

    private final String dbpassword;

    private final String dbUrl;

    public DeadLetterReceiverDatabaseActor(final String dbUser, final String dbpassword, final String dbUrl) {
        this.dbUser = dbUser;
        this.dbpassword = dbpassword;
        this.dbUrl = dbUrl;
    }

    @Override
    public void onReceive(final Object message) throws Exception {
        if (message instanceof DeadLetter) {

            logger.info("Received DeadLetter message: {}", message);
            final DeadLetter deadMessage = (DeadLetter) message;

            // A new statement is prepared for each dead letter and closed once it has run; if it
            // fails, the restart closes the connection and the statement with it.
            final PreparedStatement statement = connection.prepareStatement(insertString);
            final ActorRef sender = deadMessage.sender();
            final ActorRef receiver = deadMessage.recipient();

            // Only the last element of each path is stored, so two actors with the same name under
            // different parents give the same text. A null ref becomes an empty string.
            final String senderName = sender != null ? sender.path().name() : "";
            final String receiverName = receiver != null ? receiver.path().name() : "";

            statement.setString(1, senderName);
            statement.setString(2, receiverName);
            // Stores the text that the message's toString produces, not the object itself.
            statement.setString(3, deadMessage.message().toString());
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
            // dead letter then throws at prepareStatement, and the router's default strategy
            // restarts the actor, which connects again.
            logger.error("Error initialize DB", e);
        }
    }

    /**
     * Called from postStop and preRestart; does nothing if the connection was never opened.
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
