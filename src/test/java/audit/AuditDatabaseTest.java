/*
 * Tests database mode against an in-memory H2 database. Setup loads the schema, then starts Audit
 * on a URL served by a counting driver, and each test triggers a write and polls the table through
 * its own connection until rows appear. The counting driver wraps the writers' connections so each
 * prepared statement raises a shared counter and each close lowers it, letting every test also
 * check that the writers closed their statements.
 */
package audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import akka.actor.ActorSystem;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.LocalDate;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AuditDatabaseTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database for the JVM's life, so its tables
     * outlive any single connection.
     */
    private static final String DB_URL = "jdbc:h2:mem:audit;DB_CLOSE_DELAY=-1";

    /** The writers' URL: the same database, through a driver that counts their open statements. */
    private static final String COUNTING_URL = DB_URL.replace("jdbc:", "jdbc:counting:");

    /**
     * Shared by all tests and changed from the actors' threads, hence atomic; zero means no writer
     * statement is open.
     */
    private static final AtomicInteger openStatements = new AtomicInteger();

    private static ActorSystem system;

    private static Connection connection;

    @BeforeClass
    public static void initialize() throws Exception {
        connection = DriverManager.getConnection(DB_URL, "sa", "");
        connection.createStatement().execute("RUNSCRIPT FROM 'classpath:audit.sql'");
        DriverManager.registerDriver(new org.h2.Driver() {
            @Override
            public Connection connect(final String url, final Properties info) throws SQLException {
                // Returning null tells DriverManager this driver does not take the URL, so plain
                // H2 URLs fall through to the normal driver; a counting URL is stripped back, e.g.
                // jdbc:counting:h2:mem:audit;DB_CLOSE_DELAY=-1 becomes DB_URL, and its connection
                // is wrapped.
                return url.startsWith("jdbc:counting:") ? counting(super.connect(url.replace("counting:", ""), info)) : null;
            }
        });
        system = ActorSystem.create("audit-database-test");
        // From here on, every statement the writers prepare passes through counting().
        Audit.initializeWithDatabase(system, COUNTING_URL, "sa", "");
    }

    /** Wraps the connection so that each statement it prepares counts as open until it is closed. */
    private static Connection counting(final Connection connection) {
        final ClassLoader loader = AuditDatabaseTest.class.getClassLoader();
        return (Connection) Proxy.newProxyInstance(loader, new Class<?>[] {Connection.class}, (proxy, method, args) -> {
            final Object result = method.invoke(connection, args);
            // Other calls pass straight through, and a statement is counted only after the real
            // prepare has returned, so a failed prepare leaves the count unchanged.
            if (!method.getName().equals("prepareStatement")) {
                return result;
            }
            openStatements.incrementAndGet();
            return Proxy.newProxyInstance(loader, new Class<?>[] {PreparedStatement.class}, (statement, call, callArgs) -> {
                // The close is still forwarded, so the real statement is released as well as
                // uncounted.
                if (call.getName().equals("close")) {
                    openStatements.decrementAndGet();
                }
                return call.invoke(result, callArgs);
            });
        });
    }

    /** Waits up to five seconds for the writers to close every statement they prepared. */
    private static void assertStatementsClosed() throws InterruptedException {
        // Fifty sleeps of 100 ms bound the wait at five seconds, and the loop ends early once the
        // count reaches zero.
        for (int i = 0; i < 50 && openStatements.get() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, openStatements.get());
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
        // Sleeps before each read; if expected is never reached, the last read is returned so the
        // caller's size assertion shows what arrived.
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
        // LocalDate.toString() gives ISO yyyy-MM-dd, so event_when must read back as a bare date;
        // a run crossing midnight could mismatch.
        final String today = LocalDate.now().toString();
        assertEquals(2, rows.size());
        assertEquals(List.of("u1", "LOGIN", today, "logged in"), rows.get(0));
        assertEquals(List.of("u2", "LOGOUT", today, "logged out"), rows.get(1));
        assertStatementsClosed();
    }

    @Test
    public void errorWritesARowIntoTheErrorTable() throws Exception {
        Audit.error(new IllegalStateException("boom"), "payload");
        final List<List<String>> rows = rows("SELECT reason, message, event_when FROM audit_errors", 1);
        // The reason column holds the exception's message, boom, not its class name.
        assertEquals(List.of(List.of("boom", "payload", LocalDate.now().toString())), rows);
        assertStatementsClosed();
    }

    @Test
    public void deadLetterWritesARowIntoTheDeadLetterTable() throws Exception {
        system.actorFor("/user/no-such-actor").tell("lost message", null);
        final List<List<String>> rows = rows("SELECT receiver_name, message FROM audit_dead_letters", 1);
        // Uses contains rather than equality, so other dead letters written to the table do not
        // fail the test.
        assertTrue(rows.toString(), rows.contains(List.of("no-such-actor", "lost message")));
        assertStatementsClosed();
    }
}
