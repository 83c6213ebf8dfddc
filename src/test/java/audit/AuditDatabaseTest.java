package audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import akka.actor.ActorSystem;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AuditDatabaseTest {

    private static final String DB_URL = "jdbc:h2:mem:audit;DB_CLOSE_DELAY=-1";

    private static ActorSystem system;

    private static Connection connection;

    @BeforeClass
    public static void initialize() throws Exception {
        connection = DriverManager.getConnection(DB_URL, "sa", "");
        connection.createStatement().execute("RUNSCRIPT FROM 'classpath:audit.sql'");
        system = ActorSystem.create("audit-database-test");
        Audit.initializeWithDatabase(system, DB_URL, "sa", "");
    }

    @AfterClass
    public static void shutdown() throws Exception {
        system.shutdown();
        system.awaitTermination();
        connection.close();
    }

    /** Polls the query for up to five seconds until it returns the expected number of rows. */
    private static List<List<String>> rows(final String query, final int expected) throws Exception {
        List<List<String>> rows = new ArrayList<List<String>>();
        for (int i = 0; i < 50 && rows.size() < expected; i++) {
            Thread.sleep(100);
            rows = read(query);
        }
        return rows;
    }

    private static List<List<String>> read(final String query) throws SQLException {
        final List<List<String>> rows = new ArrayList<List<String>>();
        final ResultSet result = connection.createStatement().executeQuery(query);
        while (result.next()) {
            final List<String> row = new ArrayList<String>();
            for (int column = 1; column <= result.getMetaData().getColumnCount(); column++) {
                row.add(result.getString(column));
            }
            rows.add(row);
        }
        return rows;
    }

    @Test
    public void auditWritesRowsIntoTheAuditTable() throws Exception {
        Audit.audit("u1", "LOGIN", "logged in");
        Audit.audit("u2", "LOGOUT", "logged out");
        final List<List<String>> rows = rows("SELECT unique_id, event_type, event_when, description FROM audit ORDER BY unique_id", 2);
        final String today = LocalDate.now().toString();
        assertEquals(2, rows.size());
        assertEquals(List.of("u1", "LOGIN", today, "logged in"), rows.get(0));
        assertEquals(List.of("u2", "LOGOUT", today, "logged out"), rows.get(1));
    }

    @Test
    public void errorWritesARowIntoTheErrorTable() throws Exception {
        Audit.error(new IllegalStateException("boom"), "payload");
        final List<List<String>> rows = rows("SELECT reason, message, event_when FROM audit_errors", 1);
        assertEquals(List.of(List.of("boom", "payload", LocalDate.now().toString())), rows);
    }

    @Test
    public void deadLetterWritesARowIntoTheDeadLetterTable() throws Exception {
        system.actorFor("/user/no-such-actor").tell("lost message", null);
        final List<List<String>> rows = rows("SELECT receiver_name, message FROM audit_dead_letters", 1);
        assertTrue(rows.toString(), rows.contains(List.of("no-such-actor", "lost message")));
    }
}
