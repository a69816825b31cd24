package mysql;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.bratatix.base.TpvandbaseApplication;
import com.bratatix.base.services.MainService;

import app.res.AppSetup;
import app.res.MysqlUtils;
import app.ui.AppContext;
import app.ui.AssetExtractor;
import app.ui.AssetReader;
import app.ui.SqlEscaper;
import common.StatusNotifier;
import app.ui.ZipHelper;

import streams.ProcessOutputCapturer;
import streams.StreamLineReader;

import tuples.TablePair;

import files.ArchiveFile;

import logging.AppLog;

import config.DataDirProvider;

import dbutil.DbUtils;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MysqlServerLauncher {

	private Context context;

	/**
	 * Supplies the data directory that is passed as --datadir and is replaced by restoreData and
	 * installData.
	 */
	private DataDirProvider dataPaths;

	public MysqlServerLauncher(Context context, DataDirProvider dataPaths) {
		this.context = context;
		this.dataPaths = dataPaths;
	}

	/**
	 * Sends SIGTERM (15) and polls /proc every 100 ms for up to 150 rounds, about 15 s. If the
	 * process is still alive, it sends SIGKILL and waits the same way. It throws if the pid still
	 * exists after that, so callers can rely on the process being gone when this returns normally.
	 */
	private void killProcess(int pid) {
		try {
			android.os.Process.sendSignal(pid, 15);
			for (int i = 0; i < 150; i++) {
				if (isPidRunning(pid)) {
					Thread.sleep(100);
				} else {
					break;
				}
			}
			if (isPidRunning(pid)) {
				android.os.Process.sendSignal(pid, android.os.Process.SIGNAL_KILL);
				for (int i = 0; i < 150; i++) {
					if (isPidRunning(pid)) {
						Thread.sleep(100);
					} else {
						break;
					}
				}
				if (isPidRunning(pid)) {
					throw new RuntimeException("Can't stop process: " + pid);
				}
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private void killRogueProcesses() {
		int uid = android.os.Process.myUid();
		int pid = android.os.Process.myPid();
		try {
			// The -n flag makes ls print numeric uids, so the owner column can be compared with
			// myUid() directly.
			Process process = new ProcessBuilder("ls", "-ln", "/proc").start();
			String[] lines = IOUtils.toString(process.getInputStream(), "UTF-8").split("\n");
			for (String line : lines) {
				// Lines that fail to parse are skipped by the inner catch. This includes the
				// "total" header and non-numeric /proc entries such as "self", whose last column
				// is not a number.
				if (line.trim().isEmpty()) {
					continue;
				}
				try {
					// Owner uid is the third column (after the link count), the /proc entry name (pid) the last one
					String[] chunks = line.split("\\s+");
					int auid = Integer.parseInt(chunks[2]);
					int apid = Integer.parseInt(chunks[chunks.length - 1]);
					// Every process owned by this app's uid is killed except the current one,
					// including any it did not start itself.
					if (auid == uid && apid != pid) {
						killProcess(apid);
					}
				} catch (Exception e) {
					// Ignore
				}
			}
		} catch (Exception e) {
			AppLog.logger.error("killRogueProcesses", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns true on the first connection that opens, closing it at once. The deadline is checked
	 * only before each attempt, so one slow attempt can run past timeout. There is no pause
	 * between failed attempts.
	 */
	public boolean waitForConnection(String host, String database, String user, String password, int timeout) {
		long endTime = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < endTime) {
			try {
				Connection cn = MysqlUtils.connectWithTimeouts(host, database, user, password, 5000, 5000);
				cn.close();
				return true;
			} catch (Exception e) {
				// Ignorar
			}
		}
		return false;
	}

	/**
	 * Handle of the normal server started by start(). It is cleared only by stop(), so a server
	 * that exits on its own leaves a stale handle, and isRunning() checks /proc for it.
	 */
	private Process serverProcess;
	private Runnable startCallback;
	private Runnable exitCallback;
	private OutputListener outputListener;
	/**
	 * While true, start() returns without launching, and the data-altering methods below accept
	 * being called. Otherwise those methods throw IllegalStateException.
	 */
	private boolean locked;

	private List<String> buildRecoveryArgs(final int innodbForceRecoveryLevel) {
		List<String> args = new ArrayList<String>();
		// Below Jelly Bean the binary is started through the run_pie helper placed in front of
		// mysqld.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			args.add(new File(getServerDir(), "run_pie").getAbsolutePath());
		}
		args.add(new File(getServerDir(), "mysqld").getAbsolutePath());
		args.add("--no-defaults");
		args.add("--lc-messages-dir=" + new File(getServerDir(), "share").getAbsolutePath());
		args.add("--tmpdir=" + getTmpDir().getAbsolutePath());
		args.add("--basedir=" + getServerDir().getAbsolutePath());
		args.add("--datadir=" + dataPaths.getPath());
		args.add("--socket=" + getSocketFile().getAbsolutePath());
		args.add("--bind-address=127.0.0.2");
		args.add("--port=3306");
		args.add("--pid-file=" + getPidFile().getAbsolutePath());
		args.add("--console");
		args.add("--skip-name-resolve");
		args.add("--skip-grant-tables");
		// Level 0 adds no recovery flag, which gives the plain server used by repairInnodbTables
		// to load default data.
		if (innodbForceRecoveryLevel > 0) {
			args.add("--innodb-force-recovery=" + innodbForceRecoveryLevel);
		}
		return args;
	}

	/**
	 * Command line for the normal server. It reads the ini file, so writeIniIfNeeded must run
	 * first, and it listens on all interfaces at port 3306.
	 */
	private List<String> buildServerArgs() {
		List<String> args = new ArrayList<String>();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			args.add(new File(getServerDir(), "run_pie").getAbsolutePath());
		}
		args.add(new File(getServerDir(), "mysqld").getAbsolutePath());
		args.add("--defaults-file=" + getIniFile().getAbsolutePath());
		// This is a plain substring test, so any occurrence of the key in the ini file, even
		// inside a comment, suppresses the default of 1.
		if (!readIniContents().contains("lower_case_table_names")) {
			args.add("--lower-case-table-names=1");
		}
		args.add("--lc-messages-dir=" + new File(getServerDir(), "share").getAbsolutePath());
		args.add("--tmpdir=" + getTmpDir().getAbsolutePath());
		args.add("--basedir=" + getServerDir().getAbsolutePath());
		args.add("--datadir=" + dataPaths.getPath());
		args.add("--socket=" + getSocketFile().getAbsolutePath());
		args.add("--bind-address=0.0.0.0");
		args.add("--port=3306");
		args.add("--pid-file=" + getPidFile().getAbsolutePath());
		args.add("--console");
		return args;
	}

	private File getServerDir() {
		return new File(context.getFilesDir(), "mysql-server");
	}

	private File getIniFile() {
		return new File(Environment.getExternalStorageDirectory(), "tpv/mysql.ini");
	}

	/**
	 * Reads the private "pid" field of the Process implementation through reflection. If that
	 * field does not exist, the method logs the error and throws RuntimeException.
	 */
	private int getPid(Process process) {
		try {
			Field field = process.getClass().getDeclaredField("pid");
			field.setAccessible(true);
			return (Integer) field.get(process);
		} catch (Exception e) {
			AppLog.logger.error("getPid", e);
			throw new RuntimeException(e);
		}
	}

	private File getPidFile() {
		return new File(context.getFilesDir(), "mysql.pid");
	}

	private File getSocketFile() {
		return new File(context.getFilesDir(), "mysql.sock");
	}

	private File getTmpDir() {
		return new File(context.getFilesDir(), "tmp");
	}

	/**
	 * A process counts as alive while its /proc/<pid> directory exists.
	 */
	private boolean isPidRunning(int pid) {
		return new File("/proc", Integer.toString(pid)).exists();
	}

	private static void notifyInstall(ProgressListener progressListener, File file) {
		if (progressListener != null) {
			progressListener.report("Instalando: " + file.getAbsolutePath());
		}
	}

	public interface ProgressListener {

		void report(String text);

	}

	/**
	 * Collects tables that repair could not save. kind holds the name of the repair method that
	 * added the entry.
	 */
	public static class RecoveryResult {

		public List<TableIssue> issues = new ArrayList<TableIssue>();

		public static class TableIssue {

			public String kind;
			public String schema;
			public String table;
			public String message;

		}

	}

	/**
	 * Receives each line of server output. stderr is true for lines read from the error stream.
	 */
	public interface OutputListener {

		void onLine(String line, boolean stderr);

	}

	public void setStartCallback(Runnable startCallback) {
		this.startCallback = startCallback;
	}

	public void setExitCallback(Runnable exitCallback) {
		this.exitCallback = exitCallback;
	}

	public void setOutputListener(OutputListener outputListener) {
		this.outputListener = outputListener;
	}

	public void setLocked(boolean value) {
		this.locked = value;
	}

	/**
	 * Runs on a dedicated thread started by start(). If the wait is interrupted, it still notifies
	 * MainService and the exit callback. It does not clear serverProcess.
	 */
	private void waitForExit(final Process process) {
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			AppLog.logger.error("start-waitFor", e);
		}
		MainService mainService = TpvandbaseApplication.getInstance().getMainService();
		if (mainService != null) {
			mainService.onEngineStopped();
		}
		if (exitCallback != null) {
			AppContext.runOnMainThread(exitCallback);
		}
	}

	/**
	 * A null line is dropped. The exception argument is not used here.
	 */
	private void onOutput(String line, boolean stderr, Exception exception) {
		if (line == null) {
			return;
		}
		AppLog.logger.debug((stderr ? "STDERR: " : "STDOUT: ") + line);
		if (outputListener != null) {
			outputListener.onLine(line, stderr);
		}
	}

	/**
	 * Rebuilds the ini file as the mysql.ini asset plus an innodb_buffer_pool_size line. Adding
	 * the marker line #!tpvandbase_overwrite_ini_at_start=0 to the existing file stops any
	 * rewrite.
	 */
	private void writeIniIfNeeded() {
		String oldContents = readIniContents();
		if (oldContents.contains("#!tpvandbase_overwrite_ini_at_start=0")) {
			return;
		}
		String contents = AssetReader.readAsset("mysql.ini") + "\n";
		contents += "innodb_buffer_pool_size = ";
		long mem = 0;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/meminfo")));
				for (;;) {
					String line = reader.readLine();
					if (line == null) {
						break;
					}
					// A /proc/meminfo line like "MemTotal:   2048000 kB" splits into three chunks,
					// and 2048000 / 1024 gives 2000 MB.
					String[] chunks = line.split(" +");
					if (chunks.length >= 3) {
						if (chunks[0].equalsIgnoreCase("MemTotal:")) {
							mem = Long.parseLong(chunks[1]) / 1024;
							break;
						}
					}
				}
				reader.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			mem = mi.totalMem / FileUtils.ONE_MB;
		}
		// The pool is a quarter of RAM in MB, capped at 350. For example, 1024 MB gives 256M and
		// 2000 MB gives 350M. If memory could not be read, it falls back to 128M.
		if (mem == 0) {
			contents += "128M\n";
		} else {
			mem /= 4;
			contents += (mem > 350 ? 350 : mem) + "M\n";
		}
		// The file is written only when the generated text differs, so a repeated start with
		// unchanged memory and asset leaves it alone.
		if (contents.equals(oldContents)) {
			return;
		}
		// The status notice appears only when an existing, non-empty file is replaced, not on
		// first creation.
		if (oldContents.length() > 0) {
			StatusNotifier.show("Sobreescribiendo mysql.ini...");
		}
		try {
			writeIniContents(contents);
		} catch (Exception e) {
			AppLog.logger.error("start-1", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * A missing or unreadable file yields "". Callers treat that as an absent file with no
	 * settings.
	 */
	private String readIniContents() {
		try {
			return FileUtils.readFileToString(getIniFile(), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private void writeIniContents(String contents) {
		try {
			// The parent directory is created first, since the ini file lives in its own folder
			// under external storage.
			getIniFile().getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(getIniFile());
			fos.write(contents.getBytes("UTF-8"));
			fos.close();
		} catch (Exception e) {
			AppLog.logger.error("setMysqlIniContents", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Synchronized with stop(), so a start and a stop never interleave. If the server is already
	 * running or the launcher is locked, it returns quietly without throwing.
	 */
	public synchronized void start() {
		AppLog.logger.debug("START MysqlServerLauncher.start()");
		if (isRunning()) {
			AppLog.logger.debug("END(ALREADYRUNNING) MysqlServerLauncher.start()");
			return;
		}
		if (isLocked()) {
			AppLog.logger.debug("END(LOCKED) MysqlServerLauncher.start()");
			return;
		}
		// Stray processes of the app's uid are killed before launching a new server.
		killRogueProcesses();
		// Must run before buildServerArgs, which reads the ini file to decide on
		// lower-case-table-names.
		writeIniIfNeeded();
		if (!getTmpDir().exists()) {
			getTmpDir().mkdirs();
			if (!getTmpDir().exists()) {
				String message = "Cannot create directory: " + getTmpDir();
				AppLog.logger.warn("start: " + message);
				throw new RuntimeException(message);
			}
		}
		List<String> args = buildServerArgs();
		try {
			serverProcess = Runtime.getRuntime().exec(args.toArray(new String[args.size()]));
		} catch (Exception e) {
			AppLog.logger.error("start-3", e);
			throw new RuntimeException(e);
		}
		// Both streams are drained on their own readers. The stderr reader forces the flag to true
		// so error output is always labelled as such.
		new StreamLineReader(serverProcess.getInputStream(), "UTF-8", (line, stderr, exception)-> onOutput(line, stderr, exception)).start();
		new StreamLineReader(serverProcess.getErrorStream(), "UTF-8", (line, stderr, exception)-> onOutput(line, true, exception)).start();
		// MainService and the start callback are notified as soon as the process is spawned,
		// before the server accepts connections. Use waitForConnection when readiness matters.
		MainService mainService = TpvandbaseApplication.getInstance().getMainService();
		if (mainService != null) {
			mainService.onEngineStarted();
		}
		if (startCallback != null) {
			AppContext.runOnMainThread(startCallback);
		}
		// The watcher keeps its own reference, so it still reports the exit after stop() sets
		// serverProcess to null.
		final Process process = serverProcess;
		new Thread(()->waitForExit(process)).start();
		AppLog.logger.debug("END MysqlServerLauncher.start()");
	}

	public synchronized void stop() {
		AppLog.logger.debug("START MysqlServerLauncher.stop()");
		// Logs the caller's stack trace, which records where each stop request came from.
		AppLog.logger.debug(Log.getStackTraceString(new Throwable()));
		if (serverProcess == null) {
			AppLog.logger.debug("END(ALREADYSTOPPED) MysqlServerLauncher.stop()");
			return;
		}
		// Stops the process with killProcess, which may throw if it survives SIGKILL. In that case
		// serverProcess is not cleared.
		int pid = getPid(serverProcess);
		if (isPidRunning(pid)) {
			killProcess(pid);
		}
		serverProcess = null;
		AppLog.logger.debug("END MysqlServerLauncher.stop()");
	}

	/**
	 * Replaces the whole data directory with the archive contents. The old directory is deleted
	 * before the archive is opened, so an unreadable archive leaves no data behind.
	 */
	public void restoreData(ArchiveFile source) throws IOException {
		if (!locked) {
			throw new IllegalStateException();
		}
		if (isRunning()) {
			throw new IllegalStateException();
		}
		FileUtils.deleteQuietly(new File(dataPaths.getPath()));
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(source.openInputStream()));
		try {
			ZipHelper.unzip(zis, new File(dataPaths.getPath()), true);
		} finally {
			zis.close();
		}
	}

	/**
	 * Zips the data directory from its root, using an empty entry prefix, into the target archive.
	 * The server must be stopped so the files are not changing.
	 */
	public void backupData(ArchiveFile target) throws IOException {
		if (!locked) {
			throw new IllegalStateException();
		}
		if (isRunning()) {
			throw new IllegalStateException();
		}
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(target.openOutputStream()));
		try {
			ZipHelper.addFile(zos, new File(dataPaths.getPath()), "");
		} finally {
			zos.close();
		}
	}

	/**
	 * Returns the text of the version marker written by installServer, or null if it is missing or
	 * unreadable.
	 */
	public String getVersion() {
		File file = new File(getServerDir(), "version");
		if (!file.exists()) {
			return null;
		}
		try {
			return IOUtils.toString(new FileInputStream(file), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public boolean isLocked() {
		return locked;
	}

	/**
	 * Skips the install when the marker already matches, unless force is set. Otherwise it wipes
	 * the server directory and extracts the archive for the device ABI.
	 */
	public void installServer(boolean force, AssetExtractor.FileCallback progressCallback) {
		try {
			if (!force) {
				if (isVersionCurrent()) {
					return;
				}
			}
			File dir = getServerDir();
			if (dir.exists()) {
				FileUtils.deleteQuietly(dir);
				if (dir.exists()) {
					throw new RuntimeException("Cannot delete dir: " + dir.getAbsolutePath());
				}
			}
			// The archive name is built from the ABI, so a device whose ABI has no matching server
			// archive fails here.
			AssetExtractor.unzipAssets(dir, String.format("server_%s.zip", AssetExtractor.getAbi()), true, progressCallback);
			new File(dir, "run_pie").setExecutable(true);
			new File(dir, "mysqld").setExecutable(true);
			// The marker is written last, after the old directory was deleted. A failed extraction
			// therefore leaves no marker, and isVersionCurrent returns false the next time.
			FileOutputStream fos = new FileOutputStream(new File(dir, "version"));
			fos.write("10.0.37_p4".getBytes("UTF-8"));
			fos.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Extracts data.zip only when forced or when the data directory does not exist yet. An
	 * existing directory is left untouched otherwise.
	 */
	public void installData(boolean force, AssetExtractor.FileCallback progressCallback) {
		try {
			File dir = new File(dataPaths.getPath());
			if (force || !dir.exists()) {
				if (dir.exists()) {
					FileUtils.deleteQuietly(dir);
					if (dir.exists()) {
						throw new RuntimeException("Cannot delete dir: " + dir.getAbsolutePath());
					}
				}
				AssetExtractor.unzipAssets(dir, "data.zip", true, progressCallback);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public boolean isVersionCurrent() {
		String version = getVersion();
		if (version == null) {
			return false;
		}
		if (version.equals("10.0.37_p4")) {
			return true;
		}
		return false;
	}

	/**
	 * Checks /proc rather than the Process object, so a server that has exited reports false even
	 * while serverProcess is still set.
	 */
	public boolean isRunning() {
		if (serverProcess == null) {
			return false;
		}
		return isPidRunning(getPid(serverProcess));
	}

	/**
	 * Throws IllegalStateException when there is no server handle or its pid is gone. Otherwise it
	 * delivers the signal as is.
	 */
	public void sendSignal(int signal) {
		if (serverProcess == null) {
			throw new IllegalStateException("Can't send signal: serverProcess != null");
		}
		int pid = getPid(serverProcess);
		if (!isPidRunning(pid)) {
			throw new IllegalStateException("Can't send signal: isPidRunning(pid) == false");
		}
		android.os.Process.sendSignal(pid, signal);
	}

	/**
	 * Saves what it can from the tpv schema under InnoDB force-recovery level 6, using a
	 * structure-only dump plus one dump per table written into recoveryCopy. It then reinstalls
	 * and empties the default data and reloads the saved structure and tables into a plain server.
	 * Tables whose dump failed come back with structure only and are listed in the result.
	 */
	public RecoveryResult repairInnodbTables(ArchiveFile recoveryCopy, ProgressListener progressListener) {
		RecoveryResult result = new RecoveryResult();
		Process process = null;
		Connection cn = null;
		Connection defaultCn = null;
		try {
			if (!locked) {
				throw new IllegalStateException();
			}
			if (isRunning()) {
				throw new IllegalStateException();
			}
			// Level 6 is the highest force-recovery level this code passes.
			List<String> recoveryArgs = buildRecoveryArgs(6);
			if (progressListener != null) {
				progressListener.report("Iniciando motor de base de datos en modo recuperación...");
			}
			process = Runtime.getRuntime().exec(recoveryArgs.toArray(new String[0]));
			// Capturing both streams keeps the child from blocking on full pipes and keeps its
			// output for error messages.
			ProcessOutputCapturer capturer = new ProcessOutputCapturer(process.getInputStream(), process.getErrorStream());
			capturer.start();
			if (progressListener != null) {
				progressListener.report("Esperando a motor de base de datos...");
			}
			if (!waitForConnection("127.0.0.2", "mysql", "root", "", 5000)) {
				// The output only ends with the process, so it is stopped before the join.
				process.destroy();
				capturer.join();
				capturer.close();
				String message = "Error iniciando el motor de base de datos en modo recuperación: No se puede conectar al motor despues de iniciarlo.\n\n" + capturer.getOutput().toString("UTF-8");
				throw new RuntimeException(message);
			}
			if (progressListener != null) {
				progressListener.report("Conectando a motor de base de datos...");
			}
			try {
				cn = MysqlUtils.connectWithTimeouts("127.0.0.2", "mysql", "root", "", 5000, 5000);
			} catch (Exception e) {
				throw new RuntimeException("Error conectando al servidor MySQL", e);
			}
			// The structure-only dump is written first, so tables whose data cannot be dumped can
			// still be recreated empty later.
			String[] schemas = new String[] { "tpv" };
			for (String schema : schemas) {
				if (progressListener != null) {
					progressListener.report("Realizando copia de estructura de tablas: " + schema);
				}
				String backupName = "schema_" + schema + ".zip";
				ArchiveFile file = new ArchiveFile(recoveryCopy, backupName);
				ZipOutputStream zos = null;
				try {
					zos = new ZipOutputStream(file.openOutputStream());
					zos.putNextEntry(new ZipEntry("mysql.sql"));
					AppSetup.dumpDatabase(AppContext.getApp(), zos, "127.0.0.2", schema, "root", "", null, Arrays.asList(new String[] { "--hex-blob", "--skip-triggers", "--skip-lock-tables", "--force", "--no-data" }), null);
					zos.closeEntry();
					zos.close();
					// On success it skips the cleanup below. On failure the partial archive is
					// deleted, so the restore step finds no file and skips this schema.
					continue;
				} catch (Exception e) {
					// Ignore
				}
				IOUtils.closeQuietly(zos);
				try {
					if (file.exists()) {
						file.delete();
					}
				} catch (Exception e) {
					// Ignore
				}
			}
			// Only tables listed here are dropped and reloaded with data during the restore phase.
			List<TablePair<String, String>> backedUpTables = new ArrayList<TablePair<String, String>>();
			ResultSet rs = cn.createStatement().executeQuery("SELECT `table_schema`, `table_name` FROM information_schema.tables WHERE `table_schema` = 'tpv' AND `table_type` = 'BASE TABLE'");
			while (rs.next()) {
				String schema = rs.getString("table_schema");
				String table = rs.getString("table_name");
				if (progressListener != null) {
					progressListener.report("Realizando copia de tabla: " + schema + "." + table);
				}
				String backupName = "datos_" + schema + "_" + table + ".zip";
				ArchiveFile file = new ArchiveFile(recoveryCopy, backupName);
				ZipOutputStream zos = null;
				Exception dumpException;
				try {
					zos = new ZipOutputStream(file.openOutputStream());
					zos.putNextEntry(new ZipEntry("mysql.sql"));
					AppSetup.dumpDatabase(AppContext.getApp(), zos, "127.0.0.2", schema, "root", "", Arrays.asList(new String[] { table }), Arrays.asList(new String[] { "--hex-blob", "--skip-triggers" }), null);
					zos.closeEntry();
					zos.close();
					// A table is recorded only after its dump and its archive closed without
					// error.
					backedUpTables.add(TablePair.of(schema, table));
					continue;
				} catch (Exception e) {
					dumpException = e;
				}
				IOUtils.closeQuietly(zos);
				try {
					if (file.exists()) {
						file.delete();
					}
				} catch (Exception e) {
					// Ignore
				}
				// A failed table is recorded with the exception text, and its partial archive has
				// already been removed.
				RecoveryResult.TableIssue ti = new RecoveryResult.TableIssue();
				ti.kind = "repairInnodbTables";
				ti.schema = schema;
				ti.table = table;
				ti.message = dumpException.toString();
				result.issues.add(ti);
				// Restart the recovery server after a failed table dump
				DbUtils.closeConnectionQuietly(cn);
				if (process != null) {
					if (progressListener != null) {
						progressListener.report("Apagando motor de base de datos por error...");
					}
					int pid = getPid(process);
					if (isPidRunning(pid)) {
						killProcess(pid);
					}
					process = null;
				}
				// The old capturer is joined only after its process was killed, since its streams
				// end only with that process.
				capturer.join();
				capturer.close();
				if (progressListener != null) {
					progressListener.report("Iniciando motor de base de datos en modo recuperación...");
				}
				process = Runtime.getRuntime().exec(recoveryArgs.toArray(new String[0]));
				capturer = new ProcessOutputCapturer(process.getInputStream(), process.getErrorStream());
				capturer.start();
				if (progressListener != null) {
					progressListener.report("Esperando a motor de base de datos...");
				}
				if (!waitForConnection("127.0.0.2", "mysql", "root", "", 5000)) {
					process.destroy();
					capturer.join();
					capturer.close();
					String message = "Error iniciando el motor de base de datos en modo recuperación: No se puede conectar al motor despues de iniciarlo.\n\n" + capturer.getOutput().toString("UTF-8");
					throw new RuntimeException(message);
				}
				if (progressListener != null) {
					progressListener.report("Conectando a motor de base de datos...");
				}
				try {
					cn = MysqlUtils.connectWithTimeouts("127.0.0.2", "mysql", "root", "", 5000, 5000);
				} catch (Exception e) {
					throw new RuntimeException("Error conectando al servidor MySQL", e);
				}
			}
			// After the dump loop, the recovery server is shut down before installData replaces
			// the data directory it is using.
			cn.close();
			if (process != null) {
				if (progressListener != null) {
					progressListener.report("Apagando motor de base de datos...");
				}
				int pid = getPid(process);
				if (isPidRunning(pid)) {
					killProcess(pid);
				}
				process = null;
			}
			if (progressListener != null) {
				progressListener.report("Instalando datos por defecto...");
			}
			// Force-reinstalls the bundled data, reporting each extracted file to the progress
			// listener.
			installData(true, file -> notifyInstall(progressListener, file));
			// A level of 0 starts the same private server without force recovery, on the freshly
			// installed data.
			List<String> defaultDataArgs = buildRecoveryArgs(0);
			if (progressListener != null) {
				progressListener.report("Iniciando motor de base de datos en modo recuperación...");
			}
			process = Runtime.getRuntime().exec(defaultDataArgs.toArray(new String[0]));
			ProcessOutputCapturer defaultCapturer = new ProcessOutputCapturer(process.getInputStream(), process.getErrorStream());
			defaultCapturer.start();
			if (progressListener != null) {
				progressListener.report("Esperando a motor de base de datos...");
			}
			if (!waitForConnection("127.0.0.2", "mysql", "root", "", 5000)) {
				process.destroy();
				defaultCapturer.join();
				defaultCapturer.close();
				String message = "Error iniciando el motor de base de datos en modo recuperación: No se puede conectar al motor despues de iniciarlo.\n\n" + defaultCapturer.getOutput().toString("UTF-8");
				throw new RuntimeException(message);
			}
			if (progressListener != null) {
				progressListener.report("Conectando a motor de base de datos...");
			}
			try {
				defaultCn = MysqlUtils.connectWithTimeouts("127.0.0.2", "mysql", "root", "", 5000, 5000);
			} catch (Exception e) {
				throw new RuntimeException("Error conectando al servidor MySQL", e);
			}
			// Every default table is emptied, so tables that were not saved end with no rows
			// instead of default data.
			ResultSet defaultRs = defaultCn.createStatement().executeQuery("SELECT `table_schema`, `table_name` FROM information_schema.tables WHERE `table_schema` = 'tpv' AND `table_type` = 'BASE TABLE'");
			while (defaultRs.next()) {
				String schema = defaultRs.getString("table_schema");
				String table = defaultRs.getString("table_name");
				if (progressListener != null) {
					progressListener.report("Truncando tabla de datos por defecto: " + schema + "." + table);
				}
				defaultCn.createStatement().execute("TRUNCATE TABLE " + SqlEscaper.quoteIdentifier(schema) + "." + SqlEscaper.quoteIdentifier(table));
			}
			// Any error from this setting is ignored.
			MysqlUtils.executeQuietly(defaultCn, "SET GLOBAL innodb_file_format = 'Barracuda'");
			schemas = new String[] { "tpv" };
			for (String schema : schemas) {
				if (progressListener != null) {
					progressListener.report("Restaurando copia de estructura de tablas: " + schema);
				}
				String backupName = "schema_" + schema + ".zip";
				ArchiveFile file = new ArchiveFile(recoveryCopy, backupName);
				// The schema restore is best effort. A missing archive, an unexpected first entry
				// or a failed mysql run only skips this schema.
				if (!file.exists()) {
					continue;
				}
				ZipInputStream zis;
				try {
					zis = new ZipInputStream(file.openInputStream());
					ZipEntry ze = zis.getNextEntry();
					String name = ze.getName();
					if (!name.equals("mysql.sql")) {
						throw new IllegalStateException();
					}
				} catch (Exception e) {
					continue;
				}
				try {
					// The dump is piped into a mysql client process for the schema, and its exit
					// code is not checked.
					Process rp = AppSetup.startMysql(AppContext.getApp(), "127.0.0.2", schema, "root", "", null);
					ProcessOutputCapturer cr = new ProcessOutputCapturer(rp.getInputStream(), rp.getErrorStream());
					cr.start();
					OutputStream ops = rp.getOutputStream();
					IOUtils.copy(zis, ops);
					ops.close();
					cr.close();
					rp.waitFor();
				} catch (Exception e) {
					// Ignore
				}
				try {
					zis.close();
				} catch (Exception e) {
					// Ignore
				}
			}
			// Unlike the schema step, a failure here aborts the whole repair. Tables after the
			// failing one are not restored.
			for (TablePair<String, String> pair : backedUpTables) {
				String schema = pair.getSchema();
				String table = pair.getTable();
				if (progressListener != null) {
					progressListener.report("Restaurando tabla: " + schema + "." + table);
				}
				String backupName = "datos_" + schema + "_" + table + ".zip";
				ArchiveFile file = new ArchiveFile(recoveryCopy, backupName);
				ZipInputStream zis = new ZipInputStream(file.openInputStream());
				ZipEntry ze = zis.getNextEntry();
				String name = ze.getName();
				if (!name.equals("mysql.sql")) {
					zis.close();
					throw new IllegalStateException();
				}
				// Each table is dropped first, so the one created by the structure dump or by the
				// default data is rebuilt from its own dump.
				defaultCn.createStatement().execute("CREATE DATABASE IF NOT EXISTS " + SqlEscaper.quoteIdentifier(schema));
				defaultCn.createStatement().execute("DROP TABLE IF EXISTS " + SqlEscaper.quoteIdentifier(schema) + "." + SqlEscaper.quoteIdentifier(table));
				Process rp = null;
				ProcessOutputCapturer cr = null;
				Exception restoreException = null;
				try {
					rp = AppSetup.startMysql(AppContext.getApp(), "127.0.0.2", schema, "root", "", null);
					cr = new ProcessOutputCapturer(rp.getInputStream(), rp.getErrorStream());
					cr.start();
					OutputStream ops = rp.getOutputStream();
					IOUtils.copy(zis, ops);
					ops.close();
					cr.close();
					// A non-zero client exit is turned into an exception, so SQL errors in the
					// dump count as restore failures.
					if (rp.waitFor() != 0) {
						throw new IOException("mysql exit code " + rp.exitValue());
					}
				} catch (Exception e) {
					restoreException = e;
				}
				if (restoreException == null) {
					zis.close();
					continue;
				}
				IOUtils.closeQuietly(zis);
				// The exit code stays -1 if the client never started or has not exited yet.
				int exitcode = -1;
				if (rp != null) {
					try {
						exitcode = rp.exitValue();
					} catch (Exception e) {
						// Ignore
					}
				}
				String crText = "";
				if (cr != null) {
					cr.join();
					cr.close();
					crText = cr.getOutput().toString("UTF-8");
				}
				String message = "Error restaurando tabla " + SqlEscaper.quoteIdentifier(schema) + "." + SqlEscaper.quoteIdentifier(table) + " (exitcode: " + exitcode + "):\n" + crText;
				throw new RuntimeException(message, restoreException);
			}
			defaultCn.close();
			if (progressListener != null) {
				progressListener.report("Apagando motor de base de datos...");
			}
			// The handle is cleared before killing, so the finally block does not repeat the
			// shutdown.
			int pid = getPid(process);
			process = null;
			if (isPidRunning(pid)) {
				killProcess(pid);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			DbUtils.closeConnectionQuietly(cn);
			DbUtils.closeConnectionQuietly(defaultCn);
			if (process != null) {
				if (progressListener != null) {
					progressListener.report("Apagando motor de base de datos...");
				}
				int pid = getPid(process);
				if (isPidRunning(pid)) {
					killProcess(pid);
				}
			}
		}
		return result;
	}

	/**
	 * Starts the force-recovery server and runs CHECK TABLE on each MyISAM base table in tpv. A
	 * table that does not report OK gets a REPAIR TABLE. Tables still not OK after repair are
	 * returned as issues with the server's message.
	 */
	public RecoveryResult repairMyisamTables(ProgressListener progressListener) {
		RecoveryResult result = new RecoveryResult();
		Process process = null;
		Connection cn = null;
		try {
			if (!locked) {
				throw new IllegalStateException();
			}
			if (isRunning()) {
				throw new IllegalStateException();
			}
			List<String> recoveryArgs = buildRecoveryArgs(6);
			if (progressListener != null) {
				progressListener.report("Iniciando motor de base de datos en modo recuperación...");
			}
			process = Runtime.getRuntime().exec(recoveryArgs.toArray(new String[0]));
			ProcessOutputCapturer capturer = new ProcessOutputCapturer(process.getInputStream(), process.getErrorStream());
			capturer.start();
			if (progressListener != null) {
				progressListener.report("Esperando a motor de base de datos...");
			}
			if (!waitForConnection("127.0.0.2", "mysql", "root", "", 5000)) {
				// The output only ends with the process, so it is stopped before the join.
				process.destroy();
				capturer.join();
				capturer.close();
				String output = capturer.getOutput().toString("UTF-8");
				String message = "Error iniciando el motor de base de datos en modo recuperación: No se puede conectar al motor despues de iniciarlo.\n\n" + output;
				throw new RuntimeException(message);
			}
			if (progressListener != null) {
				progressListener.report("Conectando a motor de base de datos...");
			}
			try {
				cn = MysqlUtils.connectWithTimeouts("127.0.0.2", "mysql", "root", "", 5000, 5000);
			} catch (Exception e) {
				throw new RuntimeException("Error conectando al servidor MySQL", e);
			}
			if (progressListener != null) {
				progressListener.report("Recuperando listado de tablas MyISAM...");
			}
			// The engine filter limits the work to MyISAM, since CHECK and REPAIR are run only on
			// these tables here.
			ResultSet rs = cn.createStatement().executeQuery("SELECT `table_schema`, `table_name` FROM information_schema.tables WHERE `table_schema` IN ('tpv') AND `table_type` = 'BASE TABLE' AND `engine` = 'MyISAM'");
			while (rs.next()) {
				String checkTableSql = "CHECK TABLE " + SqlEscaper.quoteIdentifier(rs.getString("table_schema")) + "." + SqlEscaper.quoteIdentifier(rs.getString("table_name"));
				ResultSet rsi = cn.createStatement().executeQuery(checkTableSql);
				// Only the first result row is read. Its Msg_text must be exactly "OK" for the
				// table to count as healthy.
				if (!rsi.first()) {
					throw new RuntimeException("El servidor no ha respondido correctamente al comando: " + checkTableSql);
				}
				if (progressListener != null) {
					progressListener.report(checkTableSql + ": " + rsi.getString("Msg_text"));
				}
				if (!rsi.getString("Msg_text").equals("OK")) {
					String repairTableSql = "REPAIR TABLE " + SqlEscaper.quoteIdentifier(rs.getString("table_schema")) + "." + SqlEscaper.quoteIdentifier(rs.getString("table_name"));
					rsi = cn.createStatement().executeQuery(repairTableSql);
					if (!rsi.first()) {
						throw new RuntimeException("El servidor no ha respondido correctamente al comando: " + repairTableSql);
					}
					if (progressListener != null) {
						progressListener.report(repairTableSql + ": " + rsi.getString("Msg_text"));
					}
					// A repair that does not end in "OK" is recorded with the server's message and
					// does not stop the loop.
					if (!rsi.getString("Msg_text").equals("OK")) {
						RecoveryResult.TableIssue ti = new RecoveryResult.TableIssue();
						ti.kind = "repairMyisamTables";
						ti.schema = rs.getString("table_schema");
						ti.table = rs.getString("table_name");
						ti.message = rsi.getString("Msg_text");
						result.issues.add(ti);
					}
				}
			}
			cn.close();
			if (progressListener != null) {
				progressListener.report("Apagando motor de base de datos...");
			}
			// Cleared before killing, for the same reason as in repairInnodbTables.
			int pid = getPid(process);
			process = null;
			if (isPidRunning(pid)) {
				killProcess(pid);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			DbUtils.closeConnectionQuietly(cn);
			if (process != null) {
				if (progressListener != null) {
					progressListener.report("Apagando motor de base de datos...");
				}
				int pid = getPid(process);
				if (isPidRunning(pid)) {
					killProcess(pid);
				}
			}
		}
		return result;
	}

}
