package audit;

import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.DeadLetter;
import akka.actor.Props;
import akka.actor.SupervisorStrategy;
import akka.actor.UntypedActorFactory;
import akka.routing.RoundRobinRouter;

import audit.messages.AuditMessage;
import audit.messages.ErrorMessage;

import exceptions.ServiceException;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audit system.
 * Put message in database :
 * - AuditMessage message put in audit table
 * - DeadLetter put in audit_dead_letters table
 * - ErrorMessage put in audit_errors table
 * Three routers, one database, one table per receiver
 *
 * Without database
 * - AuditMessage message announced via EventStream
 * - DeadLetter announced via EventStream
 * - ErrorMessage announced via EventStream
 *
 */
public class Audit {

    private static final Logger logger = LoggerFactory.getLogger(Audit.class);

    private static ActorSystem system;

    private final static int NUMBER_OF_DB_WRITERS = 10;

    private static boolean isDatabaseAuditEnabled = false;

    /**
     * Sets up three round-robin routers of NUMBER_OF_DB_WRITERS actors each, one per table, plus a
     * listener for dead letters. Only the first call on either initialize method takes effect; a
     * later call, even with another system or other credentials, only logs.
     */
    public static void initializeWithDatabase(final ActorSystem actorSystem, final String dbUrl, final String dbUser, final String dbPassword) {
        if (actorSystem == null) throw new ServiceException("actorSystem is null", null);

        // The null check on system is not synchronized, so two threads calling at once could both
        // pass it and try to create actors with the same names.
        if (system == null) {
            logger.info("Audit : initialize with actor system");
            system = actorSystem;
            system.actorOf(new Props(new UntypedActorFactory() {
                public Actor create() throws Exception {
                    return new AuditReceiverDatabaseActor(dbUser, dbPassword, dbUrl);
                }
            }).withRouter(new RoundRobinRouter(NUMBER_OF_DB_WRITERS).withSupervisorStrategy(SupervisorStrategy.defaultStrategy())), RouterNames.WRITE_TO_AUDIT_DB_ROUTER.name());

            system.actorOf(new Props(new UntypedActorFactory() {
                public Actor create() throws Exception {
                    return new ErrorMessageReceiverDatabaseActor(dbUser, dbPassword, dbUrl);
                }
            }).withRouter(new RoundRobinRouter(NUMBER_OF_DB_WRITERS).withSupervisorStrategy(SupervisorStrategy.defaultStrategy())), RouterNames.WRITE_TO_ERROR_DB_ROUTER.name());

            system.actorOf(new Props(new UntypedActorFactory() {
                public Actor create() throws Exception {
                    return new DeadLetterReceiverDatabaseActor(dbUser, dbPassword, dbUrl);
                }
            }).withRouter(new RoundRobinRouter(NUMBER_OF_DB_WRITERS).withSupervisorStrategy(SupervisorStrategy.defaultStrategy())), RouterNames.WRITE_TO_DEAD_DB_ROUTER.name());

            final ActorRef deadLetterReceiver = system.actorOf(new Props(DeadLetterListenerAndPutIntoDBActor.class), "dead-letter-listener-and-put-into-db-actor");
            // Dead letters are not written here directly; the listener receives them from the
            // event stream and is expected to forward them to the dead-letter router.
            system.eventStream().subscribe(deadLetterReceiver, DeadLetter.class);

            // Set last, after the routers exist, so audit() and error() never route to a router
            // that has not been created yet.
            isDatabaseAuditEnabled = true;
        } else {
            logger.info("Audit : already initialized");
        }
    }


    /**
     * Called just at the initialization of your application
     *
     * @param actorSystem actorSystem
     */
    public static void initialize(final ActorSystem actorSystem) {
        if (actorSystem == null) throw new ServiceException("actorSystem is null", null);

        if (system == null) {
            logger.info("Audit : initialize with actor system");
            system = actorSystem;
            final ActorRef auditReceiver = system.actorOf(new Props(AuditReceiverActor.class), "audit-receiver-actor");
            system.eventStream().subscribe(auditReceiver, AuditMessage.class);

            final ActorRef deadLetterReceiver = system.actorOf(new Props(DeadLetterReceiverActor.class), "dead-letter-receiver-actor");
            system.eventStream().subscribe(deadLetterReceiver, DeadLetter.class);

            final ActorRef errorMessageReceiver = system.actorOf(new Props(ErrorMessageReceiverActor.class), "error-message-receiver-actor");
            system.eventStream().subscribe(errorMessageReceiver, ErrorMessage.class);
        } else {
            logger.info("Audit : already initialized");
        }
    }

    /**
     * Throws if no initialize has run; every public entry point calls it first so a missing
     * initialize fails fast rather than with a null system.
     */
    private static void checkInitialized() {
        if (system == null) {
            throw new ServiceException("Audit has not been initialized correctly", null);
        }
    }

    /**
     * Audit message on the eventstream or into database storage.
     *
     * @param uniqueId unique Id for example User ID, Spot ID, Generic Object ID.
     * @param type     type of audit message
     * @param description free text message describing the audit
     */
    public static void audit(final String uniqueId, final String type, final String description) {
        checkInitialized();
        // The timestamp is taken here, at call time, not when a writer actor stores it, so
        // queueing delay does not shift it.
        final AuditMessage message = new AuditMessage(uniqueId, type, DateTime.now(), description);

        if (isDatabaseAuditEnabled) {
            // The router is looked up by path on every call instead of keeping a reference from
            // initialization.
            final ActorRef routerWriteToDb = system.actorFor("/user/" + RouterNames.WRITE_TO_AUDIT_DB_ROUTER.name());
            // A null sender means any reply from the writer goes to dead letters.
            routerWriteToDb.tell(message, null);
        } else {
            system.eventStream().publish(message);
        }

    }

    /**
     * Same routing rule as audit(): the database router when database mode is on, otherwise the
     * event stream.
     */
    public static void error(final Throwable reason, final Object message) {
        checkInitialized();
        final ErrorMessage errorMessage = new ErrorMessage(reason, message);

        if (isDatabaseAuditEnabled) {
            final ActorRef routerWriteToDb = system.actorFor("/user/" + RouterNames.WRITE_TO_ERROR_DB_ROUTER.name());
            routerWriteToDb.tell(errorMessage, null);
        } else {
            system.eventStream().publish(errorMessage);

        }
    }

}
