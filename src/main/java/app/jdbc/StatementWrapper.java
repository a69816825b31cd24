/*
 * Wraps a driver Statement so that each call runs under the owning ReconnectingConnection's mutex,
 * and any SQLException is logged through ConnectionDiagnostics and then rethrown. The execute
 * methods also mark the connection as holding a lock when the SQL looks like data modification or
 * SELECT ... FOR UPDATE. They log and time the statement. On failure they may reconnect and
 * re-run, or re-run after a deadlock, as the connection decides. Result sets are handed back
 * wrapped by ResultSetProxy. The batched flag carries state from addBatch and clearBatch to
 * executeBatch. cancel, isWrapperFor and unwrap skip the mutex.
 */
package app.jdbc;

import app.ui.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.regex.Pattern;

import static app.jdbc.ConnectionDiagnostics.RETRY_DEPTH;
import static app.jdbc.ConnectionDiagnostics.log;

/**
 * Tracks a java.sql.Statement
 */
public class StatementWrapper implements Statement {
    /**
     * The whole string must match: it starts with SELECT (any case) and ends with FOR UPDATE, then
     * an optional semicolon and trailing whitespace. DOTALL lets the middle span line breaks.
     * "select id from t where x = 1 for update;\n" matches. " SELECT ... FOR UPDATE" with a
     * leading space does not, and neither does "SELECT ... FOR UPDATE NOWAIT".
     */
    private static final Pattern selectForUpdatePattern = Pattern.compile("^SELECT.*FOR UPDATE;?\\s*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    
    /**
     * Owner of this statement. Its mutex serializes every call, its lock flag is set by the check
     * methods, it decides reconnects and deadlock retries, and getConnection returns it in place
     * of the driver's own connection.
     */
    final ReconnectingConnection connection;

    /** the delegate */
    Statement delegate;
    /**
     * Set by addBatch, cleared by clearBatch and by a successful executeBatch. executeBatch reads
     * it to decide whether to mark the lock before running.
     */
    protected boolean batched;

    /**
     * Creates a wrapper around the given statement
     */
    StatementWrapper(ReconnectingConnection connection, Statement delegate) {
        // The constructor checks neither argument. Callers outside the package go through wrap,
        // which filters out a null statement first.
        this.connection = connection;
        this.delegate = delegate;
    }

    /**
     * Retrieve the wrapper of the given Statement
     */
    public static Statement wrap(ReconnectingConnection connection, Statement s) {
        // A null driver statement maps to null, so callers' own null checks on driver results keep
        // working.
        if (s == null) {
            return null;
        } else if (s instanceof StatementWrapper) {
            return s;
        } else {
            // Any other driver statement gets a fresh wrapper bound to the given connection.
            return new StatementWrapper(connection, s);
        }
    }

    public void addBatch(String sql) throws SQLException {
        // This lock-then-delegate-then-log-and-rethrow shape is shared by every method below
        // except cancel, isWrapperFor and unwrap. A SQLException reaches the caller unchanged
        // after ConnectionDiagnostics.logException has seen it.
        synchronized (connection.getConnectionMutex()) {
            try {
                //assume that any addBatch is a contributor to the current lock, since it might be data modification
                batched = true;
                // batched is already true before the driver call, so it stays true even if
                // delegate.addBatch throws.
                delegate.addBatch(sql);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    public void cancel() throws SQLException {
        // Unlike every other call, not under the connection mutex: a running statement holds it,
        // and cancel is what interrupts that statement.
        try {
            delegate.cancel();
        } catch (SQLException e) {
            ConnectionDiagnostics.logException(connection, e);
            throw e;
        }
    }

    public void clearBatch() throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                // The flag is cleared before the driver call, so it is false afterwards even if
                // delegate.clearBatch throws.
                batched = false;
                delegate.clearBatch();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    public void clearWarnings() throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                delegate.clearWarnings();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    public void close() throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                // Only the driver statement is closed. The connection's lock state and the batched
                // flag are left as they are.
                delegate.close();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    /**
     * Checks if a "for update" query has been proxied.
     */
    protected void checkSelectForUpdate(String sql) throws SQLException {
        // Lock marking happens before execution and is not undone if the query later fails.
        // Only a full-string match counts. A plain SELECT without FOR UPDATE leaves the lock state
        // untouched.
        if (selectForUpdatePattern.matcher(sql).matches()) {
            // This is the same lock-marking call that checkDataModification and executeBatch make.
            // Nothing in this class ever sets the flag back to false.
            connection.setHoldingLock(true, false);
        }
    }

    /**
     * Flow shared by every execute and executeUpdate overload: mark the lock if needed, log, time
     * and run the SQL, then log the outcome. On failure it may reconnect and recurse, or recurse
     * for a deadlock. Each recursion re-enters this same method, so the check, logging and retry
     * logic run again for every attempt.
     */
    public boolean execute(String sql) throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            // This runs outside the try, so an exception from setHoldingLock is neither logged by
            // logError nor retried. Because each retry re-enters execute, the check is repeated on
            // every attempt.
            checkDataModification(sql);
            // Stays 0 if logStatement throws, so logError then receives a start time of
            // 0 rather than a real timestamp.
            long start = 0;
            try {
                // Diagnostics run inside the try, so a failure in logStatement or
                // logQuery takes the same error and retry path as a driver failure.
                ConnectionDiagnostics.logStatement(connection, this, sql);
                // The clock starts after logStatement, so the time passed to logQuery or logError
                // covers the driver call and not the statement logging.
                start = System.currentTimeMillis();
                boolean result = delegate.execute(sql);
                // Success is logged only after the driver returns. If logQuery itself throws a
                // SQLException, the statement has already run but still goes down the error and
                // retry path.
                ConnectionDiagnostics.logQuery(connection, start, this, sql);
                return result;
            } catch (SQLException e) {
                // Every failed attempt, including each nested retry, is reported here before any
                // retry decision is made.
                ConnectionDiagnostics.logError(connection, start, this, sql, e);
                try {
                    // The counter goes up by one before either retry check, and the finally block
                    // takes it down by one. Example: first failure 0→1; its retry fails as well,
                    // giving 1→2 inside the nested call; the nested finally brings it back to 1
                    // and the outer finally to 0. While a retry runs, the counter shows how deep
                    // the nesting is.
                    RETRY_DEPTH.set(ObjectUtils.firstNonNull(RETRY_DEPTH.get(), 0) + 1);
                    // The false argument marks a single statement; executeBatch passes true with
                    // null SQL instead.
                    if (connection.canReconnect(false, sql, e)) {
                        try {
                            // The Java monitor is reentrant, so the recursive execute can take the
                            // connection mutex again while this thread still holds it.
                            connection.reconnect();
                            return execute(sql);
                        } catch (SQLException e2) {
                            // fall through
                        }
                    }
                    // This check is reached whether or not a reconnect was attempted, so one
                    // failure can lead to a reconnect retry and then also a plain deadlock retry.
                    if (connection.shouldRetryDeadlock(false, sql, e)) {
                        log.debug("Retrying due to deadlock error: " + e);
                        try {
                            // The deadlock retry re-runs on the current delegate without
                            // reconnecting.
                            return execute(sql);
                        } catch (SQLException e2) {
                            // fall through to rethrow e
                        }
                    }
                    // The caller always gets the first exception, never one from a failed retry.
                    throw e;
                } finally {
                    // This runs on every exit from the catch block: a successful retry, a rethrow,
                    // or an unchecked exception. That keeps the counter balanced.
                    RETRY_DEPTH.set(ObjectUtils.firstNonNull(RETRY_DEPTH.get(), 0) - 1);
                }
            }
        }
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            checkDataModification(sql);
            long start = 0;
            try {
                ConnectionDiagnostics.logStatement(connection, this, sql);
                start = System.currentTimeMillis();
                boolean result = delegate.execute(sql, autoGeneratedKeys);
                ConnectionDiagnostics.logQuery(connection, start, this, sql);
                return result;
            } catch (SQLException e) {
                ConnectionDiagnostics.logError(connection, start, this, sql, e);
                try {
                    RETRY_DEPTH.set(ObjectUtils.firstNonNull(RETRY_DEPTH.get(), 0) + 1);
                    if (connection.canReconnect(false, sql, e)) {
                        try {
                            connection.reconnect();
                            return execute(sql, autoGeneratedKeys);
                        } catch (SQLException e2) {
                            // fall through
                        }
                    }
                    // Unlike execute(String), this path does not write a debug line before the
                    // deadlock retry.
                    if (connection.shouldRetryDeadlock(false, sql, e)) {
                        try {
                            return execute(sql, autoGeneratedKeys);
                        } catch (SQLException e2) {
                            // fall through to rethrow e
                        }
                    }
                    throw e;
                } finally {
                    RETRY_DEPTH.set(ObjectUtils.firstNonNull(RETRY_DEPTH.get(), 0) - 1);
                }
            }
        }
    }

    /**
     * Same flow as execute(String). The columnIndexes array is passed as is to the driver and to
     * every retry.
     */
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            checkDataModification(sql);
            long start = 0;
            try {
                ConnectionDiagnostics.logStatement(connection, this, sql);
                start = System.currentTimeMillis();
                boolean result = delegate.execute(sql, columnIndexes);
                ConnectionDiagnostics.logQuery(connection, start, this, sql);
                return result;
            } catch (SQLException e) {
                ConnectionDiagnostics.logError(connection, start, this, sql, e);
                try {
                    RETRY_DEPTH.set(ObjectUtils.firstNonNull(RETRY_DEPTH.get(), 0) + 1);
                    if (connection.canReconnect(false, sql, e)) {
                        try {
                            connection.reconnect();
                            // The same array object is handed to each recursive attempt.
                            return execute(sql, columnIndexes);
                        } catch (SQLException e2) {
                            // fall through
                        }
                    }
                    if (connection.shouldRetryDeadlock(false, sql, e)) {
                        try {
                            return execute(sql, columnIndexes);
                        } catch (SQLException e2) {
                            // fall through to rethrow e
                        }
                    }
                    throw e;
                } finally {
                    RETRY_DEPTH.set(ObjectUtils.firstNonNull(RETRY_DEPTH.get(), 0) - 1);
                }
            }
        }
    }

    /**
     * Same flow as execute(String), with the columnNames array passed through unchanged to the
     * driver and to retries.
     */
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            checkDataModification(sql);
            long start = 0;
            try {
                ConnectionDiagnostics.logStatement(connection, this, sql);
                start = System.currentTimeMillis();
                boolean result = delegate.execute(sql, columnNames);
                ConnectionDiagnostics.logQuery(connection, start, this, sql);
                return result;
            } catch (SQLException e) {
                ConnectionDiagnostics.logError(connection, start, this, sql, e);
                try {
                    RETRY_DEPTH.set(ObjectUtils.firstNonNull(RETRY_DEPTH.get(), 0) + 1);
                    if (connection.canReconnect(false, sql, e)) {
                        try {
                            connection.reconnect();
                            // The retry repeats the call with the same column names after
                            // reconnecting.
                            return execute(sql, columnNames);
                        } catch (SQLException e2) {
                            // fall through
                        }
                    }
                    if (connection.shouldRetryDeadlock(false, sql, e)) {
                        try {
                            return execute(sql, columnNames);
                        } catch (SQLException e2) {
                            // fall through to rethrow e
                        }
                    }
                    throw e;
                } finally {
                    RETRY_DEPTH.set(ObjectUtils.firstNonNull(RETRY_DEPTH.get(), 0) - 1);
                }
            }
        }
    }

    /**
     * Runs the queued batch with the same log, time and retry flow as the execute methods. Its
     * lock decision rests on the batched flag, because the batch SQL is not kept.
     */
    public int[] executeBatch() throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            // No lock is marked when nothing was added since the last clearBatch or successful
            // executeBatch.
            if (batched) {
                //assume that the batch is a contributor to the current lock, since it might be data modification
                connection.setHoldingLock(true, false);
            }
            long start = 0;
            try {
                // The batch SQL is not recorded, so null goes to every diagnostics call and to the
                // retry checks.
                ConnectionDiagnostics.logStatement(connection, this, null);
                start = System.currentTimeMillis();
                int[] updateCounts = delegate.executeBatch();
                // The flag is cleared only on success. After a failure it stays true, so each
                // recursive retry marks the lock again before running.
                batched = false;
                ConnectionDiagnostics.logQuery(connection, start, this, null);
                return updateCounts;
            } catch (SQLException e) {
                ConnectionDiagnostics.logError(connection, start, this, null, e);
                try {
                    RETRY_DEPTH.set(ObjectUtils.firstNonNull(RETRY_DEPTH.get(), 0) + 1);
                    // true with null SQL tells canReconnect this is a batch, since there is no
                    // statement text to inspect.
                    if (connection.canReconnect(true, null, e)) {
                        try {
                            connection.reconnect();
                            // The retry runs the batch the driver still holds through
                            // delegate.executeBatch. No addBatch calls are replayed here.
                            return executeBatch();
                        } catch (SQLException e2) {
                            // fall through
                        }
                    }
                    if (connection.shouldRetryDeadlock(true, null, e)) {
                        try {
                            // The deadlock retry also reuses whatever batch the delegate holds,
                            // without reconnecting.
                            return executeBatch();
                        } catch (SQLException e2) {
                            // fall through to rethrow e
                        }
                    }
                    throw e;
                } finally {
                    RETRY_DEPTH.set(ObjectUtils.firstNonNull(RETRY_DEPTH.get(), 0) - 1);
                }
            }
        }
    }

    /**
     * Reads go through checkSelectForUpdate instead of checkDataModification. A plain SELECT
     * leaves the lock flag alone, and only a SELECT ... FOR UPDATE marks it.
     */
    public ResultSet executeQuery(String sql) throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            checkSelectForUpdate(sql);
            long start = 0;
            try {
                ConnectionDiagnostics.logStatement(connection, this, sql);
                start = System.currentTimeMillis();
                // Wrapping happens inside the try, so a SQLException from the driver query or from
                // ResultSetProxy.wrap takes the logError and retry path.
                ResultSet rs = ResultSetProxy.wrap(connection, delegate.executeQuery(sql));
                ConnectionDiagnostics.logQuery(connection, start, this, sql);
                return rs;
            } catch (SQLException e) {
                ConnectionDiagnostics.logError(connection, start, this, sql, e);
                try {
                    RETRY_DEPTH.set(ObjectUtils.firstNonNull(RETRY_DEPTH.get(), 0) + 1);
                    if (connection.canReconnect(false, sql, e)) {
                        try {
                            connection.reconnect();
                            // A reconnected retry runs the query again from scratch, with the lock
                            // check included, and hands back a newly wrapped result set.
                            return executeQuery(sql);
                        } catch (SQLException e2) {
                            // fall through
                        }
                    }
                    if (connection.shouldRetryDeadlock(false, sql, e)) {
                        try {
                            return executeQuery(sql);
                        } catch (SQLException e2) {
                            // fall through to rethrow e
                        }
                    }
                    throw e;
                } finally {
                    RETRY_DEPTH.set(ObjectUtils.firstNonNull(RETRY_DEPTH.get(), 0) - 1);
                }
            }
        }
    }

    /**
     * Same flow as execute(String). The driver's update count is passed back unchanged, including
     * from a successful retry.
     */
    public int executeUpdate(String sql) throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            checkDataModification(sql);
            long start = 0;
            try {
                ConnectionDiagnostics.logStatement(connection, this, sql);
                start = System.currentTimeMillis();
                // A retried statement's count replaces the failed attempt's. Nothing here adds
                // counts across attempts.
                int updateCount = delegate.executeUpdate(sql);
                ConnectionDiagnostics.logQuery(connection, start, this, sql);
                return updateCount;
            } catch (SQLException e) {
                ConnectionDiagnostics.logError(connection, start, this, sql, e);
                try {
                    RETRY_DEPTH.set(ObjectUtils.firstNonNull(RETRY_DEPTH.get(), 0) + 1);
                    if (connection.canReconnect(false, sql, e)) {
                        try {
                            connection.reconnect();
                            return executeUpdate(sql);
                        } catch (SQLException e2) {
                            // fall through
                        }
                    }
                    // The deadlock retry returns the nested attempt's update count directly.
                    if (connection.shouldRetryDeadlock(false, sql, e)) {
                        try {
                            return executeUpdate(sql);
                        } catch (SQLException e2) {
                            // fall through to rethrow e
                        }
                    }
                    throw e;
                } finally {
                    RETRY_DEPTH.set(ObjectUtils.firstNonNull(RETRY_DEPTH.get(), 0) - 1);
                }
            }
        }
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            checkDataModification(sql);
            long start = 0;
            try {
                ConnectionDiagnostics.logStatement(connection, this, sql);
                start = System.currentTimeMillis();
                // Generated keys from this call are read later through getGeneratedKeys, which
                // wraps them with ResultSetProxy.
                int updateCount = delegate.executeUpdate(sql, autoGeneratedKeys);
                ConnectionDiagnostics.logQuery(connection, start, this, sql);
                return updateCount;
            } catch (SQLException e) {
                ConnectionDiagnostics.logError(connection, start, this, sql, e);
                try {
                    RETRY_DEPTH.set(ObjectUtils.firstNonNull(RETRY_DEPTH.get(), 0) + 1);
                    if (connection.canReconnect(false, sql, e)) {
                        try {
                            connection.reconnect();
                            return executeUpdate(sql, autoGeneratedKeys);
                        } catch (SQLException e2) {
                            // fall through
                        }
                    }
                    if (connection.shouldRetryDeadlock(false, sql, e)) {
                        try {
                            return executeUpdate(sql, autoGeneratedKeys);
                        } catch (SQLException e2) {
                            // fall through to rethrow e
                        }
                    }
                    throw e;
                } finally {
                    RETRY_DEPTH.set(ObjectUtils.firstNonNull(RETRY_DEPTH.get(), 0) - 1);
                }
            }
        }
    }

    /**
     * Same flow as executeUpdate(String). The columnIndexes array goes unchanged to the driver and
     * to each retry.
     */
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            checkDataModification(sql);
            long start = 0;
            try {
                ConnectionDiagnostics.logStatement(connection, this, sql);
                start = System.currentTimeMillis();
                int updateCount = delegate.executeUpdate(sql, columnIndexes);
                ConnectionDiagnostics.logQuery(connection, start, this, sql);
                return updateCount;
            } catch (SQLException e) {
                ConnectionDiagnostics.logError(connection, start, this, sql, e);
                try {
                    RETRY_DEPTH.set(ObjectUtils.firstNonNull(RETRY_DEPTH.get(), 0) + 1);
                    if (connection.canReconnect(false, sql, e)) {
                        try {
                            connection.reconnect();
                            // After a reconnect, the same column indexes are requested again.
                            return executeUpdate(sql, columnIndexes);
                        } catch (SQLException e2) {
                            // fall through
                        }
                    }
                    if (connection.shouldRetryDeadlock(false, sql, e)) {
                        try {
                            return executeUpdate(sql, columnIndexes);
                        } catch (SQLException e2) {
                            // fall through to rethrow e
                        }
                    }
                    throw e;
                } finally {
                    RETRY_DEPTH.set(ObjectUtils.firstNonNull(RETRY_DEPTH.get(), 0) - 1);
                }
            }
        }
    }

    /**
     * Same flow as executeUpdate(String). The columnNames array goes to the driver and is reused
     * by retries.
     */
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            checkDataModification(sql);
            long start = 0;
            try {
                ConnectionDiagnostics.logStatement(connection, this, sql);
                start = System.currentTimeMillis();
                int updateCount = delegate.executeUpdate(sql, columnNames);
                ConnectionDiagnostics.logQuery(connection, start, this, sql);
                return updateCount;
            } catch (SQLException e) {
                ConnectionDiagnostics.logError(connection, start, this, sql, e);
                try {
                    RETRY_DEPTH.set(ObjectUtils.firstNonNull(RETRY_DEPTH.get(), 0) + 1);
                    if (connection.canReconnect(false, sql, e)) {
                        try {
                            connection.reconnect();
                            // After a reconnect, the same column names are requested again.
                            return executeUpdate(sql, columnNames);
                        } catch (SQLException e2) {
                            // fall through
                        }
                    }
                    if (connection.shouldRetryDeadlock(false, sql, e)) {
                        try {
                            return executeUpdate(sql, columnNames);
                        } catch (SQLException e2) {
                            // fall through to rethrow e
                        }
                    }
                    throw e;
                } finally {
                    RETRY_DEPTH.set(ObjectUtils.firstNonNull(RETRY_DEPTH.get(), 0) - 1);
                }
            }
        }
    }

    /**
     * Checks for data modification and marks the connection as holding a lock if found.
     */
    protected void checkDataModification(String sql) throws SQLException {
        // This is a case-insensitive prefix test on the raw text, with no trimming. "insert into t
        // values (1)" marks the lock, but " insert ..." with a leading space, or SQL starting with
        // a comment or WITH, does not. StringUtils.startsWithIgnoreCase returns false for null, so
        // null SQL leaves the lock flag untouched.
        if (StringUtils.startsWithIgnoreCase(sql, "UPDATE")
                || StringUtils.startsWithIgnoreCase(sql, "DELETE")
                || StringUtils.startsWithIgnoreCase(sql, "REPLACE")
                || StringUtils.startsWithIgnoreCase(sql, "INSERT")) {
            // The flag is set before the statement runs and stays set if the statement then fails.
            connection.setHoldingLock(true, false);
        }
    }

    public Connection getConnection() throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                // The driver is still asked, so its errors (for example on a closed statement) are
                // logged and rethrown. Its returned connection is discarded.
                delegate.getConnection();
                // Callers get the ReconnectingConnection back, so any statements they create from
                // it are wrapped as well.
                return connection;
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    /**
     * The getters and setters from here on pass values straight through. They add only the mutex
     * and the log-and-rethrow handling.
     */
    public int getFetchDirection() throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                return delegate.getFetchDirection();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    public int getFetchSize() throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                return delegate.getFetchSize();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                // Generated keys come back wrapped by ResultSetProxy together with the connection,
                // just like query results.
                return ResultSetProxy.wrap(connection, delegate.getGeneratedKeys());
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    public int getMaxFieldSize() throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                return delegate.getMaxFieldSize();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    public int getMaxRows() throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                return delegate.getMaxRows();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    public boolean getMoreResults() throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                return delegate.getMoreResults();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    /**
     * current is passed to the driver without any check, so its meaning and valid values are
     * whatever the driver accepts.
     */
    public boolean getMoreResults(int current) throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                return delegate.getMoreResults(current);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    public int getQueryTimeout() throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                return delegate.getQueryTimeout();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    /**
     * Result sets reached after execute(String) come back wrapped here too, so callers never get
     * the bare driver result set by this route.
     */
    public ResultSet getResultSet() throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                return ResultSetProxy.wrap(connection, delegate.getResultSet());
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    public int getResultSetConcurrency() throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                return delegate.getResultSetConcurrency();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    public int getResultSetHoldability() throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                return delegate.getResultSetHoldability();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    public int getResultSetType() throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                return delegate.getResultSetType();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    /**
     * The count reflects the delegate's last result. After a retried statement, that is the
     * retry's count.
     */
    public int getUpdateCount() throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                return delegate.getUpdateCount();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    /**
     * Warnings come straight from the driver and are not wrapped or logged. clearWarnings resets
     * them on the driver statement.
     */
    public SQLWarning getWarnings() throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                return delegate.getWarnings();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    /**
     * This reports the driver statement's state and is answered under the mutex like the other
     * getters.
     */
    public boolean isClosed() throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                return delegate.isClosed();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    public boolean isPoolable() throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                return delegate.isPoolable();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    /**
     * The driver handles the close itself when its results complete, so close above is never
     * called for it.
     */
    public void closeOnCompletion() throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                delegate.closeOnCompletion();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    public boolean isCloseOnCompletion() throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                return delegate.isCloseOnCompletion();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    /**
     * This works without the connection mutex. Only exactly StatementWrapper.class is answered
     * here; Statement.class or any subclass goes to the driver. A null iface throws
     * NullPointerException from equals.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        try {
            if (iface.equals(StatementWrapper.class)) {
                return true;
            }
            return delegate.isWrapperFor(iface);
        } catch (SQLException e) {
            ConnectionDiagnostics.logException(connection, e);
            throw e;
        }
    }

    /**
     * The cursor name is set on the driver statement only. The wrapper keeps no copy.
     */
    public void setCursorName(String name) throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                delegate.setCursorName(name);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                delegate.setEscapeProcessing(enable);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    public void setFetchDirection(int direction) throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                delegate.setFetchDirection(direction);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    /**
     * rows goes to the driver unchanged. Range checks, if any, come from the driver's own
     * SQLException, which is then logged and rethrown.
     */
    public void setFetchSize(int rows) throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                delegate.setFetchSize(rows);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    public void setMaxFieldSize(int max) throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                delegate.setMaxFieldSize(max);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    public void setMaxRows(int max) throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                delegate.setMaxRows(max);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    public void setPoolable(boolean poolable) throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                delegate.setPoolable(poolable);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    /**
     * The timeout applies to the driver statement. A retry re-runs on the same delegate, so the
     * setting carries over unless a reconnect changes the delegate.
     */
    public void setQueryTimeout(int seconds) throws SQLException {
        synchronized (connection.getConnectionMutex()) {
            try {
                delegate.setQueryTimeout(seconds);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(connection, e);
                throw e;
            }
        }
    }

    /**
     * This also skips the mutex. Requesting exactly StatementWrapper.class returns this wrapper;
     * any other type, Statement.class included, is resolved by the driver, so the caller gets an
     * object that bypasses this wrapper's locking, logging and retries.
     */
    @SuppressWarnings("unchecked")
    public <T> T unwrap(Class<T> iface) throws SQLException {
        try {
            if (iface.equals(StatementWrapper.class)) {
                return (T)this;
            }
            return delegate.unwrap(iface);
        } catch (SQLException e) {
            ConnectionDiagnostics.logException(connection, e);
            throw e;
        }
    }

}
