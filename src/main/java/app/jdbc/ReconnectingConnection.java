/*
 * Wraps a MySQL driver connection so that most JDBC calls are forwarded under the driver's own
 * connection mutex, and failures are logged through ConnectionDiagnostics before being rethrown.
 * Statement creation and call preparation can also reconnect and retry once, when canReconnect
 * accepts a connection-class error. Alongside this, the wrapper tunes the server session's
 * wait_timeout: commit, rollback, setAutoCommit(true) and setReadOnly go through setHoldingLock,
 * resetWaitTimeout picks the idle, lock-holding or forced value, and applyWaitTimeout sends SET
 * wait_timeout only when that value differs from the one last applied. A 40-slot ring of parallel
 * arrays keeps recent SQL, durations and errors, and a static list of weak references tracks live
 * instances.
 */
package app.jdbc;

import android.os.Debug;
import android.util.Log;

import com.mysql.jdbc.ConnectionImpl;
import com.mysql.jdbc.PreparedStatementHack;

import app.ui.ObjectUtils;
import app.ui.SqlEscaper;

import java.lang.ref.WeakReference;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import mysql.cache.ConnectionCache;
import dbutil.DbUtils;

/**
 * El objetivo de esta clase es evitar que se cuelguen conexiones indefinidamente estableciendo un wait_timeout
 * distinto segun el estado:
 *
 * - IDLE: wait_timeout normal (8hs por defecto).
 * - HOLDING_LOCK: wait_timeout mientras la conexion mantiene un lock (8hs por defecto).
 * - FORCED: si se setea una duracion forzada.
 */
public class ReconnectingConnection implements Connection {

    /**
     * Entries are added in the constructor and removed in finalize, both while holding the class
     * lock; the weak references let wrappers be collected, and finalize also prunes entries whose
     * referent is already gone.
     */
    public static List<WeakReference<ReconnectingConnection>> instances = new ArrayList<WeakReference<ReconnectingConnection>>();
    /**
     * When true and no forced timeout is set, resetWaitTimeout uses holdingLockTimeout; commit,
     * rollback() and setAutoCommit(true) clear it through setHoldingLock.
     */
    boolean holdingLock = false;
    /**
     * When true, setHoldingLock ignores every call made without force, so only forced calls can
     * change holdingLock.
     */
    boolean stateLocked = false;
    /**
     * Milliseconds value last applied by applyWaitTimeout, compared against new values so that an
     * unchanged timeout sends no query; reconnect resets it to 28800000 ms, which is 28800 s.
     */
    int currentTimeout = 28800000;
    /**
     * Timeouts are kept in milliseconds and divided by 1000 when sent to the server, so 28800000
     * becomes wait_timeout 28800.
     */
    int idleTimeout = 28800000;
    int holdingLockTimeout = 28800000;
    /**
     * -1 means no forced timeout; any other value wins over both idle and lock-holding states in
     * resetWaitTimeout.
     */
    int forcedTimeout = -1;
    /**
     * Driver connection obtained by unwrapping; besides receiving the forwarded calls, it supplies
     * the mutex returned by getConnectionMutex.
     */
    public ConnectionImpl delegate;
    /**
     * Invoked inside the connection mutex just before the driver reopens its I/O, and only when
     * non-null.
     */
    ReconnectHook hook;
    /**
     * While false, canReconnect refuses every reconnect, whatever the error.
     */
    boolean autoReconnect = false;
    /**
     * Checked first by isClosed so it can answer true without touching the driver; a successful
     * reconnect sets it back to false.
     */
    boolean closed = false;
    /** Esquema de 4 arrays circulares para indexar cuanto le llevo ejecutar que query sin
    tener que crear objetos extra. */
    public long[] timestamps = new long[40];
    /**
     * Slot i of timestamps, sqlHistory, errorHistory and durations all describe the same query,
     * written together by recordQuery under the mutex.
     */
    public String[] sqlHistory = new String[40];
    public Throwable[] errorHistory = new Throwable[40];
    public long[] durations = new long[40];
    /**
     * Starts at 39 so the first recordQuery wraps it to 0 and fills slot 0 first; it always points
     * at the most recently written slot.
     */
    public int historyIndex = 39;
    /**
     * Records the thread that constructed the wrapper.
     */
    public Thread ownerThread = Thread.currentThread();
    /**
     * Stays null unless the wrapped connection reports it wraps the MySQL ConnectionImpl.
     */
    ConnectionCache statementCache;

    /**
     * Precedence in resetWaitTimeout is FORCED over HOLDING_LOCK over IDLE.
     */
    public enum ConnectionState {
        IDLE, HOLDING_LOCK, FORCED
    }

    public interface ReconnectHook {
        void beforeReconnect();
    }

    /**
     * A null connection yields null. A connection that already reports wrapping this class is
     * unwrapped and returned instead of being wrapped twice. Any exception from that probe is
     * swallowed and a fresh wrapper is created.
     */
    public static ReconnectingConnection wrap(Connection connection) {
        if (connection == null) {
            return null;
        }

        try {
            if (connection.isWrapperFor(ReconnectingConnection.class)) {
                return connection.unwrap(ReconnectingConnection.class);
            }
        } catch (Exception ignore) {}

        return new ReconnectingConnection(connection);
    }

    /**
     * The driver connection must be unwrappable to ConnectionImpl; an SQLException from unwrap or
     * isWrapperFor becomes a RuntimeException, so construction cannot finish half-initialised.
     */
    public ReconnectingConnection(Connection connection) {
        try {
            // Runs before the isWrapperFor check, so a connection that cannot be unwrapped fails
            // here, and the check only decides whether a statement cache is built.
            this.delegate = connection.unwrap(ConnectionImpl.class);

            final boolean implementsMysql = connection.isWrapperFor(ConnectionImpl.class);
            if (implementsMysql) {
                this.statementCache = new ConnectionCache(this, 50);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        // Keep track of all Connections created.
        synchronized (ReconnectingConnection.class) {
            // Registration happens after the delegate is set, so every listed wrapper has a
            // delegate.
            ReconnectingConnection.instances.add(new WeakReference<ReconnectingConnection>(this));
        }
    }

    /**
     * Returns the SET statement text, or null when nothing had to change. The value is normalised
     * first; then the query is executed only when real is true. It is logged when the diagnostics
     * level allows, and currentTimeout is updated last, so an execution failure leaves the old
     * value in place.
     */
    private String applyWaitTimeout(int newTimeout, boolean force, boolean real) throws SQLException {
        String ret = null;
        // Worked values: 0 or -5 become 28800000; 500 becomes 1000, the floor of one second; with
        // a debugger attached any value becomes 28800000, so pausing at a breakpoint does not let
        // the server drop the session.
        newTimeout = newTimeout > 0 ? newTimeout : 28800000;
        newTimeout = newTimeout < 1000 ? 1000 : newTimeout;
        newTimeout = Debug.isDebuggerConnected() ? 28800000 : newTimeout;

        // Without force, a value equal to currentTimeout sends no query and returns null;
        // resetWaitTimeout relies on this to avoid a round trip on every state change.
        if (!force && newTimeout == currentTimeout) {
            return null;
        }

        Statement st = null;
        try {
            final long t0 = System.currentTimeMillis();
            // Integer division truncates: 1500 ms sends wait_timeout = 1, and 28800000 ms sends
            // 28800.
            final String query = "SET wait_timeout = " + newTimeout / 1000;
            ret = query;

            // With real false, only the text is built, logged with "(NOT EXECUTED)" and recorded
            // as currentTimeout; resetWaitTimeout always passes true.
            if (real) {
                // The statement comes straight from the driver, not through createStatement of
                // this class, so it gets no wrapper and no reconnect retry.
                st = delegate.createStatement();
                st.execute(query);
                // Closed here on success; the finally block closes it quietly when execute throws,
                // and then currentTimeout keeps its previous value.
                st.close();
            }

            final long t1 = System.currentTimeMillis();

            // Log
            if (ConnectionDiagnostics.log.getLevel() <= -1) {
                StringBuilder sb = new StringBuilder();
                sb.append("MODTOUT");

                // Add connection name
                try {
                    sb.append(ConnectionDiagnostics.multiline ? "\n| Connection: " : " | ");
                    sb.append(String.format(Locale.US, "%s@%s", delegate.getCatalog(), delegate.getHost()));
                } catch (SQLException ignored) {}

                // Add thread name
                sb.append(ConnectionDiagnostics.multiline ? "\n| Thread: " : "");
                sb.append(
                    ConnectionDiagnostics.multiline ?
                    String.format(Locale.US, "%s (%d)", Thread.currentThread().getName(), Thread.currentThread().getId()) :
                    String.format(Locale.US, " | %d", Thread.currentThread().getId())
                );

                // Add timing info
                sb.append(ConnectionDiagnostics.multiline ? "\n| Time: " : " | ");
                sb.append(String.format(Locale.US, "% 4dms", t1 - t0));
                // diff equals lastQueryTime minus t0, so it is negative when the previous query
                // came earlier. For example, last = 1000 and t0 = 1250 give -250, printed as +250
                // after the replace. With no previous time, the current time is used and the gap
                // is about zero.
                final long diff = -(t0 - ObjectUtils.firstNonNull(ConnectionDiagnostics.lastQueryTime.get(), System.currentTimeMillis()));
                sb.append(String.format(Locale.US, " | (% 4dms)", diff).replace('-', '+'));

                // Add call stack and query
                sb.append(ConnectionDiagnostics.multiline ? "\n| Call stack: " : "");
                // The stack trace of a fresh Throwable shows the caller path; its leading
                // "java.lang.Throwable" header is removed so only the frames remain.
                sb.append(ConnectionDiagnostics.multiline ? Log.getStackTraceString(new Throwable()).replaceFirst("java.lang.Throwable", "") : "");
                sb.append(ConnectionDiagnostics.multiline ? "\n| Query:\n" : " | ");
                sb.append(query);
                sb.append(!real ? " (NOT EXECUTED) " : "");

                ConnectionDiagnostics.log.log(-1, sb.toString());
            }

            // Stored even when logging is off, so the gap shown by the next logged query stays
            // measured from this one.
            ConnectionDiagnostics.lastQueryTime.set(t1);
            this.currentTimeout = newTimeout;
        } finally {
            DbUtils.closeStatementQuietly(st);
        }

        return ret;
    }

    /**
     * Returns true only if the error is a deadlock, the retry depth is at most 3, the call is not
     * batched, autocommit is on, the SQL is present and it holds a single statement. Each refusal
     * is logged. An SQLException from getAutoCommit propagates. Example: a deadlock at RETRY_DEPTH
     * 3 is retried, at 4 it is not.
     */
    boolean shouldRetryDeadlock(boolean batchMode, String sql, SQLException error) throws SQLException {
        if (error == null) {
            return false;
        }

        if (!ConnectionDiagnostics.isDeadlock(error)) {
            return false;
        }

        // A missing depth counts as 0.
        if (ObjectUtils.firstNonNull(ConnectionDiagnostics.RETRY_DEPTH.get(), 0) > 3) {
            ConnectionDiagnostics.log.error("DEADLOCK-RETRY | FAIL: Excedido el numero maximo de reintentos, no se reintenta.");
            return false;
        }

        if (batchMode) {
            ConnectionDiagnostics.log.error("DEADLOCK-RETRY | N/A: Batch statement, no se reintenta");
            return false;
        }

        // Inside a transaction, re-running only the failing statement would not replay the
        // statements before it, so retry is limited to autocommit mode.
        if (!getAutoCommit()) {
            ConnectionDiagnostics.log.error("DEADLOCK-RETRY | N/A: En transaccion (getAutoCommit() == false), no se reintenta.");
            return false;
        }

        if (sql == null) {
            ConnectionDiagnostics.log.error("DEADLOCK-RETRY | N/A: sql == null, no se reintenta");
            return false;
        }

        // A multi-statement string may have partly run before the deadlock, so re-running all of
        // it is refused.
        if (SqlEscaper.containsMultipleStatements(sql)) {
            ConnectionDiagnostics.log.error("DEADLOCK-RETRY | N/A: Es multiquery, no se reintenta..");
            return false;
        }

        ConnectionDiagnostics.log.error("DEADLOCK-RETRY | Reintentando...");
        return true;
    }

    @Override
    public void clearWarnings() throws SQLException {
        // Methods in this wrapper largely follow this pattern: lock the driver's mutex, forward
        // the call, and on SQLException log it with this connection and rethrow the same
        // exception.
        synchronized (getConnectionMutex()) {
            try {
                delegate.clearWarnings();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public void close() throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                // The driver closes the session; the wrapper's closed flag is not changed here.
                delegate.close();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public void commit() throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                // setHoldingLock runs only after the commit succeeds; if commit throws, the
                // lock-holding timeout stays in effect.
                delegate.commit();
                setHoldingLock(false, false);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return delegate.createArrayOf(typeName, elements);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public Blob createBlob() throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return delegate.createBlob();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public Clob createClob() throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return delegate.createClob();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public NClob createNClob() throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return delegate.createNClob();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return delegate.createSQLXML();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    /**
     * Declares no checked exception, so the original SQLException is rethrown with sneakyThrow. On
     * a connection-class error, canReconnect may allow one reconnect followed by a recursive call.
     * A failed reconnect surfaces as an SQLException here, is dropped, and the original error is
     * thrown instead. Other exceptions from the retry propagate unchanged.
     */
    @Override
    public Statement createStatement() {
        synchronized (getConnectionMutex()) {
            try {
                // The driver statement is wrapped with this connection so the statement wrapper
                // can reach this object.
                return StatementWrapper.wrap(this, delegate.createStatement());
            } catch (final SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                if (canReconnect(false, null, e)) {
                    try {
                        reconnect();
                        return createStatement();
                    } catch (Exception eError) {
                        // reconnect() throws SQLException undeclared; anything else propagates.
                        if (!(eError instanceof SQLException)) {
                            throw eError;
                        }
                    }
                }
                // The first SQLException is thrown, not any error from the reconnect attempt.
                throw sneakyThrow(e);
            }
        }
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                // Same reconnect-and-retry shape as the no-argument form, but this method declares
                // SQLException, so the original error is rethrown directly.
                return StatementWrapper.wrap(this, delegate.createStatement(resultSetType, resultSetConcurrency));
            } catch (final SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                if (canReconnect(false, null, e)) {
                    try {
                        reconnect();
                        return createStatement(resultSetType, resultSetConcurrency);
                    } catch (SQLException eError) {
                        ;
                    }
                }
                throw e;
            }
        }
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                // Returns the driver's statement as is, without the statement wrapper and without
                // a reconnect retry.
                return delegate.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return delegate.createStruct(typeName, attributes);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    /**
     * Advances the ring and overwrites the oldest slot. For example, historyIndex 38 writes slot
     * 39, and then 39 wraps to slot 0. SQL longer than 1000 characters keeps its first 1000 plus "
     * [...]". A null SQL is stored as null. The timestamp is taken at recording time, not at query
     * start.
     */
    void recordQuery(String sql, long duration, Throwable error) {
        synchronized (getConnectionMutex()) {
            int index = historyIndex + 1;
            index = index < 40 ? index : 0;

            historyIndex = index;
            String actualSql = sql == null || sql.length() <= 1000 ? sql : sql.substring(0, 1000) + " [...]";
            timestamps[index] = System.currentTimeMillis();
            sqlHistory[index] = actualSql;
            durations[index] = duration;
            errorHistory[index] = error;
        }
    }

    /**
     * Read under the same mutex that guards the other connection state.
     */
    public boolean isAutoReconnect() {
        synchronized (getConnectionMutex()) {
            return autoReconnect;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        synchronized (ReconnectingConnection.class) {
            for (int i = 0; i < instances.size(); i++) {
                WeakReference<ReconnectingConnection> ref = instances.get(i);
                ReconnectingConnection inst = ref.get();
                if (inst == this || inst == null) {
                    instances.remove(i);
                    i--;
                }
            }
        }
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return delegate.getAutoCommit();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public String getCatalog() throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return delegate.getCatalog();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return delegate.getClientInfo(name);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return delegate.getClientInfo();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    /**
     * Wrapper and driver share one lock, so a thread holding it excludes both wrapper bookkeeping
     * and the driver's own synchronized work.
     */
    public Object getConnectionMutex() {
        return delegate.getConnectionMutex();
    }

    @Override
    public int getHoldability() throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return delegate.getHoldability();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return delegate.getMetaData();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return delegate.getTransactionIsolation();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return delegate.getTypeMap();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return delegate.getWarnings();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Runs without the mutex. The flag is checked first; a version probe that throws for any
        // reason is treated as closed; only then is the driver asked.
        if (closed) {
            return true;
        }

        try {
            delegate.getServerMajorVersion();
        } catch (Exception e) {
            return true;
        }

        try {
            // Cast to the Connection interface to call the standard isClosed of the driver.
            return ((Connection) delegate).isClosed();
        } catch (SQLException e) {
            ConnectionDiagnostics.logException(this, e);
            throw e;
        }
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return delegate.isReadOnly();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return delegate.isValid(timeout);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        try {
            // Reporting true for this class lets wrap recognise an existing wrapper and call
            // unwrap, which returns this object for the same class.
            if (iface.equals(ReconnectingConnection.class)) {
                return true;
            } else {
                return ((Connection) delegate).isWrapperFor(iface);
            }
        } catch (SQLException e) {
            ConnectionDiagnostics.logException(this, e);
            throw e;
        }
    }

    /**
     * Calls the hook, asks the driver to open new I/O, then logs the outcome with its duration. On
     * success it marks the wrapper open and resets currentTimeout. On failure it rethrows the
     * SQLException without declaring it, so callers catch SQLException even though none is
     * declared. Both paths run inside the mutex.
     */
    public void reconnect() {

        SQLException error = null;
        String errorMessage = "";
        boolean ok = true;

        synchronized (getConnectionMutex()) {
            if (hook != null) {
                hook.beforeReconnect();
            }

            final long t0 = System.currentTimeMillis();
            try {
                delegate.createNewIO(true);
            } catch (SQLException e) {
                error = e;
                errorMessage = e.getMessage();
                ok = false;
            }

            final long t1 = System.currentTimeMillis();
            final long dt = t1 - t0;

            if (ok) {
                closed = false;
                // The new session has the server's default wait_timeout, as a new connection has.
                currentTimeout = 28800000;
                if (ConnectionDiagnostics.isErrorLogging()) {
                    ConnectionDiagnostics.log.error("RECONNECT | OK   | " + dt + "ms");
                }
            } else {
                if (ConnectionDiagnostics.isErrorLogging()) {
                    ConnectionDiagnostics.log.error("RECONNECT | FAIL | " + dt + "ms | " + errorMessage);
                }
            }

            if (error != null) {
                // Thrown after logging, so the failed attempt is logged before the caller sees the
                // error.
                throw sneakyThrow(error);
            }
        }
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return delegate.nativeSQL(sql);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                // Wrapped together with the SQL text, so the wrapper has the statement it was
                // prepared for.
                return CallableStatementWrapper.wrap(this, delegate.prepareCall(sql), sql);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                if (canReconnect(false, sql, e)) {
                    try {
                        reconnect();
                        return prepareCall(sql);
                    } catch (SQLException eError) {
                        ;
                    }
                }
                throw e;
            }
        }
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                // Gets the reconnect retry, but the returned statement is the driver's, without
                // the wrapper.
                return delegate.prepareCall(sql, resultSetType, resultSetConcurrency);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                if (canReconnect(false, sql, e)) {
                    try {
                        reconnect();
                        return prepareCall(sql, resultSetType, resultSetConcurrency);
                    } catch (SQLException eError) {
                        ;
                    }
                }
                throw e;
            }
        }
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return delegate.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                // Wrapped with the SQL text; on a connection-class error, the same
                // reconnect-then-recursive-retry path as prepareCall applies, and the original
                // error is rethrown if that fails.
                return PreparedStatementWrapper.wrap(this, delegate.prepareStatement(sql), sql);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                if (canReconnect(false, sql, e)) {
                    try {
                        reconnect();
                        return prepareStatement(sql);
                    } catch (SQLException eError) {
                        ;
                    }
                }
                throw e;
            }
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return PreparedStatementWrapper.wrap(this, delegate.prepareStatement(sql, autoGeneratedKeys), sql);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                if (canReconnect(false, sql, e)) {
                    try {
                        reconnect();
                        return prepareStatement(sql, autoGeneratedKeys);
                    } catch (SQLException eError) {
                        ;
                    }
                }
                throw e;
            }
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return PreparedStatementWrapper.wrap(this, delegate.prepareStatement(sql, resultSetType, resultSetConcurrency), sql);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                if (canReconnect(false, sql, e)) {
                    try {
                        reconnect();
                        return prepareStatement(sql, resultSetType, resultSetConcurrency);
                    } catch (SQLException eError) {
                        ;
                    }
                }
                throw e;
            }
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                // Forwarded without the wrapper and without a reconnect retry, as are the
                // column-index and column-name variants below.
                return delegate.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return delegate.prepareStatement(sql, columnIndexes);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return delegate.prepareStatement(sql, columnNames);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    /**
     * Chooses the state by precedence and applies its timeout without force, so an unchanged value
     * sends nothing. Example: with holdingLock true and forcedTimeout 5000, the state is FORCED
     * and the query is SET wait_timeout = 5. It takes no lock itself; setHoldingLock calls it
     * while holding the mutex.
     */
    void resetWaitTimeout() throws SQLException {
        ConnectionState state = ConnectionState.IDLE;
        state = holdingLock ? ConnectionState.HOLDING_LOCK : state;
        state = forcedTimeout != -1 ? ConnectionState.FORCED : state;

        int waitTimeout = -1;
        if (state == ConnectionState.IDLE) {
            waitTimeout = idleTimeout;
        } else if (state == ConnectionState.HOLDING_LOCK) {
            waitTimeout = holdingLockTimeout;
        } else if (state == ConnectionState.FORCED) {
            waitTimeout = forcedTimeout;
        } else {
            throw new IllegalStateException();
        }

        // real is true here, so the server session is changed, not only the stored value.
        applyWaitTimeout(waitTimeout, false, true);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                delegate.releaseSavepoint(savepoint);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public void rollback() throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                delegate.rollback();
                // Only the full rollback clears the lock-holding state; rollback to a savepoint
                // leaves it unchanged.
                setHoldingLock(false, false);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                delegate.rollback(savepoint);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                delegate.setAutoCommit(autoCommit);
                // Turning autocommit on ends any transaction, so the lock-holding timeout is
                // dropped; turning it off leaves holdingLock as it was.
                if (autoCommit) {
                    setHoldingLock(false, false);
                }
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                delegate.setCatalog(catalog);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        synchronized (getConnectionMutex()) {
            // SQLClientInfoException is passed straight through, without the diagnostics logging
            // used by the other methods.
            delegate.setClientInfo(name, value);
        }
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        synchronized (getConnectionMutex()) {
            delegate.setClientInfo(properties);
        }
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                delegate.setHoldability(holdability);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                delegate.setReadOnly(readOnly);
                // Passes the current holdingLock with force, bypassing the stateLocked and
                // autocommit checks so resetWaitTimeout runs again; applyWaitTimeout still sends
                // nothing if the chosen timeout equals currentTimeout.
                setHoldingLock(holdingLock, true);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return delegate.setSavepoint();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return delegate.setSavepoint(name);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                delegate.setTransactionIsolation(level);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                delegate.setTypeMap(map);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                delegate.setSchema(schema);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public String getSchema() throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return delegate.getSchema();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        // Taken without the mutex, so it does not wait for a thread that is currently holding the
        // connection.
        try {
            delegate.abort(executor);
        } catch (SQLException e) {
            ConnectionDiagnostics.logException(this, e);
            throw e;
        }
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                delegate.setNetworkTimeout(executor, milliseconds);
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        synchronized (getConnectionMutex()) {
            try {
                return delegate.getNetworkTimeout();
            } catch (SQLException e) {
                ConnectionDiagnostics.logException(this, e);
                throw e;
            }
        }
    }

    /**
     * Checks run in order: on a closed connection nothing happens. Without force, a stateLocked
     * wrapper ignores the call, and a request to set true while autocommit is on is ignored,
     * because no transaction is open. Example: with autocommit on, (true, false) returns early,
     * while (false, false) proceeds. Errors from isClosed, getAutoCommit or the SET query
     * propagate.
     */
    void setHoldingLock(boolean newValue, boolean force) throws SQLException {
        synchronized (getConnectionMutex()) {
            if (isClosed()) {
                return;
            }

            if (!force && stateLocked) {
                return;
            }

            if (!force && newValue && getAutoCommit()) {
                return;
            }

            // The flag changes before the timeout is re-derived, so resetWaitTimeout sees the new
            // state.
            holdingLock = newValue;
            resetWaitTimeout();
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        try {
            // Returns this wrapper for its own class and delegates every other type to the driver;
            // the cast is unchecked but matches the class just compared.
            if (iface.equals(ReconnectingConnection.class)) {
                return (T) this;
            }

            return ((Connection) delegate).unwrap(iface);
        } catch (SQLException e) {
            ConnectionDiagnostics.logException(this, e);
            throw e;
        }
    }

    /**
     * Checks run in order, each refusal logged: the SQL state must start with "08", the standard
     * connection-exception class; the retry depth must be at most 3; the driver must report high
     * availability; autoReconnect must be on; the driver must not report itself closed; and
     * autocommit must be on. A null error passes the first check. Example: state "08S01" passes
     * it, while "40001" or a null state, read as "", fails it.
     */
    boolean canReconnect(boolean batchMode, String sql, SQLException error) {

        final boolean shouldReconnectState = error == null || ObjectUtils.firstNonNull(error.getSQLState(), "").startsWith("08");
        if (!shouldReconnectState) {
            return false;
        }

        if (ObjectUtils.firstNonNull(ConnectionDiagnostics.RETRY_DEPTH.get(), 0) > 3) {
            ConnectionDiagnostics.log.error("RECONNECT | FAIL | Max retry count exceeded, not retrying.");
            return false;
        }

        if (!PreparedStatementHack.getHighAvailability(delegate)) {
            ConnectionDiagnostics.log.error("RECONNECT | N/A  | No reconnect: real.getHighAvailability() == false.");
            return false;
        }

        if (!autoReconnect) {
            ConnectionDiagnostics.log.error("RECONNECT | N/A  | No retry: autoReconnectAndRetry == false.");
            return false;
        }

        try {
            if (((Connection) delegate).isClosed()) {
                ConnectionDiagnostics.log.error("RECONNECT | N/A  | No reconnect: isClosed() == true.");
                return false;
            }
        } catch (SQLException e) {
            ConnectionDiagnostics.log.error("RECONNECT | ERR | No reconnect: Error during isClosed(): " + e.getMessage());
            return false;
        }

        try {
            // With autocommit off, reconnecting would silently lose the open transaction, so both
            // branches refuse; they differ only in the logged text, depending on the driver's pool
            // setting.
            if (!getAutoCommit()) {
                if (delegate.getAutoReconnectForPools()) {
                    ConnectionDiagnostics.log.error("RECONNECT | N/A  | No retry: autoCommit == false.");
                    return false;
                } else {
                    ConnectionDiagnostics.log.error("RECONNECT | N/A  | No reconnect: autoCommit == false.");
                    return false;
                }
            }
        } catch (SQLException e) {
            ConnectionDiagnostics.log.error("RECONNECT | ERR  | Error during getAutoCommit(): " + e.getMessage());
            return false;
        }

        return true;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so a checked exception escapes a method that does
        // not declare it. The RuntimeException return type lets callers write "throw
        // sneakyThrow(e)" and satisfy flow analysis, but the method never returns normally.
        throw (T) thrown;
    }
}
