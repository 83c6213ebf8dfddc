/*
 * Tests event-stream mode. Audit is started without a database, and a test actor subscribed to
 * AuditMessage and ErrorMessage on the event stream puts whatever it gets into a shared queue,
 * which the tests poll with a five-second timeout. The second test checks that a later
 * initializeWithDatabase call leaves Audit publishing to the stream.
 */
package audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActor;

import audit.messages.AuditMessage;
import audit.messages.ErrorMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AuditEventStreamTest {

    /**
     * Static so that the actor, which Akka builds from its class, can reach it; it is unbounded,
     * so add never blocks.
     */
    private static final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

    private static ActorSystem system;

    /**
     * Public and static with a no-argument constructor so that Props can create it by reflection.
     */
    public static class Subscriber extends UntypedActor {
        @Override
        public void onReceive(final Object message) {
            received.add(message);
        }
    }

    @BeforeClass
    public static void initialize() {
        system = ActorSystem.create("audit-event-stream-test");
        Audit.initialize(system);
        final ActorRef subscriber = system.actorOf(new Props(Subscriber.class));
        system.eventStream().subscribe(subscriber, AuditMessage.class);
        system.eventStream().subscribe(subscriber, ErrorMessage.class);
    }

    @AfterClass
    public static void shutdown() {
        system.shutdown();
    }

    @Test
    public void auditAndErrorArePublishedOnTheEventStream() throws Exception {
        Audit.audit("u1", "LOGIN", "text");
        // poll returns null on timeout, so a missing message fails with a NullPointerException at
        // the first getter.
        final AuditMessage audit = (AuditMessage) received.poll(5, TimeUnit.SECONDS);
        assertEquals("u1", audit.getUniqueId());
        assertEquals("LOGIN", audit.getType());
        assertEquals("text", audit.getDescription());

        final Throwable reason = new IllegalStateException("boom");
        Audit.error(reason, "payload");
        final ErrorMessage error = (ErrorMessage) received.poll(5, TimeUnit.SECONDS);
        assertSame(reason, error.getReason());
        assertEquals("payload", error.getMessage());
    }

    @Test
    public void laterInitializeWithDatabaseKeepsEventStreamMode() throws Exception {
        Audit.initializeWithDatabase(system, "jdbc:h2:mem:unused", "sa", "");
        Audit.audit("u2", "LOGOUT", "text");
        assertEquals("u2", ((AuditMessage) received.poll(5, TimeUnit.SECONDS)).getUniqueId());
    }
}
