/*
 * An actor that writes each AuditMessage it receives to the log at info level and passes any other
 * message to unhandled, leaving it to Akka's default handling.
 */
package audit;

import akka.actor.UntypedActor;

import audit.messages.AuditMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event-stream mode: logs each AuditMessage published on the event stream.
 */
public class AuditReceiverActor extends UntypedActor {

    private static final Logger logger = LoggerFactory.getLogger(AuditReceiverActor.class);

    @Override
    public void onReceive(final Object message) throws Exception {
        if (message instanceof AuditMessage) {
            logger.info("Received AuditMessage message: {}", message);
        } else {
            unhandled(message);
        }
    }
}
