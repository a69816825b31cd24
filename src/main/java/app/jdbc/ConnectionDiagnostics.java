/*
 * Records timing and failure details for JDBC queries, per thread. Wrapper code calls logQuery
 * after a successful execution and logError or logException after a failure, passing the start
 * time. Each of these builds a log entry, raises the thread's query count and hands the query to
 * the connection's recordQuery; logQuery also notifies the thread's Profiler. The logging
 * switches, profiler, statement logger, counters and last-query time are ThreadLocals and so apply
 * only to the calling thread, while multiline, deadlockDiagnostics and the slow threshold are
 * shared by all threads. When only a statement is given, its SQL is rebuilt from the MySQL
 * driver's statement object.
 */
package app.jdbc;

import android.util.Log;

import com.mysql.jdbc.ConnectionImpl;
import com.mysql.jdbc.MysqlErrorNumbers;
import com.mysql.jdbc.PreparedStatement;
import com.mysql.jdbc.PreparedStatementHack;
import com.mysql.jdbc.StatementImpl;
import com.mysql.jdbc.exceptions.MySQLTransactionRollbackException;

import app.res.ResultSetJson;
import app.ui.ObjectUtils;
import app.ui.SqlEscaper;

import dbutil.DbUtils;

import logging.FileLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

public class ConnectionDiagnostics {
	public static final FileLogger log = FileLogger.getInstanceWithLevel("JDBC", 0);
	// Threshold above which a query is logged as slow
	private static int slowQueryThreshold = Integer.MAX_VALUE;
	/**
	 * Both switches treat an unset (null) value as enabled, so logging is on for every thread
	 * until turned off.
	 */
	private static ThreadLocal<Boolean> errorLoggingEnabled = new ThreadLocal<>();
	private static ThreadLocal<Boolean> queryLoggingEnabled = new ThreadLocal<>();
	private static ThreadLocal<StatementLogger> statementLogger = new ThreadLocal<>();
	private static ThreadLocal<Profiler> profilerListener = new ThreadLocal<>();
	/**
	 * Counts both successful and failed queries on this thread; an unset value counts as 0.
	 */
	private static ThreadLocal<Long> queryCount = new ThreadLocal<>();
	/**
	 * End time of this thread's last logged query, used for the gap shown in parentheses in query
	 * lines.
	 */
	static ThreadLocal<Long> lastQueryTime = new ThreadLocal<>();
	/**
	 * When true, logQuery writes one labelled field per line and adds the call stack; logError
	 * always uses the multiline layout.
	 */
	public static boolean multiline = false;
	/**
	 * Forces lock, process list and InnoDB status collection for every logged error, not only
	 * lock-related ones.
	 */
	public static boolean deadlockDiagnostics = false;

	private static final String SEP_INLINE = " | ";
	private static final String SEP_MULTI = "\n| ";

	public static ThreadLocal<Integer> statementId = new ThreadLocal<>();
	public static final ThreadLocal<Integer> RETRY_DEPTH = new ThreadLocal<>();

	public ConnectionDiagnostics() {}

	public static void logQuery(ReconnectingConnection connection, long before, StatementWrapper statement, String query) {
		boolean slow = false;
		long after = System.currentTimeMillis();

		if (query == null) {
			query = extractSql(statement);
		}

		if (isQueryLogging()) {
			long duration = after - before;
			// Example: with a threshold of 500 and a duration of 750, the query is slow and is
			// logged at level 0 even when the logger would filter level -1.
			slow = duration > slowQueryThreshold;

			if (log.getLevel() <= -1 || slow) {
				StringBuilder s = new StringBuilder();

				s.append(slow ? "SLOW   " : "QUERY  ");

				try {
					s.append(multiline ? SEP_MULTI + "Connection: " : SEP_INLINE);
					//noinspection StringFormatMatchesArguments
					s.append(String.format(Locale.US, "%s@%s",
						connection.delegate.getCatalog(), connection.unwrap(ConnectionImpl.class).getHost()));
				} catch (SQLException ignored) { }

				// Inline output shows only the thread id. The parenthesised gap is the previous
				// end time minus this start: if the previous query ended at 1000 and this one
				// started at 1200, -(1200 - 1000) = -200 is formatted and '-' becomes '+', giving
				// "(+200ms)".
				String sep = multiline ? SEP_MULTI : SEP_INLINE;
				//noinspection StringFormatMatchesArguments
				s.append(multiline
						? sep + "Thread: " + String.format(Locale.US, "%s (%d)",
							Thread.currentThread().getName(), Thread.currentThread().getId())
						: String.format(Locale.US, " | %d",
							Thread.currentThread().getId()));

				//noinspection StringFormatMatchesArguments
				s.append(multiline ? SEP_MULTI + "Time: " : SEP_INLINE)
					.append(String.format(Locale.US, "% 4dms", duration))
					.append(String.format(Locale.US, " | (% 4dms)",
						-(before - ObjectUtils.firstNonNull(lastQueryTime.get(), System.currentTimeMillis())))
						.replace('-','+'));

				if (multiline) {
					s.append(sep).append("Call stack: ");
					// The new Throwable captures the caller's stack; removing its class name
					// leaves only the frames.
					s.append(Log.getStackTraceString(new Throwable()).replaceFirst("java.lang.Throwable", ""));
				}

				if (query != null) {
					// Continuation lines of the query are indented by four spaces so they stand
					// apart from the header fields.
					sep = multiline ? SEP_MULTI + "Query:\n" : SEP_INLINE;
					s.append(sep).append(query.replaceAll("\n", "\n    "));
				}

				// level 0 for slow queries, -1 otherwise
				log.log(slow ? 0 : -1, s.toString());
			}

			// Set only while query logging is on, so the gap is measured from the last logged
			// query.
			lastQueryTime.set(after);
		}
		// Counted whether or not the query was logged.
		queryCount.set(ObjectUtils.firstNonNull(queryCount.get(),  0L) + 1);

		Profiler profiler = getProfiler();
		if (profiler != null) {
			profiler.onQuery(connection, statement, query, after - before);
		}

		if (connection != null) {
			// A null error tells recordQuery that the query succeeded.
			connection.recordQuery(query, after - before, null);
		}
	}

	/**
	 * Does nothing unless a StatementLogger is set for this thread; the SQL falls back to the text
	 * rebuilt from the statement, which may be null.
	 */
	public static void logStatement(ReconnectingConnection connection, StatementWrapper statement, String sql) {
		StatementLogger logger = getStatementLogger();
		if (logger != null) {
			logger.onStatement(connection, statement, sql == null ? extractSql(statement) : sql);
		}
	}

	public static Profiler getProfiler() {
		return profilerListener.get();
	}

	public static StatementLogger getStatementLogger() {
		return statementLogger.get();
	}

	public static boolean isErrorLogging() {
		return ObjectUtils.firstNonNull(errorLoggingEnabled.get(), Boolean.TRUE);
	}

	/**
	 * The prepared-statement check comes first because the driver's PreparedStatement extends
	 * StatementImpl. Any exception, or a statement wrapping neither type, yields null.
	 */
	private static String extractSql(StatementWrapper statement) {
		if (statement == null) {
			return null;
		}
		try {
			if (statement.isWrapperFor(PreparedStatement.class)) {
				PreparedStatement preparedStatementImpl = statement.unwrap(PreparedStatement.class);
				if (preparedStatementImpl != null) {
					return PreparedStatementHack.asSql(preparedStatementImpl, true);
				}
			}

			if (statement.isWrapperFor(StatementImpl.class)) {
				StatementImpl statementImpl = statement.unwrap(StatementImpl.class);
				if (statementImpl != null) {
					StringBuilder sb = new StringBuilder();
					boolean allStrings = true;
					// Batched strings are joined by ";" and a newline: ["UPDATE a", "UPDATE b"]
					// gives "UPDATE a;\nUPDATE b". An empty batch gives an empty string, and any
					// non-String entry gives null.
					for (Object arg : statementImpl.getBatchedArgs()) {
						if (!(arg instanceof String)) {
							allStrings = false;
							break;
						}
						if (sb.length() > 0) {
							sb.append(";\n");
						}
						sb.append(arg);
					}
					if (allStrings) {
						return sb.toString();
					}
					return null;
				}
			}
		} catch (Exception ignored) {}
		return null;
	}

	public static boolean isQueryLogging() {
		return ObjectUtils.firstNonNull(queryLoggingEnabled.get(), Boolean.TRUE);
	}

	/**
	 * A before value of 0 means the start time is unknown, so the Time line is left out and 0 ms
	 * is recorded.
	 */
	public static void logError(ReconnectingConnection connection, long before, StatementWrapper statement, String query, SQLException e) {
		long after = System.currentTimeMillis();

		if (query == null) {
			query = extractSql(statement);
		}

		if (isErrorLogging()) {
			StringBuilder s = new StringBuilder();

			s.append("ERROR: ").append(e.toString());
			//noinspection StringFormatMatchesArguments
			s.append(SEP_MULTI + "Thread: ").append(
				String.format(Locale.US, "%s (%d)", Thread.currentThread().getName(), Thread.currentThread().getId())
			);

			try {
				//noinspection StringFormatMatchesArguments
				s.append(SEP_MULTI + "Connection: ").append(
					String.format(Locale.US, "%s@%s", connection.getCatalog(), connection.unwrap(ConnectionImpl.class).getHost())
				);
			} catch (Exception ignored) {}

			if (before != 0) {
				s.append(SEP_MULTI + "Time: ").append(Long.toString(after - before)).append("ms");
			}
			s.append(SEP_MULTI + "Call stack: ").append(Log.getStackTraceString(new Throwable()).replaceFirst("java.lang.Throwable", ""));
			// The first stack shows where the error was logged; the exception's own trace shows
			// where it was thrown.
			s.append(SEP_MULTI + "Original call stack: ").append(Log.getStackTraceString(e));

			if (query != null) {
				s.append(SEP_MULTI + "Query:\n").append(query.replaceAll("\n", "\n    ")).append("\n");
			}

			// Lock details are gathered for the driver's rollback exceptions, a lock wait timeout
			// message, the error codes checked by isDeadlock, or whenever deadlockDiagnostics is
			// on.
			if (deadlockDiagnostics
				|| e instanceof MySQLTransactionRollbackException
				|| e instanceof com.mysql.jdbc.exceptions.jdbc4.MySQLTransactionRollbackException
				|| e.toString().contains("Lock wait timeout exceeded")
				|| isDeadlock(e))
			{
				// collect lock information from the server
				StringBuilder lockedTables = new StringBuilder("<error>\n");
				String processList;
				ResultSet rs = null;
				Statement st = null;
				String innodbStatus;

				try {
					st = connection.delegate.createStatement();
					// One call returns three result sets, which are then walked in order with
					// getMoreResults.
					st.execute("SHOW OPEN TABLES; SELECT * FROM `information_schema`.`PROCESSLIST`; SHOW ENGINE INNODB STATUS");
					rs = st.getResultSet();

					lockedTables = new StringBuilder("\n");
					while (rs.next()) {
						// A missing In_use or Name_locked column counts as 0. Rows with both
						// values at 0 are skipped, and each other row is written as quoted
						// database.table, inUse, nameLocked.
						int inUse = 0;
						int nameLocked = 0;
						try {
							inUse = rs.getInt("In_use");
						} catch (SQLException ignored) {}
						try {
							nameLocked = rs.getInt("Name_locked");
						} catch (SQLException ignored) {}
						if (inUse == 0 && nameLocked == 0) {
							continue;
						}
						lockedTables.append(SqlEscaper.quoteIdentifier(rs.getString("Database")));
						lockedTables.append(".");
						lockedTables.append(SqlEscaper.quoteIdentifier(rs.getString("Table")));
						lockedTables.append(", ");
						lockedTables.append(inUse);
						lockedTables.append(", ");
						lockedTables.append(nameLocked);
						lockedTables.append("\n");
					}
					rs.close();
					st.getMoreResults();
					rs = st.getResultSet();

					processList = "\n" + ResultSetJson.toJson(rs);
					rs.close();
					st.getMoreResults();
					rs = st.getResultSet();

					// An empty status result is reported as "<error>".
					innodbStatus = rs.first() ? rs.getString("Status") + "\n" : "<error>\n";
				} catch (SQLException diagnosticsError) {
					// Any failure replaces all three sections with the error text, discarding
					// partial lock output.
					lockedTables.setLength(0);
					lockedTables.append("<error: " + diagnosticsError.toString() + ">");
					processList = "<error: " + diagnosticsError.toString() + ">";
					innodbStatus = "<error: " + diagnosticsError.toString() + ">";
				} finally {
					// Closed on both the success and failure paths.
					DbUtils.closeResultSetQuietly(rs);
					DbUtils.closeStatementQuietly(st);
				}

				s.append(SEP_MULTI + "Locked tables: ").append(lockedTables);
				s.append(SEP_MULTI + "Process list: ").append(processList);
				s.append(SEP_MULTI + "InnoDB engine status: ").append(innodbStatus);
			}

			log.error(s.toString());
		}
		queryCount.set(ObjectUtils.firstNonNull(queryCount.get(), 0L) + 1);

		// SQL state class 08 is a connection error: flag the connection as closed while it holds a lock,
		// otherwise close it for real
		if (ObjectUtils.firstNonNull(e.getSQLState(), "").startsWith("08")) {
			// Failures while closing are swallowed so that the error is still recorded below.
			try {
				if (connection.holdingLock) {
					connection.closed = true;
				} else {
					connection.unwrap(ConnectionImpl.class).realClose(true, false, true, null);
				}
			} catch (Exception ignored) {}
		}

		// The failed query is still recorded, with its elapsed time (0 when not known) and error.
		if (connection != null) {
			connection.recordQuery(query, before != 0 ? after - before : 0, e);
		}
	}

	/**
	 * Passes no start time, statement or query, so the entry has no Time or Query lines.
	 */
	public static void logException(ReconnectingConnection connection, SQLException e) {
		logError(connection, 0, null, null, e);
	}

	static boolean isDeadlock(SQLException e) {
		return
			e.getErrorCode() == MysqlErrorNumbers.ER_LOCK_DEADLOCK
			|| e.getErrorCode() == MysqlErrorNumbers.ER_LOCK_TABLE_FULL
			|| e.getErrorCode() == MysqlErrorNumbers.ER_LOCK_WAIT_TIMEOUT
		;
	}

	/**
	 * Called by logQuery for each successful query with its elapsed milliseconds; failed queries
	 * do not reach it.
	 */
	public interface Profiler {
		void onQuery(ReconnectingConnection connection, StatementWrapper wrapper, String query, long duration);
	}

	/**
	 * Receives the SQL chosen by logStatement, which may be null when it cannot be rebuilt.
	 */
	public interface StatementLogger {
		void onStatement(ReconnectingConnection connection, StatementWrapper statement, String sqlString);
	}

	/**
	 * Returns whether errors were already quiet, so a caller can restore the prior state: boolean
	 * prev = setQuiet(true); ... setQuiet(prev).
	 */
	public static boolean setQuiet(boolean quiet) {
		Boolean wasLogging = errorLoggingEnabled.get();
		wasLogging = wasLogging == null ? Boolean.TRUE : wasLogging;

		errorLoggingEnabled.set(!quiet);

		return !wasLogging;
	}
}
