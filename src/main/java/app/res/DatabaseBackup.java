package app.res;

import android.content.Context;
import android.util.Log;

import com.mysql.jdbc.ConnectionImpl;

import app.ui.MapUtils;
import app.ui.SqlEscaper;

import org.apache.commons.lang3.time.FastDateFormat;
import app.concurrent.StreamPumpThread;
import app.io.CountingInputStream;
import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utility class for backing up and restoring the contents of an entire MySQL database.
 */
public class DatabaseBackup {
  /**
   * Number of rows fetched per read batch in dumpTableData. Each non-empty batch produces at least
   * one INSERT statement of its own.
   */
  private static final int DEFAULT_READ_BATCH_SIZE = 8000;
  /**
   * Upper bound, in characters, for one multi-row INSERT statement. It is also the initial
   * capacity of the builder that assembles it.
   */
  private static final int INSERT_BATCH_MAX_CHARS_PER_STATEMENT = 4*1024*1024;

  /**
   * Callback to receive notifications about current backup/restore progress.
   */
  public interface ProgressListener {
    /**
     * Stages are reported roughly in this order. Backup skips EMPTYING_DATABASE and
     * CREATING_TABLE_STRUCTURE, and restore skips RETRIEVING_TABLE_STRUCTURE.
     */
    enum Stage {
      NOT_STARTED,
      STARTING,
      EMPTYING_DATABASE,
      RETRIEVING_TABLE_LIST,
      RETRIEVING_TABLE_STRUCTURE,
      CREATING_TABLE_STRUCTURE,
      COPYING_TABLE_DATA,
      FINISHING,
      FINISHED
    }
    /**
     * Receive a notification for status/progress updates.
     */
    void onProgress(
        Stage stage,
        String currentTable,
        long currentProgress,
        long maxProgress,
        long bytesProgress,
        long bytesMax);
    /**
     * Will be called when table list has been processed and is about to begin backup/restoration.
     */
    void onTableList(List<String> tables);
  }

  /**
   * Backs up the entirety of a database to a given output stream.
   */
  public static void backupAll(final Context context, final Connection connection, final OutputStream stream, boolean useMysqlDump, final ProgressListener listener) throws IOException, SQLException {
    // A null table list means every table returned by MysqlUtils.listTableNames.
    backup(context, connection, stream, null, useMysqlDump, listener);
  }

  /**
   * Backup the whole database or just some tables to an SQL script.
   * The script can be quite large, so the provided stream should be buffered.
   *
   * @param context Android context, passed on when running mysqldump
   * @param connection Connection to backup from, must have autocommit disabled and REPEATABLE_READ isolation
   * @param stream Output stream to write backup information to
   * @param intendedTables list of tables to backup, or null to backup all
   * @param useMysqlDump if mysqldump tool should be used to perform the backup
   * @param listener Interface to get a callback of the backup process
   */
  public static void backup(final Context context, final Connection connection, final OutputStream stream, final List<String> intendedTables, boolean useMysqlDump, final ProgressListener listener) throws IOException, SQLException {
    // Reading all tables inside one non-autocommit transaction gives every per-table read the same
    // snapshot.
    if (connection.getAutoCommit()) {
      throw new IllegalStateException("Expecting autocommit == false");
    }
    // REPEATABLE_READ is what keeps that snapshot fixed across the many batched SELECTs. Without
    // it, rows changed mid-backup could appear in some tables and not in others.
    if (connection.getTransactionIsolation() != Connection.TRANSACTION_REPEATABLE_READ) {
      throw new IllegalStateException("Expecting REPEATABLE_READ transaction isolation level");
    }
    // This writer shares the caller's stream with dumpTableData and mysqldump. It must be flushed
    // before any of them writes directly to that stream.
    final PrintWriter writer = new PrintWriter(stream);
    // Time zone of the connection, written into the script below:
    TimeZone timeZone = connection.unwrap(ConnectionImpl.class).getDefaultTimeZone();
    long backupStarted = System.nanoTime();
    if (listener != null) {
      listener.onProgress(ProgressListener.Stage.STARTING, "", 0, 1, 0, 1);
    }
    if (listener != null) {
      listener.onProgress(ProgressListener.Stage.RETRIEVING_TABLE_LIST, "", 0, 1, 0, 1);
    }
    List<String> allTables = MysqlUtils.listTableNames(connection);
    // Figure out list of tables to backup:
    final List<String> tables = new ArrayList<String>();
    if (intendedTables == null) {
      tables.addAll(allTables);
    } else {
      // Ensure the specified tables exist
      for (String intendedTable : intendedTables) {
        boolean found = false;
        for (String allTable : allTables) {
          if (intendedTable.equalsIgnoreCase(allTable)) {
            // Names are matched case-insensitively but stored in the database's spelling. The
            // later map lookups and the script then use that exact name. Any requested name with
            // no match aborts the backup before anything is written.
            tables.add(allTable); // Use canonical version with correct case
            found = true;
            break;
          }
        }
        if (!found) {
          throw new IllegalArgumentException("Cannot backup table " + intendedTable + ", table doesn't exist");
        }
      }
    }
    if (listener != null) {
      listener.onTableList(Collections.unmodifiableList(tables));
    }

    writer.println("-- Start backup: " + FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(new Date()) + ".");
    writer.println("");

    writer.println("-- Printing auxiliary table data.");
    // Try to determine each table's row count, add it as an SQL comment for informational purposes
    // as well as for estimating restore progress:
    Map<String, Long> rows = MysqlUtils.countRows(connection, tables);
    // Also find average row length, to be even slightly more accurate:
    Map<String, Long> rowLength = MysqlUtils.getAvgRowLengths(connection, tables);
    // Write the aux data
    writer.println("-- #!begin_table_aux_data");
    // restore() scans the header for these marker lines. It must appear within the first 10 lines,
    // so keep these lines near the top of the script.
    writer.println("-- #!supports_partial_restore");
    // Tells restore() to drop all database objects first, but only when no table filter is given.
    writer.println("-- #!empty_database_unless_partial");
    for (String table : tables) {
      // Format is parsed by restore(): "-- #!table,<name>,key=value,...". A table name containing
      // a comma would split into extra fields.
      writer.println("-- #!table," + table + ",estimated_row_count=" + rows.get(table) + ",avg_row_length=" + rowLength.get(table));
    }
    writer.println("-- #!end_table_aux_data");
    writer.println("");

    // The versioned comments only run on servers at or above the given version. Each old value is
    // saved in an @S_OLD_ variable so the trailer of the script can put it back.
    writer.println("/*!40101 SET @S_OLD_CHARACTER_SET_CLIENT=@@CHARACTER_SET_CLIENT */;");
    writer.println("/*!40101 SET @S_OLD_CHARACTER_SET_RESULTS=@@CHARACTER_SET_RESULTS */;");
    writer.println("/*!40101 SET @S_OLD_COLLATION_CONNECTION=@@COLLATION_CONNECTION */;");
    writer.println("/*!40101 SET NAMES utf8 */;");
    writer.println("/*!40103 SET @S_OLD_TIME_ZONE=@@TIME_ZONE */;");
    // The data is written in the connection's time zone. The restore session is switched to the
    // same offset so TIMESTAMP values load unchanged.
    writer.println("/*!40103 SET TIME_ZONE='" + MysqlUtils.formatTimezoneOffset(timeZone) + "' */;");
    // Unique and foreign key checks are turned off so tables can be loaded in any order without
    // constraint failures.
    writer.println("/*!40014 SET @S_OLD_UNIQUE_CHECKS=@@UNIQUE_CHECKS, UNIQUE_CHECKS=0 */;");
    writer.println("/*!40014 SET @S_OLD_FOREIGN_KEY_CHECKS=@@FOREIGN_KEY_CHECKS, FOREIGN_KEY_CHECKS=0 */;");
    // NO_AUTO_VALUE_ON_ZERO keeps a literal 0 in an AUTO_INCREMENT column as 0 instead of
    // generating a new id.
    writer.println("/*!40101 SET @S_OLD_SQL_MODE=@@SQL_MODE, SQL_MODE='NO_AUTO_VALUE_ON_ZERO' */;");
    writer.println("/*!40111 SET @S_OLD_SQL_NOTES=@@SQL_NOTES, SQL_NOTES=0 */;");
    writer.println("");

    // Estimated total progress: sum of average row length * row count over all tables
    final long[] totalEstimatedScore = new long[]{0};
    for (Map.Entry<String, Long> entry : rowLength.entrySet()) {
      // The progress score is measured in estimated bytes. For example, 1,000 rows at an average
      // of 200 bytes add 200,000.
      totalEstimatedScore[0] += entry.getValue() * rows.get(entry.getKey());
    }
    final long[] currentEstimatedScore = new long[]{0};
    final long[] currentTableScoreBase = new long[]{0};

    if (listener != null) {
      listener.onProgress(ProgressListener.Stage.RETRIEVING_TABLE_STRUCTURE, "", 1, 1, 0, 1);
    }
    Map<String, String> myCreateTableStatements = MysqlUtils.getCreateTableStatements(connection, tables);

    if (useMysqlDump) {
      writer.println("");
      writer.println("-- Dumping table data.");
      // mysqldump writes to the same stream. Any header text still buffered in the writer would
      // otherwise end up after the dump.
      writer.flush(); // make sure we flush before writing directly to the stream that the process will be writing to.
      final long[] currentTableAvgRowLen = new long[]{0};
      final long[] currentTableLastCommitRowCount = new long[]{0};
      AppSetup.dumpDatabase(context, stream, connection.unwrap(ConnectionImpl.class).getHost(), connection.getCatalog(), connection.unwrap(ConnectionImpl.class).getUser(), (String) connection.unwrap(ConnectionImpl.class).getProperties().get("password"), tables, Arrays.asList("--skip-comments", // Leave the comments out of the dumps.
              "--no-create-db",
              "--skip-triggers",
              "--skip-routines",
              "--hex-blob"
      ), new AppSetup.DumpCallback() {
        @Override
        public void onTableStart(String tableName) {
          currentTableAvgRowLen[0] = rowLength.get(tableName);
          currentTableLastCommitRowCount[0] = rows.get(tableName);
          // This is the score at which the current table begins. onRowsDumped adds this table's
          // rows on top of it.
          currentTableScoreBase[0] = currentEstimatedScore[0];
          if (listener != null) {
            listener.onProgress(ProgressListener.Stage.COPYING_TABLE_DATA, tableName, 0, 1, currentTableScoreBase[0], totalEstimatedScore[0]);
          }
        }

        @Override
        public void onTableEnd(String tableName) {
          // The table's share is added once, using the row count that may have been raised by
          // onRowsDumped.
          currentEstimatedScore[0] += currentTableAvgRowLen[0] * currentTableLastCommitRowCount[0];
        }

        @Override
        public void onRowsDumped(String tableName, long rowCount) {
          // We only have a total row count, so if this number is bigger than previously reported row count,
          // we update both the current row count and the expected total:
          if (currentTableLastCommitRowCount[0] < rowCount) {
            // Row estimates can be too low. For example, with an estimate of 100, a report of 150
            // rows at 40 bytes adds 50*40=2,000 to the total, so progress never exceeds its
            // maximum.
            totalEstimatedScore[0] += currentTableAvgRowLen[0] * (rowCount - currentTableLastCommitRowCount[0]); // add difference
            // This sets the last known count to rowCount.
            currentTableLastCommitRowCount[0] += rowCount - currentTableLastCommitRowCount[0];
          }
          currentTableScoreBase[0] = currentEstimatedScore[0] + currentTableAvgRowLen[0] * rowCount;
          if (listener != null) {
            listener.onProgress(ProgressListener.Stage.COPYING_TABLE_DATA, tableName, rowCount, currentTableLastCommitRowCount[0], currentTableScoreBase[0], totalEstimatedScore[0]);
          }
        }
      });
    } else {
      for (String table : tables) {
        if (listener != null) {
          listener.onProgress(ProgressListener.Stage.COPYING_TABLE_DATA, table, 0, 1, 0, 1);
        }

        writer.println("-- #!begin_table," + table);

        writer.println("-- Deleting table: " + table);
        writer.println("DROP TABLE IF EXISTS " + SqlEscaper.quoteIdentifier(table) + ";");
        writer.println("");

        writer.println("-- Creating table: " + table);
        // The " USING BTREE," clause is removed only where it appears at the very end of the
        // statement text.
        writer.println(myCreateTableStatements.get(table).replaceAll(" USING BTREE,$", ",") + ";");
        writer.println("");

        writer.println("-- Dumping data for table: " + table);
        // dumpTableData writes through its own writer. Pending text here must reach the stream
        // first so the statements stay in order.
        writer.flush(); // the table data is written directly to the stream
        dumpTableData(connection, table, stream);

        writer.println("-- #!end_table," + table);
      }

    }

    if (listener != null) {
      listener.onProgress(ProgressListener.Stage.FINISHING, "", 1, 2, 1, 1);
    }

    // The trailer restores the session settings saved in the header.
    writer.println("");
    writer.println("-- Restoring state.");
    writer.println("SET NAMES utf8;");
    writer.println("/*!40103 SET TIME_ZONE=@S_OLD_TIME_ZONE */;");
    writer.println("/*!40101 SET SQL_MODE=@S_OLD_SQL_MODE */;");
    writer.println("/*!40014 SET FOREIGN_KEY_CHECKS=@S_OLD_FOREIGN_KEY_CHECKS */;");
    writer.println("/*!40014 SET UNIQUE_CHECKS=@S_OLD_UNIQUE_CHECKS */;");
    writer.println("/*!40101 SET CHARACTER_SET_CLIENT=@S_OLD_CHARACTER_SET_CLIENT */;");
    writer.println("/*!40101 SET CHARACTER_SET_RESULTS=@S_OLD_CHARACTER_SET_RESULTS */;");
    writer.println("/*!40101 SET COLLATION_CONNECTION=@S_OLD_COLLATION_CONNECTION */;");
    writer.println("/*!40111 SET SQL_NOTES=@S_OLD_SQL_NOTES */;");
    writer.println("");

    long backupDuration = System.nanoTime()-backupStarted;
    writer.println("-- Backup complete in " + (backupDuration/1000000) + "ms.");
    writer.flush();
    // PrintWriter keeps write errors to itself; a failed write must not pass as a complete backup.
    if (writer.checkError()) {
      throw new IOException("Error writing backup");
    }
    if (listener != null) {
      listener.onProgress(ProgressListener.Stage.FINISHED, "", 2, 2, 1, 1);
    }
  }

  public static void dumpTableData(final Connection connection, final String tableName, OutputStream stream) throws IOException, SQLException {
    // Values are encoded as UTF-8, matching the "SET NAMES utf8" in the header. The writer is
    // flushed but not closed, so the caller's stream stays open.
    PrintWriter writer = new PrintWriter(new OutputStreamWriter(stream, "UTF-8"));
    final StringBuilder insertCommand = new StringBuilder(INSERT_BATCH_MAX_CHARS_PER_STATEMENT);
    final StringBuilder buf = new StringBuilder(65535);
    final StringBuilder cols = new StringBuilder();
    // The column count is kept across batches, because the column list is built only on the first
    // non-empty batch.
    final int[] numColumnsRef = {-1};
    try {
      // Read the table in batches of rows, writing multi-row INSERT statements:
      MysqlUtils.readTableInBatches(connection, tableName, null, null, "", "1=1", DEFAULT_READ_BATCH_SIZE, new MysqlUtils.RowBatchHandler() {
        @Override
        public int processBatch(ResultSet rs) throws SQLException {
          // isBeforeFirst() is false for a result with no rows. An empty batch writes nothing and
          // reports 0 rows.
          if (!rs.isBeforeFirst()) {
            // No rows for this batch, don't bother generating INSERT statements:
            return 0;
          }
          int numCols;
          // Column labels are taken from the first batch only and reused for every INSERT in this
          // table.
          if (cols.length() == 0) {
            ResultSetMetaData rsmd = rs.getMetaData();
            numColumnsRef[0] = rsmd.getColumnCount();
            for (int i = 1; i <= numColumnsRef[0]; i++) {
              if (i > 1) {
                cols.append(",");
              }
              cols.append(SqlEscaper.quoteIdentifier(rsmd.getColumnLabel(i)));
            }
          }
          numCols = numColumnsRef[0];
          int numInsertBatchRows = 0;
          final String insertPrefix = "INSERT INTO " + SqlEscaper.quoteIdentifier(tableName) + " (" + cols.toString() + ") VALUES\n";
          insertCommand.setLength(0);
          insertCommand.append(insertPrefix);
          buf.setLength(0);
          while (rs.next()) {
            numInsertBatchRows++;
            buf.setLength(0);
            buf.append("(");
            for (int i = 1; i <= numCols; i++) {
              if (i > 1) {
                buf.append(",");
              }
              // A SQL NULL comes back here as a null String, and appendQuotedString receives it as is.
              String str = rs.getString(i);
              SqlEscaper.appendQuotedString(buf, str);
            }
            buf.append(")");
            // The 10 characters leave room for the ",\n" separator, the closing ";" and the line
            // end. For example, with a prefix of 60 chars, a command of 4,194,200 chars plus a
            // 100-char row reaches the limit, so the command is written and the row starts a new
            // one. A single row longer than the limit still goes out alone in its own statement.
            if (insertCommand.length() + buf.length() + 10 < INSERT_BATCH_MAX_CHARS_PER_STATEMENT) {
              // The first row after the prefix takes no leading comma.
              if (insertCommand.length() > insertPrefix.length()) {
                insertCommand.append(",\n");
              }
              insertCommand.append(buf);
            } else {
              // If the command holds only the prefix, nothing is written, because the oversized
              // row starts a fresh command instead.
              if (insertCommand.length() > insertPrefix.length()) {
                insertCommand.append(";");
                writer.println(insertCommand.toString());
              }
              insertCommand.setLength(0);
              insertCommand.append(insertPrefix);
              insertCommand.append(buf);
            }
          }
          if (insertCommand.length() > insertPrefix.length()) { // command not empty
            insertCommand.append(";");
            writer.println(insertCommand.toString());
          }
          return numInsertBatchRows;
        }
      });
    } catch (RuntimeException e) {
      // The batch reader can only throw unchecked exceptions. An IOException wrapped inside one is
      // rethrown as the IOException it is.
      if (e.getCause() instanceof IOException) {
        throw ((IOException)e.getCause());
      } else {
        throw e;
      }
    }
    // Without this flush, the last INSERTs could stay in the writer's buffer.
    writer.flush();
    if (writer.checkError()) {
      throw new IOException("Error writing table data: " + tableName);
    }
  }

  /**
   * Restores a backup from an SQL script stream. The stream is buffered and marked so the table list
   * in the header (within the first 10 lines) can be read before the script is piped to the mysql client.
   * The actualSize (which can be slightly inaccurate) is used for the progress estimate.
   *
   * @param context Android context, passed on when starting the mysql client process
   * @param connection Connection to restore the database for
   * @param actualSize Total number of bytes expected from the source stream
   * @param stream Source stream to read
   * @param tableFilter Set of Table names to restore. Use empty set to restore all tables.
   */
  public static void restore(final Context context, final Connection connection, final long actualSize, InputStream stream, final Set<String> tableFilter, final ProgressListener listener) throws IOException, SQLException {
    long restoreStarted = System.nanoTime();
    if (listener != null) {
      listener.onProgress(ProgressListener.Stage.STARTING, "", 0, 1, 0, 1);
    }

    // CountingInputStream reports the bytes consumed. That count is the progress measure when the
    // header lists no tables.
    final InputStream input = new CountingInputStream(new BufferedInputStream(stream));
    // Mark so the stream can be rewound after reading the header:
    input.mark(4*1024*1024 /* scanningReadLimit */);
    final List<String> tableStatementTables = new ArrayList<String>();
    final Map<String, Long> tableStatementCount = new HashMap<String, Long>();
    final Map<String, Long> tableStatementAvgRowLen = new HashMap<String, Long>();
    if (listener != null) {
      listener.onProgress(ProgressListener.Stage.RETRIEVING_TABLE_LIST, "", 0, 1, 0, 1);
    }
    // Read the aux table data from the first 10 lines
    {
      boolean emptyDatabaseUnlessPartial = false;
      BufferedReader reader = new BufferedReader(new InputStreamReader(input));
      // Only the first 10 lines are searched for the aux data marker. The block itself may extend
      // past them, since the inner loop reads until the end marker.
      for (int i = 0; i < 10; i++) {
        String line = reader.readLine();
        if (line == null) {
          break;
        }
        if (line.equals("-- #!begin_table_aux_data")) {
          while (true) {
            line = reader.readLine();
            if (line == null) {
              throw new IllegalStateException("Corrupt backup");
            }
            if (line.equals("-- #!end_table_aux_data")) {
              break;
            }
            if (line.equals("-- #!empty_database_unless_partial")) {
              emptyDatabaseUnlessPartial = true;
            }
            if (line.startsWith("-- #!table,")) {
              // Example: "-- #!table,users,estimated_row_count=12,avg_row_length=80" gives the
              // name "users", a count of 12 and a length of 80. Unknown keys are ignored.
              String[] parts = line.split(",");
              int numParts = parts.length;
              if (numParts < 2) {
                throw new IllegalStateException("Corrupt backup");
              }
              if (!parts[0].equals("-- #!table")) {
                throw new IllegalStateException("Corrupt backup");
              }
              String tableName = parts[1];
              tableStatementTables.add(tableName);
              for (int j = 2; j < numParts; j++) {
                String[] subParts = parts[j].split("=", 2);
                if (subParts[0].equals("estimated_row_count")) {
                  tableStatementCount.put(tableName, Long.parseLong(subParts[1]));
                } else if (subParts[0].equals("avg_row_length")) {
                  tableStatementAvgRowLen.put(tableName, Long.parseLong(subParts[1]));
                }
              }
            }
          }
        }
      }
      // An empty filter means every table listed in the header is restored.
      if (tableFilter.isEmpty()) {
        if (listener != null) {
          listener.onTableList(tableStatementTables);
        }
      } else {
        List<String> newTableStatementTables = new ArrayList<String>();
        for (String table : tableStatementTables) {
          if (tableFilter.contains(table)) {
            newTableStatementTables.add(table);
          }
        }
        tableStatementTables.clear();
        tableStatementTables.addAll(newTableStatementTables);
        if (listener != null) {
          listener.onTableList(tableStatementTables);
        }
      }
      // The stream is rewound so the whole script, header included, is sent to the mysql client.
      input.reset();
      reader = new BufferedReader(new InputStreamReader(input));
      // The database is emptied only for a full restore of a script that asks for it. A partial
      // restore leaves the other tables untouched.
      if (tableFilter.isEmpty() && emptyDatabaseUnlessPartial) {
        // Empty the database:
        if (listener != null) {
          listener.onProgress(ProgressListener.Stage.EMPTYING_DATABASE, "", 0, 1, 0, 1);
        }
        MysqlUtils.dropAllObjects(connection);
      }
    }
    if (listener != null) {
      listener.onProgress(ProgressListener.Stage.CREATING_TABLE_STRUCTURE, "", 0, 1, 0, 1);
    }

    Process p = AppSetup.startMysql(context, connection.unwrap(ConnectionImpl.class).getHost(),
            connection.getCatalog(),
            connection.unwrap(ConnectionImpl.class).getUser(),
            (String) connection.unwrap(ConnectionImpl.class).getProperties().get("password"), Arrays.asList("--one-database"));
    // --one-database is passed so the client applies only statements for the connection's default
    // database.
    OutputStream pInput = new BufferedOutputStream(p.getOutputStream());

    // Background thread that reports progress by polling the table row counts while the process runs,
    // and collects the process output:
    final AtomicBoolean stopMonitor = new AtomicBoolean(false);
    final String[] errorStream = new String[]{""};
    Thread monitorThread = null;
    // The header may list no tables, for example after filtering. In that case there is no monitor
    // thread, and the process output is never collected into errorStream.
    if (tableStatementTables.size() > 0) {
      monitorThread = new Thread(new Runnable() {
        @Override
        public void run() {
          errorStream[0] = monitorProcess(context, connection, p, tableStatementTables, tableStatementAvgRowLen, tableStatementCount, (CountingInputStream) input, actualSize, stopMonitor, listener);
        }
      });
      monitorThread.start();
    }

    Throwable pipeThrowable = null;
    try {
      if (tableFilter.isEmpty()) {
        // Pipe the entirety of rest of the data to the process:
        IOUtils.copy(input, pInput);
      } else {
        // Only pipe the statements belonging to the tables in the filter...
        byte[] buf = new byte[1024];
        // Set by DROP TABLE / CREATE TABLE of a table outside the filter, cleared at the following UNLOCK TABLES
        boolean skipOver = false;
        while (true) {
          long bytesRead;
          // Each pass marks the stream so the read can be cut back to the first line break. This
          // way, exactly one line, or at most 1024 bytes of a longer line, is handled per pass.
          input.mark(1024);
          bytesRead = input.read(buf);
          if (bytesRead < 0) {
            break;
          }
          // The extra read() distinguishes a short read from the end of the stream. Its byte,
          // along with the rest, is given back by reset(), and the read is retried. Only a short
          // read at the true end is processed.
          if (bytesRead < 512 && input.read() != -1) {
            // Short read before the end of the stream: go back to the mark and read again
            input.reset();
            continue;
          }
          int i = 0;
          while (i < bytesRead) {
            if (buf[i] != '\n') {
              i++;
              continue;
            }
            // We've detected a line break. Reset input to the mark so we only
            // consume the data up to and including the line break:
            input.reset();
            bytesRead = input.skip(i+1);
            break;
          }

          // The statement prefixes are only recognized at the start of a line. A line longer than
          // 1024 bytes continues in later chunks, which inherit the current skipOver state.
          if (bytesRead > 10 && buf[0] == 'D' && buf[1] == 'R' && buf[2] == 'O' && buf[3] == 'P' && buf[4] == ' ' && buf[5] == 'T' && buf[6] == 'A' && buf[7] == 'B' && buf[8] == 'L' && buf[9] == 'E') {
            // Check if dropping this table is allowed:
            String command = new String(buf, 0, (int)bytesRead, "UTF-8");
            int firstTickIndex = command.indexOf("`");
            int lastTickIndex = command.lastIndexOf("`");
            if (firstTickIndex > -1 && lastTickIndex > -1 && firstTickIndex < lastTickIndex) {
              // The name is taken between the first and last backtick on the line. This assumes
              // the table identifier is the only backtick-quoted text there.
              String tableName = command.substring(firstTickIndex + 1, lastTickIndex);
              tableName = tableName.replaceAll("``", "`"); // unescape doubled backticks
              // DROP TABLE and CREATE TABLE each decide, for every following line, whether it is
              // forwarded to the mysql client.
              skipOver = !tableFilter.contains(tableName);
            }
          }
          if (bytesRead > 12 && buf[0] == 'C' && buf[1] == 'R' && buf[2] == 'E' && buf[3] == 'A' && buf[4] == 'T' && buf[5] == 'E' && buf[6] == ' ' && buf[7] == 'T' && buf[8] == 'A' && buf[9] == 'B' && buf[10] == 'L' && buf[11] == 'E') {
            // Check if creating this table is allowed:
            String command = new String(buf, 0, (int)bytesRead, "UTF-8");
            int firstTickIndex = command.indexOf("`");
            int lastTickIndex = command.lastIndexOf("`");
            if (firstTickIndex > -1 && lastTickIndex > -1 && firstTickIndex < lastTickIndex) {
              String tableName = command.substring(firstTickIndex + 1, lastTickIndex);
              tableName = tableName.replaceAll("``", "`"); // unescape doubled backticks
              skipOver = !tableFilter.contains(tableName);
            }
          }
          if (bytesRead > 13 && buf[0] == 'U' && buf[1] == 'N' && buf[2] == 'L' && buf[3] == 'O' && buf[4] == 'C' && buf[5] == 'K' && buf[6] == ' ' && buf[7] == 'T' && buf[8] == 'A' && buf[9] == 'B' && buf[10] == 'L' && buf[11] == 'E' && buf[12] == 'S') {
            // UNLOCK TABLES ends the statements of a skipped table
            if (skipOver) {
              skipOver = false;
              continue;
            }
          }
          if (!skipOver) {
            pInput.write(buf, 0, (int) bytesRead);
          }
        }
      }
    } catch (IOException ioex) {
      // A pipe failure is stored rather than thrown. This way the monitor is stopped and the exit
      // code is read first, and the error message can include the client's output.
      pipeThrowable = ioex;
    } finally {
      // Closing the client's stdin signals end of script, which lets the mysql process finish.
      IOUtils.closeQuietly(pInput);
    }
    if (monitorThread != null) {
      // The monitor is only stopped after all input is sent. Its stream pumps then drain the
      // client's output until the process closes it.
      stopMonitor.set(true);
      try {
        monitorThread.join();
      } catch (InterruptedException ex) {
        throw new RuntimeException(ex);
      }
    }
    if (listener != null) {
      listener.onProgress(ProgressListener.Stage.FINISHING, "", 1, 2, 1, 1);
    }

    int exitValue;
    try {
      exitValue = p.waitFor();
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    // A non-zero exit code takes precedence over a pipe error in the reported failure.
    if (exitValue != 0) {
      throw new RuntimeException("exitCode (" + exitValue + "): " + errorStream[0]);
    }
    if (pipeThrowable != null) {
      throw new RuntimeException("pipeError: " + pipeThrowable.toString() + " - " + errorStream[0]);
    }
    Log.d("DBUTILS", "Restore finished in " + ((System.nanoTime() - restoreStarted)/1000000) + "ms");
    if (listener != null) {
      listener.onProgress(ProgressListener.Stage.FINISHED, "", 2, 2, 1, 1);
    }
  }

  /**
   * Polls the table row counts while the process restores the data, reports progress to the listener,
   * and returns the collected error and standard output of the process once stopped.
   */
  private static String monitorProcess(Context context, Connection connection, Process p, final List<String> tableNames, Map<String, Long> avgRowSizes, final Map<String, Long> estimatedRowCounts, CountingInputStream countingInputStream, long expectedBytesTotal, AtomicBoolean stopper, final ProgressListener listener) {
    Map<String, Long> startingDatabaseTableRows;
    Map<String, Long> databaseTableRows;

    // Restore progress counts rows, with weight 1 each, not bytes as in backup. A table listed in
    // the header without estimated_row_count has no entry here.
    long totalEstimatedScore = 0;
    {
      Iterator<String> iterator = tableNames.iterator();
      while (iterator.hasNext()) {
        totalEstimatedScore += 1 * estimatedRowCounts.get(iterator.next());
      }
    }

    startingDatabaseTableRows = null;
    int currentTableIndex = -1;
    String currentTable = "";
    long currentTableRowCount = 0;
    long rowWeight = 0;
    long currentTableRowsDone = 0;
    long currentScoreBase = 0;

    ByteArrayOutputStream err = new ByteArrayOutputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      while (true) {
        if (stopper.get()) {
          break;
        }
        // Polling every 100 ms also drains the client's stdout and stderr. If they were left
        // unread, a full pipe could block the client.
        sleepQuietly(100);
        if (p.getErrorStream().available() > 0) {
          byte[] byteBuf = new byte[p.getErrorStream().available()];
          err.write(byteBuf, 0, p.getErrorStream().read(byteBuf));
        }
        if (p.getInputStream().available() > 0) {
          byte[] byteBuf = new byte[p.getInputStream().available()];
          out.write(byteBuf, 0, p.getInputStream().read(byteBuf));
        }
        if (tableNames.size() > 0) {
          try {
            // A failed count, for example while a table is being dropped or recreated, just skips
            // this poll.
            databaseTableRows = MysqlUtils.getRowCounts(connection, tableNames, true);
            // The first successful snapshot is the baseline. A table counts as started once its
            // rows exceed that baseline.
            if (startingDatabaseTableRows == null) {
              startingDatabaseTableRows = databaseTableRows;
            }
          } catch (SQLException | IllegalArgumentException ignored) {
            continue;
          }
          // Tables are assumed to be restored in header order. When a later table grows, every
          // table before it counts as finished.
          for (int i = currentTableIndex+1; i < tableNames.size(); i++) {
            if (MapUtils.getOrDefault(databaseTableRows, tableNames.get(i), 0L) > MapUtils.getOrDefault(startingDatabaseTableRows, tableNames.get(i), 0L)) {
              // This table has started being populated, move on to it:
              int startTable = currentTableIndex+1;
              for (int j = startTable; j <= i; j++) {
                // tables between the last scanned table and the current one count as done:
                currentScoreBase += currentTableRowCount * rowWeight;
                currentTable = tableNames.get(j);
                currentTableIndex = j;
                rowWeight = 1;
                currentTableRowCount = estimatedRowCounts.get(currentTable);
                if (j < i) {
                  currentTableRowsDone = currentTableRowCount;
                } else {
                  currentTableRowsDone = 0;
                }
              }
            }
          }
          if (currentTableIndex >= 0) {
            long latestRowCount = MapUtils.getOrDefault(databaseTableRows, tableNames.get(currentTableIndex), 0L);
            if (latestRowCount > MapUtils.getOrDefault(startingDatabaseTableRows, tableNames.get(currentTableIndex), 0L)) {
              currentTableRowsDone = MapUtils.getOrDefault(databaseTableRows, tableNames.get(currentTableIndex), 0L);
              // Example: an estimate of 500 with 620 rows now present raises both the table's
              // count and the total by 120.
              if (currentTableRowsDone > currentTableRowCount) {
                // Estimated rows was smaller than row count, push up the estimate and the total:
                long extraRows = currentTableRowsDone - currentTableRowCount;
                currentTableRowCount += extraRows;
                totalEstimatedScore += extraRows * rowWeight;
              }
            }
            if (listener != null) {
              listener.onProgress(ProgressListener.Stage.COPYING_TABLE_DATA, currentTable, currentTableRowsDone, currentTableRowCount, currentScoreBase + currentTableRowsDone * rowWeight, totalEstimatedScore);
            }
          }
        } else {
          // Just pass along the current progress as a decent estimate:
          if (listener != null) {
            listener.onProgress(ProgressListener.Stage.COPYING_TABLE_DATA, "", 0, 1, countingInputStream.getBytesRead(), expectedBytesTotal);
          }
        }
      }
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }

    try {
      // At this point the stream pumps read until the process closes its output. The joins
      // therefore wait for the client to close both streams.
      Thread errorThread = new StreamPumpThread(p.getErrorStream(), (data, len, endOfStream, error) -> {
        try {
          Log.d("MYSQL-CLIENT-ERR", new String(data, 0, len, "UTF-8"));
        } catch (Exception ignored) {
        }
        if (len > 0) {
          err.write(data, 0, len);
        }
      });
      errorThread.start();
      Thread outputThread = new StreamPumpThread(p.getInputStream(), (data, len, endOfStream, error) -> {
        try {
          Log.d("MYSQL-CLIENT-OUT", new String(data, 0, len, "UTF-8"));
        } catch (Exception ignored) {
        }
        if (len > 0) {
          out.write(data, 0, len);
        }
      });
      outputThread.start();
      errorThread.join();
      outputThread.join();
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }

    try {
      // Error output comes first in the returned text, followed by standard output.
      return new String(err.toByteArray(), "UTF-8") + new String(out.toByteArray(), "UTF-8");
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Restores all tables of a backup from an SQL script stream, see
   * {@link #restore(Context, Connection, long, InputStream, Set, ProgressListener)}.
   *
   * @param context Android context, passed on when starting the mysql client process
   * @param connection Connection to restore the database for
   * @param actualSize Total number of bytes expected from the source stream
   * @param stream Source stream to read
   */
  public static void restoreAll(Context context, Connection connection, long actualSize, InputStream stream, ProgressListener listener) throws IOException, SQLException {
    // An empty filter set means a full restore, which may empty the database first if the script
    // asks for it.
    restore(context, connection, actualSize, stream, new HashSet<String>(), listener);
  }

  /**
   * An interrupt is turned into a RuntimeException, which ends the monitor thread.
   */
  private static void sleepQuietly(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException ex) {
      throw new RuntimeException(ex);
    }
  }
}
