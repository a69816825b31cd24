/*
 * Keeps a lasting queue of bug report files in the queuedBugReports SQLite table and uploads them
 * in the background as multipart HTTP POSTs. enqueue adds a row and starts the service, and
 * onCreate spawns one thread that reads the whole table on each pass, uploads each row and deletes
 * the rows whose upload counts as done. A failed upload sleeps with a growing, jittered delay and
 * its row is queried again on the next pass. When a pass finds the table empty the service stops
 * itself, and onDestroy interrupts and joins the thread and then exits the process.
 */
package com.bratatix.sofyutils.services;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.IBinder;

import app.ui.AppContext;
import app.ui.DeviceNames;

import org.apache.commons.lang3.time.FastDateFormat;

import database.QueueDatabaseHelper;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import logging.AppLog;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

public class BugReportUploadService extends Service {
	
	/**
	 * Shared by enqueue, which writes the date column, and the upload thread, which parses it
	 * back, so both sides rely on this one pattern; FastDateFormat can be used from both threads.
	 */
	private static final FastDateFormat formatter = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
	
	/**
	 * Set in onCreate and nulled in onDestroy; the loop treats null as a second stop signal
	 * besides interruption.
	 */
	private Thread uploadThread;
	
	public static void enqueue(File bugReport) {
		// When uploads are disallowed nothing is written and the service is not started.
		if (!AppContext.canUploadBugReports()) {
			AppLog.debug("Bug report uploads not allowed, not enqueueing for upload.");
			return;
		}
		
		// The hyphens of the UUID text are stripped, so 36 characters become 32 hex digits; the
		// next line left-pads with zeros to at least 32.
		String uuid = UUID.randomUUID().toString().toLowerCase().replaceAll("[^a-z0-9]", "");
		while (uuid.length() < 32) uuid = "0" + uuid;
		String date = formatter.format(new Date());
		SQLiteDatabase db = new QueueDatabaseHelper(AppContext.getApp()).getWritableDatabase();
		try {
			db.beginTransaction();
			db.execSQL("INSERT INTO queuedBugReports (uuid, date, filename) VALUES (?, ?, ?)", new Object[]{ uuid, date, bugReport.getAbsolutePath() });
			db.setTransactionSuccessful();
			db.endTransaction();
		} finally {
			db.close();
		}
		
		AppLog.info("Enqueued bug report: " + uuid + " (" + bugReport.getAbsolutePath() + ")");
		
		// If the service is already running, this only reaches onStartCommand, and the existing
		// thread sees the new row on its next pass.
		AppContext.getApp().startService(new Intent(AppContext.getApp(), BugReportUploadService.class));
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		uploadThread = new Thread(this::runUploadLoop);
		uploadThread.start();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after its process is killed, which
		// runs onCreate and resumes the queue.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		AppLog.debug("Waiting for bug report upload service thread");
		final Thread thread = uploadThread;
		// The interrupt breaks a pending Thread.sleep, and the null field ends the loop at its
		// next check; join then waits until the thread has closed the database.
		thread.interrupt();
		uploadThread = null;
		try {
			thread.join();
		} catch (InterruptedException e) {
			AppLog.error("Error waiting for BugReportUploadService thread", e);
		}
		AppLog.debug("Bug report upload service thread is stopped");
		super.onDestroy();
		
		AppLog.debug("Destroyed bug report upload service, exiting process");
		System.exit(0);
	}
	
	private void runUploadLoop() {
		AppLog.debug("Started bug report upload service");
		try {
			QueueDatabaseHelper dbHelper = new QueueDatabaseHelper(AppContext.getApp());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Backoff delay, reset to 1000 after each successful upload.
			int waitTime = 1000; // milliseconds
			try {
				while (!Thread.interrupted() && uploadThread != null) {
					Cursor cursor = null;
					try {
						try {
							db.beginTransaction();
							cursor = db.rawQuery("SELECT * FROM queuedBugReports", null);
							// A fresh cursor over an empty result reports isAfterLast, so an empty
							// table stops the service.
							if (cursor.isAfterLast()) {
								AppLog.debug("No more bug reports to upload, stopping service");
								stopSelf();
								break;
							}
						} finally {
							db.endTransaction();
						}
						// After a failed row the loop sleeps and then moves on to the next row.
						while (cursor.moveToNext()) {
							int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
							String uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
							String strDate = cursor.getString(cursor.getColumnIndexOrThrow("date"));
							String filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
							boolean success = false;
							try {
								// A stored date that does not parse with the formatter is rethrown
								// unchecked.
								success = uploadReport(uuid, formatter.parse(strDate), new File(filename));
								if (success) {
									db.beginTransaction();
									db.execSQL("DELETE FROM queuedBugReports WHERE id = ?", new Object[]{ id });
									db.setTransactionSuccessful();
									db.endTransaction();
									waitTime = 1000; // milliseconds
								} else {
									AppLog.info("Waiting " + waitTime  + "ms before retrying bug report upload...");
									Thread.sleep(waitTime);
									// From 1000 ms the next delay is 1000 to 2000 ms, roughly
									// doubling each time; once it passes one hour it drops to 30
									// minutes before jitter, so one sleep stays under about two
									// hours.
									if (waitTime > 3600000) {
										waitTime = 1800000; // 30 minutes
									}
									waitTime = (int)(waitTime * (1.0 + Math.random())); // add 0%-100% random jitter to wait time
								}
							} catch (ParseException e) {
								throw new RuntimeException(e);
							}
						}
					} finally {
						if (cursor != null) cursor.close();
					}
				}
			} finally {
				db.close();
			}
		} catch (InterruptedException e) {
			// exit quietly
		}
	}
	
	private boolean uploadReport(String uuid, Date date, File bugReportFile) {
		// A missing file returns true, so its row is deleted rather than retried.
		if (!bugReportFile.exists()) {
			AppLog.error("Error sending bug report: Bug report file " + bugReportFile.getAbsolutePath() + " doesn't exist");
			return true;
		}
		
		AppLog.info("Sending bug report: " + uuid + " (" + bugReportFile.getAbsolutePath() + ")");
		
		MultipartBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("uuid", uuid)
				.addFormDataPart("bugReportFile", bugReportFile.getName(),
						RequestBody.create(MediaType.parse("application/zip"), bugReportFile))
				.addFormDataPart("reportType", "android")
				.addFormDataPart("reportTypeVersion", "1")
				.addFormDataPart("platformName", "Android")
				.addFormDataPart("platformVersion", "" + Build.VERSION.SDK_INT) // API version level
				.addFormDataPart("platformVersionForDisplay", Build.VERSION.RELEASE)
				.addFormDataPart("appName", AppContext.getAppName())
				.addFormDataPart("appVersion", AppContext.getVersionName())
				.addFormDataPart("machineId", DeviceNames.getDeviceName())
				.build();
		// The bugreport.url system property overrides the upload address.
		Request httpRequest = new Request.Builder()
				.url(System.getProperty("bugreport.url", "https://uploads.example/api/v1/bug-report/upload"))
				.post(requestBody)
				.build();
		OkHttpClient httpClient = new OkHttpClient();
		try {
			Response httpResponse = httpClient.newCall(httpRequest).execute();
			// Only status 200 counts as sent; any other status or an IOException returns false and
			// makes the loop sleep before going on.
			if (httpResponse.code() == 200) {
				AppLog.info("Bug report sent: " + uuid);
				httpResponse.close();
				return true;
			} else {
				AppLog.error("Error sending bug report, received HTTP error code from server: " + httpResponse.code() + "\n\n" + httpResponse.body().string());
			}
		} catch (IOException e) {
			AppLog.error("Error sending bug report", e);
		}
		return false;
	}
}
