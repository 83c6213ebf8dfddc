package audit;

import akka.actor.DeadLetter;
import akka.actor.UntypedActor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database mode: takes dead letters from the event stream and forwards them to the dead-letter
 * router, whose DeadLetterReceiverDatabaseActors write them.
 */
public class DeadLetterListenerAndPutIntoDBActor extends UntypedActor {

    private static final Logger logger = LoggerFactory.getLogger(DeadLetterListenerAndPutIntoDBActor.class);

    @Override
    public void onReceive(final Object message) throws Exception {
        if (message instanceof DeadLetter) {
            logger.info("Received DeadLetter message: {}", message);
            // The router is looked up by path on every dead letter, so it must run directly under
            // /user with exactly this enum name.
            getContext().actorFor("/user/" + RouterNames.WRITE_TO_DEAD_DB_ROUTER.name()).tell(message, getSelf());
        } else {
            unhandled(message);
        }
    }
}
