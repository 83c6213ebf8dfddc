package example;

import akka.actor.ActorSystem;

import audit.Audit;

/**
 * Plays the library's caller. With no arguments it uses event-stream mode; with three (JDBC URL,
 * user, password) it uses database mode.
 */
public class AuditExample {

    public static void main(final String[] args) throws Exception {
        final ActorSystem system = ActorSystem.create("audit-example");
        // Only exactly three arguments select database mode; any other count falls back to
        // event-stream mode.
        if (args.length == 3) {
            Audit.initializeWithDatabase(system, args[0], args[1], args[2]);
        } else {
            Audit.initialize(system);
        }

        Audit.audit("user-1", "LOGIN", "user-1 logged in");
        Audit.audit("user-1", "LOGOUT", "user-1 logged out");
        Audit.error(new IllegalStateException("payment refused"), "order-42");
        // No actor lives at this path, so the message becomes a dead letter.
        system.actorFor("/user/no-such-actor").tell("lost message", null);

        // Give the receivers and writers time to handle the messages.
        Thread.sleep(2000);
        // shutdown only starts stopping the actors; awaitTermination blocks until they have
        // stopped, so main returns afterwards.
        system.shutdown();
        system.awaitTermination();
    }
}
