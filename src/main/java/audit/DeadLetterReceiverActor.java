/*
 * An actor that writes each DeadLetter it receives to the log at info level and passes any other
 * message to unhandled, leaving it to Akka's default handling.
 */
package audit;

import akka.actor.DeadLetter;
import akka.actor.UntypedActor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event-stream mode: logs each DeadLetter published on the event stream.
 */
public class DeadLetterReceiverActor extends UntypedActor {

    private static final Logger logger = LoggerFactory.getLogger(DeadLetterReceiverActor.class);

    @Override
    public void onReceive(final Object message) throws Exception {
        if (message instanceof DeadLetter) {
            logger.info("Received DeadLetter message: {}", message);
        } else {
            unhandled(message);
        }
    }
}
