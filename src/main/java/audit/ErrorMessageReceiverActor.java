/*
 * An actor that writes each ErrorMessage it receives to the log at info level, using the message's
 * toString, and passes any other message to unhandled for Akka's default handling.
 */
package audit;

import akka.actor.UntypedActor;

import audit.messages.ErrorMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event-stream mode: logs each ErrorMessage published on the event stream.
 */
public class ErrorMessageReceiverActor extends UntypedActor {

    private static final Logger logger = LoggerFactory.getLogger(ErrorMessageReceiverActor.class);

    @Override
    public void onReceive(final Object message) throws Exception {
        if (message instanceof ErrorMessage) {
            logger.info("Received ErrorMessage message: {}", message);
        } else {
            unhandled(message);
        }
    }
}
