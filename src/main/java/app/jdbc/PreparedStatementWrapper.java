/*
 * Wraps a driver's prepared statement together with its SQL text so that each execution goes
 * through the connection's checks, statement diagnostics and recovery. The three execute methods
 * hold the connection mutex, run a StatementWrapper check on the stored query, and pass the driver
 * call to run. run logs timing and, on an SQLException, may reconnect or retry before rethrowing.
 * Query results come back as ResultSetProxy instances so their errors are reported too. Parameter
 * setters and metadata calls go straight to the driver and only log any SQLException before
 * rethrowing it.
 */
package app.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import app.ui.ObjectUtils;

import static app.jdbc.ConnectionDiagnostics.RETRY_DEPTH;

/**
 * Tracks a java.sql.PreparedStatement: runs it on the driver with the same lock marking,
 * diagnostics and retries as StatementWrapper, and reports any SQLException before rethrowing it.
 */
public class PreparedStatementWrapper extends StatementWrapper implements PreparedStatement {
	/**
	 * The same driver object handed to the superclass, kept typed as PreparedStatement so the
	 * parameterless execute methods and the setters can be called on it.
	 */
	final PreparedStatement statement;
	/**
	 * SQL text this statement was prepared from; the execute-time checks and the reconnect and
	 * deadlock decisions in run read it, because the parameterless execute methods receive no SQL.
	 */
	final String query;

	/**
	 * Protected; other callers go through wrap, which filters out null and already-wrapped
	 * statements.
	 */
	protected PreparedStatementWrapper(ReconnectingConnection connection, PreparedStatement statement, String query) {
		super(connection, statement);
		this.statement = statement;
		this.query = query;
	}

	/**
	 * Null comes back as null, and a statement that is already a PreparedStatementWrapper is
	 * returned as is, so wrapping twice never nests diagnostics; in that case the existing wrapper
	 * keeps its own connection and query rather than the arguments.
	 */
	public static PreparedStatement wrap(ReconnectingConnection connection, PreparedStatement statement, String query) {
		if (statement == null) {
			return null;
		}
		if (statement instanceof PreparedStatementWrapper) {
			return statement;
		}
		return new PreparedStatementWrapper(connection, statement, query);
	}

	/**
	 * Holds the connection mutex across the check and the driver call, so no other call
	 * synchronised on that mutex can interleave with them, including during a reconnect made
	 * inside run.
	 */
	@Override
	public boolean execute() throws SQLException {
		synchronized (connection.getConnectionMutex()) {
			// execute may run any kind of statement, so it gets the data-modification check rather
			// than the select-for-update check used by executeQuery.
			checkDataModification(query);
			return run(statement::execute);
		}
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		synchronized (connection.getConnectionMutex()) {
			checkSelectForUpdate(query);
			// The driver result set is wrapped inside the lambda, so a retried execution wraps its
			// own new result.
			return run(() -> ResultSetProxy.wrap(connection, statement.executeQuery()));
		}
	}

	@Override
	public int executeUpdate() throws SQLException {
		synchronized (connection.getConnectionMutex()) {
			checkDataModification(query);
			return run(statement::executeUpdate);
		}
	}

	/**
	 * Lets run take any of the driver calls, including ones that throw SQLException, which a plain
	 * Supplier could not.
	 */
	private interface Execution<T> {
		T run() throws SQLException;
	}

	/** Runs the statement with the diagnostics, reconnect and deadlock retries of StatementWrapper. */
	private <T> T run(Execution<T> execution) throws SQLException {
		// Stays 0 if logStatement itself throws, so logError then gets 0 as the start time.
		long start = 0;
		try {
			// The SQL is left to the diagnostics, which render it with the bound parameters.
			ConnectionDiagnostics.logStatement(connection, this, null);
			start = System.currentTimeMillis();
			T result = execution.run();
			// start was taken after logStatement, so the timing handed on covers only the driver
			// call.
			ConnectionDiagnostics.logQuery(connection, start, this, null);
			return result;
		} catch (SQLException e) {
			ConnectionDiagnostics.logError(connection, start, this, null, e);
			try {
				// Raises the retry depth before the reconnect and deadlock decisions and any
				// nested run, and the finally lowers it again whatever the outcome; a null counter
				// counts as 0. Example: a first failure takes it from 0 to 1, a failing nested run
				// takes it to 2 and back to 1, and this call returns it to 0.
				RETRY_DEPTH.set(ObjectUtils.firstNonNull(RETRY_DEPTH.get(), 0) + 1);
				// When a reconnect is allowed, the same Execution runs again after reconnect, and
				// that nested run does its own logging and may recover again. If reconnect or the
				// rerun throws, that error is dropped and the deadlock check below still looks at
				// the original exception.
				if (connection.canReconnect(false, query, e)) {
					try {
						connection.reconnect();
						return run(execution);
					} catch (SQLException e2) {
						// fall through
					}
				}
				// A deadlock retry reruns without reconnecting; if it fails too, the caller gets
				// the original exception, not the retry's.
				if (connection.shouldRetryDeadlock(false, query, e)) {
					try {
						return run(execution);
					} catch (SQLException e2) {
						// fall through to rethrow e
					}
				}
				// Reached, after logging, when no recovery path produced a result.
				throw e;
			} finally {
				RETRY_DEPTH.set(ObjectUtils.firstNonNull(RETRY_DEPTH.get(), 0) - 1);
			}
		}
	}

	/**
	 * Not routed through run: adding to a batch is never retried, and a failure is only logged and
	 * rethrown.
	 */
	@Override
	public void addBatch() throws SQLException {
		synchronized (connection.getConnectionMutex()) {
			try {
				// Set before the driver call, so the flag is true even when addBatch then throws;
				// the field is inherited from StatementWrapper.
				batched = true;
				statement.addBatch();
			} catch (SQLException e) {
				ConnectionDiagnostics.logException(connection, e);
				throw e;
			}
		}
	}

	/**
	 * Unlike the execute methods, clearParameters, the metadata getters and every parameter setter
	 * below take no connection mutex and no retry; each forwards to the driver and reports an
	 * SQLException through logException before rethrowing that same exception.
	 */
	@Override
	public void clearParameters() throws SQLException {
		try {
			this.statement.clearParameters();
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * Returned as the driver's own object, not wrapped.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		try {
			return this.statement.getMetaData();
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		try {
			return this.statement.getParameterMetaData();
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * Parameter indexes pass to the driver unchanged, so they keep JDBC's numbering from 1.
	 */
	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		try {
			this.statement.setArray(parameterIndex, x);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * Each overload, with an int length, a long length or none, forwards to the driver method of
	 * the same signature, so no length is converted from one form to another.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		try {
			this.statement.setAsciiStream(parameterIndex, x, length);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		try {
			this.statement.setAsciiStream(parameterIndex, x, length);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		try {
			this.statement.setAsciiStream(parameterIndex, x);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		try {
			this.statement.setBigDecimal(parameterIndex, x);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		try {
			this.statement.setBinaryStream(parameterIndex, x, length);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		try {
			this.statement.setBinaryStream(parameterIndex, x, length);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		try {
			this.statement.setBinaryStream(parameterIndex, x);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * The stream and reader variants hand the caller's stream or reader to the driver; this
	 * wrapper neither reads nor closes it.
	 */
	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		try {
			this.statement.setBlob(parameterIndex, inputStream, length);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		try {
			this.statement.setBlob(parameterIndex, inputStream);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		try {
			this.statement.setBlob(parameterIndex, x);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		try {
			this.statement.setBoolean(parameterIndex, x);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		try {
			this.statement.setByte(parameterIndex, x);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		try {
			this.statement.setBytes(parameterIndex, x);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		try {
			this.statement.setCharacterStream(parameterIndex, reader, length);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		try {
			this.statement.setCharacterStream(parameterIndex, reader, length);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		try {
			this.statement.setCharacterStream(parameterIndex, reader);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		try {
			this.statement.setClob(parameterIndex, reader, length);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		try {
			this.statement.setClob(parameterIndex, reader);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		try {
			this.statement.setClob(parameterIndex, x);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * The Calendar overloads for dates, times and timestamps go to the driver's matching Calendar
	 * overload unchanged.
	 */
	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		try {
			this.statement.setDate(parameterIndex, x, cal);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		try {
			this.statement.setDate(parameterIndex, x);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		try {
			this.statement.setDouble(parameterIndex, x);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		try {
			this.statement.setFloat(parameterIndex, x);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		try {
			this.statement.setInt(parameterIndex, x);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		try {
			this.statement.setLong(parameterIndex, x);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		try {
			this.statement.setNCharacterStream(parameterIndex, reader, length);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		try {
			this.statement.setNCharacterStream(parameterIndex, reader);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		try {
			this.statement.setNClob(parameterIndex, reader, length);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		try {
			this.statement.setNClob(parameterIndex, reader);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setNClob(int parameterIndex, NClob x) throws SQLException {
		try {
			this.statement.setNClob(parameterIndex, x);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setNString(int parameterIndex, String x) throws SQLException {
		try {
			this.statement.setNString(parameterIndex, x);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * sqlType and typeName are forwarded as given; only the driver interprets them.
	 */
	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		try {
			this.statement.setNull(parameterIndex, sqlType, typeName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		try {
			this.statement.setNull(parameterIndex, sqlType);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * targetSqlType and scaleOrLength go to the driver unchanged; the wrapper does no conversion
	 * of x.
	 */
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		try {
			this.statement.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		try {
			this.statement.setObject(parameterIndex, x, targetSqlType);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * Without a target type the choice of SQL type is left to the driver.
	 */
	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		try {
			this.statement.setObject(parameterIndex, x);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		try {
			this.statement.setRef(parameterIndex, x);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		try {
			this.statement.setRowId(parameterIndex, x);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
		try {
			this.statement.setSQLXML(parameterIndex, x);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		try {
			this.statement.setShort(parameterIndex, x);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		try {
			this.statement.setString(parameterIndex, x);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		try {
			this.statement.setTime(parameterIndex, x, cal);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		try {
			this.statement.setTime(parameterIndex, x);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		try {
			this.statement.setTimestamp(parameterIndex, x, cal);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		try {
			this.statement.setTimestamp(parameterIndex, x);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		try {
			this.statement.setURL(parameterIndex, x);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * Still forwarded even though JDBC deprecates it; the annotation keeps callers warned.
	 */
	@Deprecated
	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		try {
			this.statement.setUnicodeStream(parameterIndex, x, length);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}
}
