/*
 * Checks that audit and error calls made before Audit is initialised, and either initialise method
 * given a null actor system, throw ServiceException; each test passes only when that exception
 * escapes the call.
 */
package audit;

import exceptions.ServiceException;

import org.junit.Test;

public class AuditNotInitializedTest {

    @Test(expected = ServiceException.class)
    public void auditBeforeInitializeThrows() {
        Audit.audit("u1", "LOGIN", "text");
    }

    @Test(expected = ServiceException.class)
    public void errorBeforeInitializeThrows() {
        Audit.error(new IllegalStateException("boom"), "payload");
    }

    @Test(expected = ServiceException.class)
    public void initializeWithNullSystemThrows() {
        Audit.initialize(null);
    }

    @Test(expected = ServiceException.class)
    public void initializeWithDatabaseWithNullSystemThrows() {
        Audit.initializeWithDatabase(null, "jdbc:h2:mem:audit", "sa", "");
    }
}
