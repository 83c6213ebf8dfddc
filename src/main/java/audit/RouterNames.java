package audit;

/**
 * Names of the database writer routers; name() is the router's actor name under /user.
 */
public enum RouterNames {
    WRITE_TO_AUDIT_DB_ROUTER,
    WRITE_TO_ERROR_DB_ROUTER,
    /**
     * The listeners look routers up by name(), so renaming a constant changes the path.
     */
    WRITE_TO_DEAD_DB_ROUTER
}
