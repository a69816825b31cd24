/*
 * Static helpers for a MySQL server reached over JDBC: connectInternal builds the driver URL,
 * opens the connection, sets the session sql_mode and the network timeout, and returns it wrapped,
 * while the other methods take such a connection and work on the current schema (DATABASE()).
 * dropAllObjects and getCreateTableStatements send many statements joined with ';' in one call,
 * which depends on allowMultiQueries set at connect time, and cap each joined string at 4194304
 * characters. Each method creates and closes its own statements and result sets, execute is the
 * shared path for raw SQL, and readTableInBatches drives a caller-supplied RowBatchHandler one
 * page at a time.
 */
package app.res;

import android.os.Build;

import com.mysql.jdbc.ConnectionImpl;

import app.jdbc.ConnectionDiagnostics;
import app.jdbc.ReconnectingConnection;
import app.ui.AppContext;
import app.ui.SqlEscaper;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import dbutil.DbUtils;

public class MysqlUtils {
	/**
	 * Uses the raw offset, so daylight saving is ignored. Example: a raw offset of -12600000 ms
	 * gives -210 minutes, sign '-', then 210/60 = 3 and 210%60 = 30, giving "-03:30".
	 */
	public static String formatTimezoneOffset(TimeZone tz) {
		int offsetMinutes = tz.getRawOffset() / (60 * 1000); // convert to minutes
		char signChar = offsetMinutes < 0 ? '-' : '+';
		// The sign is taken before abs so that hours and minutes are formatted as non-negative
		// two-digit fields.
		offsetMinutes = Math.abs(offsetMinutes);
		return signChar +
				String.format(Locale.US, "%02d", offsetMinutes / 60) + ":" +
				String.format(Locale.US, "%02d", offsetMinutes % 60);
	}
	
	public static Connection connect(String conexion, String bdnube, String usuario, String contrasenha) throws SQLException {
		// Connect timeout is 5000 ms and network timeout 0, which for JDBC setNetworkTimeout means
		// no limit.
		return connectWithTimeouts(conexion, bdnube, usuario, contrasenha, 5000, 0);
	}
	
	public static Connection connectWithTimeouts(String conexion, String bdnube, String usuario,
			String contrasenha, int connectTimeout, int networkTimeout) throws SQLException {
		// Fixes maxReconnects at 1, JDBC-compliant truncation on, driver auto-reconnect off and
		// Unicode on.
		return connectInternal(conexion, bdnube, usuario, contrasenha, 1, connectTimeout, networkTimeout, true, false, true);
	}
	
	public static Connection connectInternal(String conexion, String bdnube, String usuario, String contrasenha,
			int maxReconnects, int connectTimeout, int networkTimeout, boolean jdbcCompatibleTruncation, boolean enableAutoReconnect,
			boolean useUnicode) throws SQLException {
		// A host without a port gets the default 3306, so "db.local" becomes "db.local:3306".
		if (!conexion.contains(":"))
			conexion += ":3306";
		try {
			// Loading the driver class registers it with DriverManager before getConnection runs;
			// a missing driver is rethrown unchecked.
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		String useSSL = "";
		// Only the host part before the first ':' is checked, case-insensitively. A match turns on
		// required TLS with server certificate checks against a BKS keystore file in the app's
		// files directory.
		if (conexion.split(":")[0].toLowerCase().endsWith(".dbcloud.example")) {
			useSSL += "&useSSL=true";
			useSSL += "&requireSSL=true";
			useSSL += "&verifyServerCertificate=true";
			useSSL += "&trustCertificateKeyStoreType=BKS";
			// API level 17 and above uses the -v17 keystore file, while older devices use the
			// other file.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				useSSL += "&trustCertificateKeyStoreUrl=file://" + new File(AppContext.getApp().getFilesDir(), "sofydbutils/bdnube-ca-v17.bks").getAbsolutePath();
			} else {
				useSSL += "&trustCertificateKeyStoreUrl=file://" + new File(AppContext.getApp().getFilesDir(), "sofydbutils/bdnube-ca.bks").getAbsolutePath();
			}
		}
		// sin compresión en conexiones locales
		String useCompression = conexion.startsWith("127.0.0.1")
				? ""
				: "&useCompression=true";
		// The flag is always written out explicitly, so the driver default never applies.
		String useAutoReconnect = enableAutoReconnect ? "&autoReconnect=true" : "&autoReconnect=false";
		// Only emitted when compliant truncation is off; otherwise the driver default is kept.
		String useJdbcCompliantTruncation = !jdbcCompatibleTruncation ? "&jdbcCompliantTruncation=false" : "";
		// The socket timeout reuses connectTimeout, not networkTimeout. allowMultiQueries is
		// required because execute and getCreateTableStatements send several statements joined
		// with ';'.
		Connection conn = DriverManager.getConnection("jdbc:mysql://" + conexion + "/" + bdnube +
				"?connectTimeout=" + connectTimeout + "&socketTimeout=" + connectTimeout +
				"&noDatetimeStringSync=true" +
				"&allowMultiQueries=true" +
				"&dontTrackOpenResources=true" +
				"&rewriteBatchedStatements=false" +
				"&dontCheckOnDuplicateKeyUpdateInSQL=true" +
				(useUnicode ? "&useUnicode=yes" : "") +
				(useUnicode ? "&characterEncoding=UTF-8" : "") +
				"&useFastDateParsing=false" +
				"&cachePrepStmts=true" +
				"&prepStmtCacheSize=300" +
				"&prepStmtCacheSqlLimit=100000" +
				"&maxReconnects=" + maxReconnects +
				useCompression +
				useJdbcCompliantTruncation +
				useAutoReconnect +
				useSSL
			, usuario, contrasenha);
		
		// Rejects a connection that is already closed before any session setup is sent to it.
		if (conn.isClosed())
			throw new SQLException("Connection closed");
		// ajustes de sql_mode de la sesión
		StringBuilder sqlInit = new StringBuilder();
		// NO_AUTO_VALUE_ON_ZERO makes an explicit 0 in an auto-increment column be stored as 0
		// instead of generating the next value.
		sqlInit.append("SET SESSION sql_mode = CONCAT(@@sql_mode, ',NO_AUTO_VALUE_ON_ZERO');");
		// With non-compliant truncation both strict modes are stripped, so the server truncates
		// over-long values instead of rejecting the statement.
		if (!jdbcCompatibleTruncation)
			sqlInit.append("SET SESSION sql_mode = REPLACE(@@sql_mode, 'STRICT_TRANS_TABLES', '');");
		if (!jdbcCompatibleTruncation)
			sqlInit.append("SET SESSION sql_mode = REPLACE(@@sql_mode, 'STRICT_ALL_TABLES', '');");
		// The three SET statements go out as one multi-statement string.
		try {
			execute(conn, sqlInit.toString());
			applyNetworkTimeout(conn, networkTimeout);
		} catch (SQLException | RuntimeException e) {
			// The raw connection is closed before rethrowing, so a failed setup does not leave an
			// open socket behind.
			DbUtils.closeConnectionQuietly(conn);
			throw e;
		}
		// Callers receive whatever ReconnectingConnection.wrap returns, not the raw driver
		// connection that was configured above.
		return ReconnectingConnection.wrap(conn);
	}
	
	/**
	 * A null connection is ignored, and any SQLException from the drop is swallowed.
	 */
	public static void dropTempTable(Connection conn, String tableName) {
		try {
			if (conn != null)
				execute(conn, "DROP TEMPORARY TABLE IF EXISTS " + SqlEscaper.quoteIdentifier(tableName));
		} catch (SQLException e) {}
	}
	
	/**
	 * Collects DROP TABLE, DROP VIEW, DROP PROCEDURE and DROP FUNCTION commands for every object
	 * in the current schema and runs them in joined chunks.
	 */
	public static void dropAllObjects(Connection conn) throws SQLException {
		ResultSet rs = null;
		PreparedStatement st = null;
		try {
			st = conn.prepareStatement(
					"SELECT 'DROP TABLE', table_name FROM information_schema.tables WHERE table_schema = DATABASE() and table_type = 'BASE TABLE'" +
							" UNION " +
							"SELECT 'DROP VIEW', table_name FROM information_schema.tables WHERE table_schema = DATABASE() AND table_type = 'VIEW'" +
							" UNION " +
							"SELECT 'DROP PROCEDURE', routine_name FROM information_schema.routines WHERE routine_schema = DATABASE() AND routine_type = 'procedure'" +
							" UNION " +
							"SELECT 'DROP FUNCTION', routine_name FROM information_schema.routines WHERE routine_schema = DATABASE() AND routine_type = 'function'");
			rs = st.executeQuery();
			StringBuilder qb = new StringBuilder();
			while (rs.next()) {
				String query = rs.getString(1) + " " + SqlEscaper.quoteIdentifier(rs.getString(2)) +
						";"
				;
				// se envía por partes para no superar el tamaño máximo de cada orden
				final int maxLen = 4*1*1024*1024;
				// The buffer is flushed only when it is non-empty, so a single command longer than
				// maxLen is still sent on its own rather than looping.
				if (qb.length() > 0 && (qb.length() + query.length()) > maxLen) {
					execute(conn, qb.toString());
					qb.setLength(0);
				}
				qb.append(query);
			}
			// Sends the last partial chunk; an empty schema sends nothing.
			if (qb.length() > 0)
				execute(conn, qb.toString());
		} finally {
			DbUtils.closeResultSetQuietly(rs);
			DbUtils.closeStatementQuietly(st);
		}
	}
	
	/**
	 * The statement is closed even if execute throws.
	 */
	public static void execute(Connection conn, String query) throws SQLException {
		Statement st = conn.createStatement();
		try {
			st.execute(query);
		} finally {
			st.close();
		}
	}
	
	/**
	 * Any SQLException is discarded while ConnectionDiagnostics is in quiet mode.
	 */
	public static void executeQuietly(Connection conn, String query) {
		boolean prev = ConnectionDiagnostics.setQuiet(true);
		Statement st = null;
		try {
			st = conn.createStatement();
			st.execute(query);
		} catch(SQLException e) {
		} finally {
			DbUtils.closeStatementQuietly(st);
		}
		// Restores the prior quiet flag rather than clearing it, so an enclosing quiet section
		// stays quiet.
		ConnectionDiagnostics.setQuiet(prev);
	}
	
	/**
	 * Returns the single PRI column of the table, or null when it has none; a composite key raises
	 * IllegalStateException.
	 */
	public static String findPrimaryKey(Connection conn, String table) throws SQLException {
		String ret = null;
		ResultSet rs = null;
		PreparedStatement st = null;
		try {
			st = conn.prepareStatement("SELECT `COLUMN_NAME`\n" +
					"FROM `information_schema`.`COLUMNS`\n" +
					"WHERE (`TABLE_SCHEMA` = DATABASE())\n" +
					"AND (`TABLE_NAME` = ?)\n" +
					"AND (`COLUMN_KEY` = 'PRI')");
			st.setString(1, table);
			rs = st.executeQuery();
			if (rs.next()) {
				ret = rs.getString(1);
				if (rs.next())
					throw new IllegalStateException("More than one primary key in " + table + ", unsupported.");
			}
		} finally {
			DbUtils.closeResultSetQuietly(rs);
			DbUtils.closeStatementQuietly(st);
		}
		return ret;
	}
	
	/**
	 * An empty list returns an empty map without querying the server.
	 */
	public static Map<String, Long> getAvgRowLengths(Connection conn, List<String> tables) throws SQLException {
		Map<String, Long> rowLengths = new HashMap<String, Long>();
		if (tables.size() == 0)
			return rowLengths;
		
		ResultSet rs = null;
		Statement st = null;
		try {
			st = conn.createStatement();
			StringBuilder sb = new StringBuilder();
			sb.append("SHOW TABLE STATUS WHERE Name IN (");
			for (int i = 0; i < tables.size(); i++) {
				if (i > 0)
					sb.append(",");
				sb.append(SqlEscaper.quoteString(tables.get(i)));
			}
			sb.append(")");
			rs = st.executeQuery(sb.toString());
			while (rs.next()) {
				String name = rs.getString("Name");
				long rowLength = rs.getLong("Avg_row_length");
				// Keys are lowercased here because the server's spelling of Name may differ from
				// the request.
				rowLengths.put(name.toLowerCase(), rowLength);
			}
			// las claves vuelven a tener el nombre tal como se pidió
			for (String name : tables) {
				if (!rowLengths.containsKey(name.toLowerCase()))
					throw new IllegalArgumentException("Table " + name + " not found");
				else if (!name.equals(name.toLowerCase())) {
					rowLengths.put(name, rowLengths.get(name.toLowerCase()));
					rowLengths.remove(name.toLowerCase());
				}
			}
			return rowLengths;
		} finally {
			DbUtils.closeResultSet(rs);
			DbUtils.closeStatement(st);
		}
	}
	
	/**
	 * Returns a map from each requested name, as spelled by the caller, to its CREATE TABLE text.
	 */
	public static Map<String, String> getCreateTableStatements(Connection conn, List<String> tables) throws SQLException {
		Map<String, String> ret = new HashMap<String, String>();
		List<String> tmp = new ArrayList<String>(tables);
		
		Statement st = null;
		ResultSet rs = null;
		// tmp holds the names whose results are still unread, so each pass of this loop resumes
		// after the previous chunk.
		while (!tmp.isEmpty()) {
			List<String> names = new ArrayList<String>(tmp); // para saber cuáles faltan, conservamos en tmp las que no hemos tratado
			try {
				st = conn.createStatement();
				StringBuilder sb = new StringBuilder();
				while (names.size() > 0) {
					// Backticks inside a name are doubled so that the identifier stays quoted.
					String concat = "SHOW CREATE TABLE `" + names.get(0).replace("`", "``") + "`;";
					// Stops adding names before the joined string would reach 4194304 characters;
					// the rest wait for the next pass.
					if (sb.length() + concat.length() >= 4194304) {
						break;
					}
					sb.append(concat);
					names.remove(0);
				}
				st.executeQuery(sb.toString());
				do {
					rs = st.getResultSet();
					// Each SHOW CREATE TABLE must yield a row, so an empty result throws.
					if (!rs.next())
						throw new IllegalStateException();
					String createStatement = rs.getString("Create Table");
					// Results are paired with names purely by position, which relies on the server
					// returning them in statement order.
					ret.put(tmp.get(0), createStatement);
					tmp.remove(0);
					DbUtils.closeResultSetQuietly(rs);
				} while (st.getMoreResults());
			} finally {
				DbUtils.closeResultSetQuietly(rs);
				DbUtils.closeStatementQuietly(st);
			}
		}
		
		return ret;
	}
	
	/**
	 * Same lookup and re-keying as getAvgRowLengths, using the Rows column, which for some storage
	 * engines is an estimate. With softError a missing table is left out of the map instead of
	 * throwing.
	 */
	public static Map<String, Long> getRowCounts(Connection conn, List<String> tables, boolean softError) throws SQLException {
		Map<String, Long> rowCounts = new HashMap<String, Long>();
		if (tables.size() == 0)
			return rowCounts;
		
		ResultSet rs = null;
		Statement st = null;
		try {
			st = conn.createStatement();
			StringBuilder sb = new StringBuilder();
			sb.append("SHOW TABLE STATUS WHERE Name IN (");
			for (int i = 0; i < tables.size(); i++) {
				if (i > 0)
					sb.append(",");
				sb.append(SqlEscaper.quoteString(tables.get(i)));
			}
			sb.append(")");
			rs = st.executeQuery(sb.toString());
			while (rs.next()) {
				String name = rs.getString("Name");
				long rowCount = rs.getLong("Rows");
				rowCounts.put(name.toLowerCase(), rowCount);
			}
			// las claves vuelven a tener el nombre tal como se pidió
			for (String name : tables) {
				if (!rowCounts.containsKey(name.toLowerCase())) {
					if (!softError)
						throw new IllegalArgumentException("Table " + name + " not found");
				} else if (!name.equals(name.toLowerCase())) {
					rowCounts.put(name, rowCounts.get(name.toLowerCase()));
					rowCounts.remove(name.toLowerCase());
				}
			}
			return rowCounts;
		} finally {
			DbUtils.closeResultSet(rs);
			DbUtils.closeStatement(st);
		}
	}
	
	/**
	 * Counts rows exactly with one UNION ALL query that has one COUNT(1) branch per table.
	 */
	public static Map<String, Long> countRows(Connection conn, List<String> tables) throws SQLException {
		Map<String, Long> ret = new HashMap<String, Long>();
		if (tables.size() == 0)
			return ret;
		
		ResultSet rs = null;
		Statement st = null;
		try {
			st = conn.createStatement();
			
			StringBuilder sb = new StringBuilder();
			for (String table : tables) {
				if (sb.length() > 0)
					sb.append(" UNION ALL ");
				// The first column is the requested name as a literal, so result keys match the
				// caller's spelling exactly.
				sb.append("SELECT ").append(SqlEscaper.quoteString(table)).append(", COUNT(1) FROM ").append(SqlEscaper.quoteIdentifier(table));
			}
			rs = st.executeQuery(sb.toString());
			while (rs.next()) {
				ret.put(rs.getString(1), rs.getLong(2));
			}
			for (String name : tables) {
				if (!ret.containsKey(name))
					throw new IllegalArgumentException("Table " + name + " not found");
			}
		} finally {
			DbUtils.closeResultSet(rs);
			DbUtils.closeStatement(st);
		}
		return ret;
	}
	
	public static List<String> listTableNames(Connection conn) throws SQLException {
		List<String> ret = new ArrayList<String>();
		
		ResultSet rs = null;
		Statement st = null;
		try {
			st = conn.createStatement();
			// Only base tables are listed, not views, and each name is lowercased.
			rs = st.executeQuery("SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE() AND table_type = 'BASE TABLE'");
			while (rs.next()) {
				ret.add(rs.getString(1).toLowerCase());
			}
		} finally {
			DbUtils.closeResultSet(rs);
			DbUtils.closeStatement(st);
		}
		return ret;
	}
	
	/**
	 * processBatch must consume the rows of one page and return how many it read;
	 * readTableInBatches advances the offset by that count and stops when it is below batchSize.
	 */
	public interface RowBatchHandler {
		public int processBatch(ResultSet rs) throws SQLException;
	}
	
	/**
	 * Pages through a table with LIMIT/OFFSET. srcColumns null means all columns, while an empty
	 * list is rejected; joinPart and wherePart are pasted verbatim, so the caller must pass a
	 * valid join clause (or empty string) and a valid condition.
	 */
	public static void readTableInBatches(Connection conn, String inputTableName,
			List<String> srcColumns, String orderByColumn, String joinPart, String wherePart,
			int batchSize, RowBatchHandler handler) throws SQLException {
		if (srcColumns != null && srcColumns.size() == 0)
			throw new IllegalArgumentException("srcColumns.size() == 0");
		
		if (batchSize <= 0)
			batchSize = 1000;
		
		if (orderByColumn == null) {
			try {
				// A composite key leaves orderByColumn null, which leads to the temporary-table
				// path below.
				orderByColumn = findPrimaryKey(conn, inputTableName);
			} catch (IllegalStateException e) {
				//se deja a null y se usa una pk interna
			}
		}
		
		// sin columna de ordenación se copia a una tabla temporal con una clave numerada para paginar
		boolean needsPrimaryKey = orderByColumn == null;
		String tmp = "";
		if (needsPrimaryKey) {
			StringBuilder sb = new StringBuilder();
			tmp = "dbutils_temp_readtabledata";
			// Copies the source into a session temporary table numbered 1, 2, 3 through @rn, which
			// starts at 0, giving a unique ordering key. The fixed table name means only one such
			// copy can exist per session at a time.
			sb.append("CREATE TEMPORARY TABLE `dbutils_temp_readtabledata`")
					.append(" (PRIMARY KEY (__readtabledata_pk))")
					.append(" ENGINE=MyISAM")
					.append(" SELECT @rn := @rn + 1 AS __readtabledata_pk");
			if (srcColumns != null) {
				for (String columnName : srcColumns) {
					sb.append(", ").append(SqlEscaper.quoteIdentifier(columnName));
				}
			} else {
				sb.append(", ").append("t.*");
			}
			sb.append(" FROM ").append(SqlEscaper.quoteIdentifier(inputTableName)).append(" AS t").append(", ")
					.append("(SELECT @rn := 0) AS vars");
			execute(conn, sb.toString());
			// From here on the reads come from the copy and are ordered by its numbering column.
			inputTableName = tmp;
			orderByColumn = "__readtabledata_pk";
		}
		
		StringBuilder sb;
		ResultSet rs = null;
		Statement st = null;
		
		sb = new StringBuilder();
		String selection;
		if (srcColumns != null) {
			for (String columnName : srcColumns) {
				if (sb.length() > 0 ) sb.append(",");
				sb.append(SqlEscaper.quoteIdentifier(columnName));
			}
			selection = sb.toString();
		} else {
			selection = "t.*";
		}
		
		try {
			st = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			for (int offset = 0; ; ) {
				rs = st.executeQuery("SELECT /*!40001 SQL_NO_CACHE */ " + selection + " FROM " + SqlEscaper.quoteIdentifier(inputTableName) + " AS t " + joinPart + " WHERE " + wherePart + " ORDER BY " + SqlEscaper.quoteIdentifier(orderByColumn) + " ASC LIMIT " + batchSize + " OFFSET " + offset);
				// An empty page, such as the one that follows a final page of exactly batchSize
				// rows, ends the loop.
				if (rs.isBeforeFirst()) {
					int rows = handler.processBatch(rs);
					offset += rows;
					if (rows < batchSize) { //ha leido menos de lo que puede se acaba
						break;
					}
					//si tiene exactamente batchSize podria haber otro bloque
					rs.close();
				} else {
					break;
				}
			}
		} finally {
			DbUtils.closeResultSetQuietly(rs);
			DbUtils.closeStatementQuietly(st);
			// The temporary copy is dropped even when reading fails, so the fixed name is free
			// again for the next call.
			if (needsPrimaryKey)
				dropTempTable(conn, inputTableName);
		}
	}
	
	public static void applyNetworkTimeout(Connection conn, final int timeout) throws SQLException {
        // Requires that unwrap reaches the driver's ConnectionImpl. Nothing is done when the
        // connection is already closed.
        ConnectionImpl mysqlConn = conn.unwrap(ConnectionImpl.class);
        if (!mysqlConn.isClosed()) {
        	// This executor runs the driver's task on the calling thread, with no thread pool
        	// involved.
        	mysqlConn.setNetworkTimeout(new Executor() {
				@Override
				public void execute(Runnable command) {
					command.run();
				}
        	}, timeout);
        }
	}
}
