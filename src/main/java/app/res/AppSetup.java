/*
 * Installs a bundled MySQL client into the app's files directory and runs it as child processes.
 * installClient fills sofydbutils/mysql-client through AssetExtractor, marks run_pie, mysql and
 * mysqldump executable, and stamps a version file so later calls skip the copy. startMysql and
 * dumpDatabase both launch executables from that directory and add SSL flags for one host suffix.
 * startMysql returns the running Process to its caller. dumpDatabase blocks while a helper thread
 * streams stdout to the caller and the calling thread parses stderr into DumpCallback events.
 */
package app.res;

import android.content.Context;
import android.os.Build;
import app.ui.AppContext;
import app.ui.AssetExtractor;
import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppSetup {


    /**
     * Compares the stamped version with current and recopies only when the directory is missing,
     * the stamp is older, or forced is true. Any failure reading or parsing the stamp leaves
     * previous at 0, which forces a reinstall; a stamp of "12" against current 13 also reinstalls.
     */
    public static void installClient(Context context, boolean forced) {
        int previous = 0;
        try {
            File file = new File(context.getFilesDir(), "sofydbutils/mysql-client/version");
            String version = IOUtils.toString(new FileInputStream(file), "UTF-8");
            previous = Integer.parseInt(version);
        } catch (Exception e) {
        }
        // Raising this number makes every install whose stamp is lower recopy on its next call.
        int current = 13;
        try {
            File file = new File(context.getFilesDir(), "sofydbutils/mysql-client");
            if (!file.exists() || previous < current || forced) {
                AssetExtractor.copyAssets(file, "sofydbutils/mysql-client/" + AssetExtractor.getAbi(), true);

                File runpie = new File(file, "run_pie");
                runpie.setExecutable(true);

                File mysql = new File(file, "mysql");
                mysql.setExecutable(true);

                File mysqldump = new File(file, "mysqldump");
                mysqldump.setExecutable(true);

                // The stamp is written last, so if the copy throws it is not updated and the next
                // call retries the install.
                FileOutputStream fos = new FileOutputStream(new File(file, "version"));
                fos.write(Integer.toString(current).getBytes("UTF-8"));
                fos.close();

            }
        } catch (Exception e) {
            // Copy and write failures surface as unchecked exceptions to the caller.
            throw new RuntimeException(e);
        }

    }


    /**
     * Builds an argument array rather than a shell string, so server, user and password reach
     * mysql as single arguments without shell splitting. Extra options come before the database
     * name, which is the last argument. The Process is returned unwaited, and its streams and exit
     * are left to the caller.
     */
    public static Process startMysql(Context context, String server, String name, String user, String password, List<String> options) {
        List<String> command = new ArrayList<>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {  // Below API 16 the client is started through run_pie
            command.add(new File(context.getFilesDir(), "sofydbutils/mysql-client/run_pie").getAbsolutePath());
        }
        command.add(new File(context.getFilesDir(), "sofydbutils/mysql-client/mysql").getAbsolutePath());

        command.add("--host=" + server);
        command.add("--user=" + user);
        command.add("--password=" + password);
        // Strips any port and lowercases, so "DB1.DBHOST.EXAMPLE:3306" becomes
        // "db1.dbhost.example" and the suffix test ignores case.
        String hostname = server.split(":")[0].toLowerCase();


        // For hosted servers, verify SSL against the bundled CA
        if (hostname.endsWith(".dbhost.example")) {
            command.add("--ssl");
            command.add("--ssl-ca=" + new File(AppContext.getApp().getFilesDir(), "sofydbutils/bdnube-ca.pem").getAbsolutePath());
            command.add("--ssl-verify-server-cert");

        }

        // A null options list just adds nothing.
        if (options != null) command.addAll(options);
        command.add(name);

        try {
            return Runtime.getRuntime().exec(command.toArray(new String[command.size()]));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * For "-- 5000 of ~12000 rows dumped for table `users`", ROWS_PATTERN gives group 1 "5000",
     * group 2 "12000" and group 3 "`users`". TABLE_PATTERN's group 1 is passed on as captured,
     * with no unquoting.
     */
    private static final Pattern TABLE_PATTERN = Pattern.compile("-- Retrieving table structure for table (.*)\\.\\.\\.");
    private static final Pattern ROWS_PATTERN = Pattern.compile("-- (\\d+) of ~(\\d+) rows dumped for table (.*)");

    /**
     * Methods are called on the thread that runs dumpDatabase, in the order onTableStart, any
     * onRowsDumped, then onTableEnd.
     */
    public interface DumpCallback {
        void onTableStart(String table);

        void onTableEnd(String table);

        void onRowsDumped(String table, long rows);
    }

    /**
     * Writes the dump to out and returns once mysqldump exits with status 0. A stdout copy failure
     * or a nonzero exit becomes a RuntimeException. out is not closed here.
     */
    public static void dumpDatabase(Context context, final OutputStream out, String server, String name, String user, String password, List<String> tables, List<String> options, DumpCallback callback) {
        List<String> command = new ArrayList<>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {  // Below API 16 the client is started through run_pie
            command.add(new File(context.getFilesDir(), "sofydbutils/mysql-client/run_pie").getAbsolutePath());
        }
        command.add(new File(context.getFilesDir(), "sofydbutils/mysql-client/mysqldump").getAbsolutePath());
        command.add("--host=" + server);
        command.add("--user=" + user);
        command.add("--password=" + password);

        // For hosted servers, verify SSL against the bundled CA
        String hostname = server.split(":")[0].toLowerCase();
        if (hostname.endsWith(".dbhost.example")) {
            command.add("--ssl");
            command.add("--ssl-ca=" + new File(AppContext.getApp().getFilesDir(), "sofydbutils/bdnube-ca.pem").getAbsolutePath());
            command.add("--ssl-verify-server-cert");

        }

        // These two flags produce the stderr lines that TABLE_PATTERN and ROWS_PATTERN match;
        // without them no callbacks fire.
        command.add("--verbose");
        command.add("--show-progress-size=5000");
        command.add(name);
        // Options are placed after the database name, and the table list follows them.
        if (options != null) command.addAll(options);
        // A -- mark keeps table names starting with - from being read as options
        if (tables != null) {
            command.add("--");
            command.addAll(tables);
        }


        // A one-slot array lets the anonymous Runnable, which can only capture effectively final
        // locals, hand its exception back to this thread.
        final Exception[] ex = new Exception[1];
        ex[0] = null;
        try {
            final Process process = Runtime.getRuntime().exec(command.toArray(new String[command.size()]));
            final InputStream stdout = process.getInputStream();
            final InputStream stderr = process.getErrorStream();
            OutputStream stdin = process.getOutputStream();
            // Closing stdin at once gives mysqldump end of input instead of a pipe left open.
            stdin.close();

            // Copies the dump output on a separate thread; on failure the process is destroyed
            Thread outputWriter = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                IOUtils.copy(stdout, out);
                            } catch (IOException e) {
                                ex[0] = e;
                                IOUtils.closeQuietly(stdout);
                                IOUtils.closeQuietly(stderr);
                                // Destroying the child ends its stderr, so the reading loop below
                                // stops instead of waiting.
                                process.destroy();
                            }
                        }
                    }
            );
            // stdout is copied on its own thread while this thread drains stderr, so neither pipe
            // fills up and stalls the child.
            outputWriter.start();

            BufferedReader stderrReader = new BufferedReader(new InputStreamReader(stderr, "UTF-8"));
            StringBuilder errorBuffer = new StringBuilder();
            String lineErr = null;
            String lastTable = null;
            while ((lineErr = stderrReader.readLine()) != null) {
                Matcher tableMatcher = TABLE_PATTERN.matcher(lineErr);

                if (tableMatcher.matches()) {
                    String table = tableMatcher.group(1);
                    if (callback != null) {
                        // The previous table is closed before the next one starts, so each table
                        // gets exactly one onTableEnd.
                        if (lastTable != null) callback.onTableEnd(lastTable);
                        callback.onTableStart(table);
                        lastTable = table;
                    }
                } else {
                    Matcher rowsMatcher = ROWS_PATTERN.matcher(lineErr);
                    if (rowsMatcher.matches()) {
                        String rows = rowsMatcher.group(1);
                        String table = rowsMatcher.group(3);
                        // Unquote table: unquote outermost backticks and replace `` by `
                        String unquoted = table.replaceFirst("^`", "").replaceFirst("`$", "").replaceAll("``", "`");
                        if (callback != null) {
                            callback.onRowsDumped(unquoted, Long.parseLong(rows));
                            // Recording the progress line's table makes the final onTableEnd name
                            // it.
                            lastTable = unquoted;
                        }
                    }
                }

                // Lines are joined with no separator and kept for the failure message.
                errorBuffer.append(lineErr);
            }

            stderrReader.close();
            // lastTable is set only inside callback != null branches, so callback is non-null
            // here.
            if (lastTable != null)
                callback.onTableEnd(lastTable);

            // Joining first guarantees the copy is done and its write to ex[0] is visible before
            // it is checked.
            outputWriter.join();
            stdout.close();
            if (ex[0] != null) {
                throw new RuntimeException(ex[0]);
            }

            // A nonzero exit code is reported with all collected stderr text, progress lines
            // included.
            int result = process.waitFor();
            if (result != 0) {
                throw new RuntimeException("mysqldump failed (" + result + "): " + errorBuffer.toString());
            }
        } catch (IOException e) {
            // A failed copy closes stderr under the reader above: report the copy's error, not that.
            throw new RuntimeException(ex[0] != null ? ex[0] : e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

}
