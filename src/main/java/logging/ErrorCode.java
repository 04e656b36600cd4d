package logging;

/**
 * Codes that ErrorLogger writes with each error.
 */
public enum ErrorCode {
    MigrationException
}
