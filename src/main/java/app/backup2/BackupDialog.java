/*
 * Shows a non-cancelable dialog that tracks a database backup or restore: a header, a status line,
 * per-table and overall progress bars, elapsed and estimated remaining time, and a list of table
 * names marked pending, current or done. ProgressListener receives DatabaseBackup callbacks, moves
 * to the main thread and pushes stage text, row counts and the table list into the dialog's
 * fields. Setters only store state, and they request a redraw once onCreate has bound the views
 * and set ready. refreshViews then copies the fields into the views. A one-second loop started in
 * onCreate keeps the clock moving between callbacks until dismiss, or until the activity changes
 * or finishes.
 */
package app.backup2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.DatabaseBackup;
import app.res.Drawables;
import app.res.ResourceIds;
import app.ui.AppContext;
import app.ui.ResourceStrings;

import com.bratatix.base.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BackupDialog extends Dialog {

	// ui stuff
	TextView headerLabel;
	TextView statusLabel;
	RecyclerView tableList;
	TextView currentTimeLabel;
	TextView remainingTimeLabel;
	ProgressBar globalProgress;
	ProgressBar tableProgress;

	// ui state
	Activity activity;
	boolean ready;
	boolean dismissed;

	// progress info
	String title;
	boolean finished;
	String statusText = "";
	List<String> tables = new ArrayList<>();
	long startTime = 0;
	String currentTable = "";
	/**
	 * Position of currentTable in tables, recomputed on each refresh. It is -1 when the name is
	 * not in the list, which leaves every row pending.
	 */
	int currentIndex = 0;
	long tableCopiedRows = 0;
	long tableTotalRows = 1;
	long globalCopiedRows = 0;
	long globalTotalRows = 1;

	/// time to show
	boolean showTimes;

	/**
	 * Stores the activity that startPeriodicUpdates compares with the owner activity and that row
	 * binding uses to load icons.
	 */
	public static BackupDialog create(Activity activity) {
		BackupDialog dialog = new BackupDialog(activity);
		dialog.activity = activity;
		return dialog;
	}

	public static BackupDialog createWithTitleResource(Activity activity, int titleResourceId) {
		return createWithTitle(activity, ResourceStrings.getString(titleResourceId));
	}

	public static BackupDialog createWithTitle(Activity activity, String title) {
		BackupDialog dialog = create(activity);
		dialog.setTitle(title);
		return dialog;
	}

	public BackupDialog(Context context) {
		super(context);
		init();
	}

	private void init() {
		// Must run before onCreate calls setContentView. Cancelling by back key or outside touch
		// is disabled, so only dismiss closes the dialog.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		// Elapsed and remaining times are measured from construction, not from the first progress
		// callback.
		startTime = System.nanoTime();
	}

	/**
	 * Refreshes and reschedules itself every 1000 ms on the main looper. The chain ends at the
	 * first tick after dismiss, or once the owner activity differs from the stored one or is
	 * finishing.
	 */
	private void startPeriodicUpdates() {

		// check dismissed
		if (dismissed) return;

		// avoid updates with no activity
		if (activity != getOwnerActivity() || activity.isFinishing()) return;

		// refresh
		refreshViews();

		// schedule
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startPeriodicUpdates();
			}
		}, 1000);

	}

	private void refreshViews() {

		// check ready
		if (!ready) return;

		// set stuff
		headerLabel.setText(title);
		// The bars use the 0..100000 scale set in onCreate, so 250 of 1000 rows gives 25000.
		// Math.max keeps a zero total from dividing by zero.
		tableProgress.setProgress((int) (tableCopiedRows * 100000.0 / Math.max(1, tableTotalRows)));
		globalProgress.setProgress((int) (globalCopiedRows * 100000.0 / Math.max(1, globalTotalRows)));
		statusLabel.setText(statusText);

		// set time, if allowed
		if (!showTimes) {
			currentTimeLabel.setText("");
			remainingTimeLabel.setText("");
		} else {

			// current time
			double elapsedTime = System.nanoTime() - startTime;
			// Converts nanoseconds to whole seconds, so 125 s shows as 02:05.
			long diffTime = (long) (elapsedTime / 1e9);

			// eta if can
			long etaTime = (long) ((globalTotalRows * elapsedTime / Math.max(1, globalCopiedRows) - elapsedTime) / 1e9);
			if (etaTime < 0) etaTime = 0;


			// show
			currentTimeLabel.setText(String.format(Locale.US, "%02d:%02d", diffTime / 60, diffTime % 60));
			// With no rows copied yet there is nothing to estimate from.
			remainingTimeLabel.setText(globalCopiedRows > 0 ? String.format(Locale.US, "%02d:%02d", etaTime / 60, etaTime % 60) : "");
		}

		// make sure current table is scrolled
		currentIndex = tables.indexOf(currentTable);
		// The rows' pending/current/done icons follow the current table.
		tableList.getAdapter().notifyDataSetChanged();
		// Skips scrolling for the first table, and also when the name is not found (-1).
		if (currentIndex > 0) {
			int visibleCount = (((LinearLayoutManager) tableList.getLayoutManager()).findLastVisibleItemPosition() - ((LinearLayoutManager) tableList.getLayoutManager()).findFirstVisibleItemPosition());
			// Aims half a visible page past the current row so that row lands near the middle.
			// Current row 10 with 6 rows visible targets 13, clamped into the list bounds.
			int tryScrollIndex = currentIndex + (visibleCount / 2);
			if (tryScrollIndex < 0) tryScrollIndex = 0;
			if (tryScrollIndex >= tables.size()) tryScrollIndex = tables.size() - 1;
			tableList.scrollToPosition(tryScrollIndex);
		}

	}

	/**
	 * Does nothing before onCreate. Values stored earlier are shown by the refreshViews call
	 * there.
	 */
	private void requestRefresh() {

		// check ready
		if (!ready) return;

		// post
		AppContext.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				refreshViews();
			}
		});

	}

	// basic dialog stuff

	@Override
	public void dismiss() {
		// Set before super.dismiss so the periodic loop stops at its next tick.
		dismissed = true;
		super.dismiss();
	}

	// data stuff

	public void setFinished(boolean finished) {

		// save
		this.finished = finished;

		// refresh
		requestRefresh();

	}

	public BackupDialog setTitle(String title) {

		// save
		this.title = title;

		// refresh
		requestRefresh();

		return this;
	}

	public void setShowTimes(boolean showTimes) {

		// save
		this.showTimes = showTimes;

		// refresh
		requestRefresh();

	}

	/**
	 * A null table name is stored as an empty string, so the indexOf lookup in refreshViews gets a
	 * non-null value.
	 */
	public void setProgress(String statusText, String currentTable, long tableCopiedRows, long tableTotalRows, long globalCopiedRows, long globalTotalRows) {

		// save
		if (currentTable == null) currentTable = "";
		this.statusText = statusText;
		this.currentTable = currentTable;
		this.tableCopiedRows = tableCopiedRows;
		this.tableTotalRows = tableTotalRows;
		this.globalCopiedRows = globalCopiedRows;
		this.globalTotalRows = globalTotalRows;

		// refresh
		requestRefresh();

	}

	/**
	 * Copies into the dialog's own list, so later changes to the argument list do not reach the
	 * adapter. Before ready, the list is only stored, and it is shown when onCreate builds the
	 * adapter.
	 */
	public void setTables(List<String> tables) {

		// save
		this.tables.clear();
		this.tables.addAll(tables);

		// check can refresh
		if (!ready) return;

		// notify and refresh
		AppContext.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				tableList.getAdapter().notifyDataSetChanged();
				refreshViews();
			}
		});

	}

	// ui management

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// create view
		setContentView(R.layout.dialog_backup_database);

		// get ui
		headerLabel = findViewById(R.id.headerLabel);
		statusLabel = findViewById(R.id.statusLabel);
		tableList = findViewById(R.id.tablesList);
		currentTimeLabel = findViewById(R.id.currentTimeLabel);
		remainingTimeLabel = findViewById(R.id.estimatedTimeRemainingLabel);
		tableProgress = findViewById(R.id.tableProgressBar);
		globalProgress = findViewById(R.id.globalProgressBar);

		// configure table list
		tableList.setHasFixedSize(true);
		tableList.setLayoutManager(new LinearLayoutManager(getOwnerActivity()));
		tableList.setAdapter(new TableListAdapter());

		// configure progress bars
		tableProgress.setMax(100000);
		// Matches the 100000 scale used by refreshViews. ready is set only after every view is
		// found, so setters called earlier never touch null views.
		globalProgress.setMax(100000);

		// mark as ready
		ready = true;

		// refresh, and start updates
		refreshViews();
		// startPeriodicUpdates refreshes immediately and then once per second.
		startPeriodicUpdates();

	}


	// helper classes

	// table list adapter
	private class TableListAdapter extends RecyclerView.Adapter {

		@Override
		public int getItemCount() {
			return tables.size();
		}

		@Override
		public int getItemViewType(int position) {
			// Returns 0 for pending, 1 for current and 2 for done. Rows before currentIndex count
			// as done, and finished marks every row done.
			boolean isDone = position < currentIndex;
			boolean isCurrent = position == currentIndex;
			isDone = finished ? true : isDone;
			return isDone ? 2 : isCurrent ? 1 : 0;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			TableRowHolder holder = (TableRowHolder) viewHolder;
			int viewType = getItemViewType(position);
			String tableName = tables.get(position);
			holder.bind(viewType, tableName, tableCopiedRows, tableTotalRows);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TableRowHolder(getLayoutInflater().inflate(R.layout.layout_backup_database_table_list_line, parent, false));
		}

		// table row holder
		class TableRowHolder extends RecyclerView.ViewHolder {

			// ui stuff
			View icon;
			TextView nameLabel;

			public TableRowHolder(View itemView) {

				// init base
				super(itemView);

				// find ui stuff
				icon = itemView.findViewById(R.id.icon);
				nameLabel = itemView.findViewById(R.id.nameLabel);

			}

			/**
			 * viewType 0 clears the icon, 1 shows a tinted arrow and 2 a tinted check. mutate
			 * gives each row its own drawable state, so the color filter is not shared.
			 */
			public void bind(int viewType, String tableName, long tableCopiedRows, long tableTotalRows) {

				// show icon if not pending
				if (viewType == 0) {
					icon.setBackgroundColor(Color.TRANSPARENT);
				} else if (viewType == 1) {
					Drawable unpressedDrawable = activity.getResources().getDrawable(Drawables.ic_keyboard_arrow_right_black_24dp).mutate();
					unpressedDrawable.setColorFilter(0xFF80CBC4, PorterDuff.Mode.SRC_ATOP);
					icon.setBackgroundDrawable(unpressedDrawable);
				} else if (viewType == 2) {
					Drawable unpressedDrawable = activity.getResources().getDrawable(Drawables.ic_check_black_24dp).mutate();
					unpressedDrawable.setColorFilter(0xFF80CBC4, PorterDuff.Mode.SRC_ATOP);
					icon.setBackgroundDrawable(unpressedDrawable);
				}

				// set table name
				nameLabel.setText(tableName);

			}

		}

	}

	// progress listener
	public static class ProgressListener implements DatabaseBackup.ProgressListener {

		// members
		BackupDialog dialog;

		// constructor
		public ProgressListener(BackupDialog dialog) {
			this.dialog = dialog;
		}

		// progress listener stuff

		private String statusText(Stage stage, String tableName) {

			// make string id
			int resourceId = 0;
			// COPYING_TABLE_DATA formats the table name into its string. Unlisted stages,
			// NOT_STARTED among them, fall to default and give an empty status.
			switch (stage) {
				case STARTING:
					resourceId = ResourceIds.SOFYDBUTILS_BACKUPRESTORE_STARTING;
					break;
				case RETRIEVING_TABLE_LIST:
					resourceId = ResourceIds.SOFYDBUTILS_BACKUPRESTORE_RETRIEVING_TABLE_LIST;
					break;
				case RETRIEVING_TABLE_STRUCTURE:
					resourceId = ResourceIds.SOFYDBUTILS_BACKUPRESTORE_RETRIEVING_TABLE_STRUCTURE;
					break;
				case EMPTYING_DATABASE:
					resourceId = ResourceIds.SOFYDBUTILS_BACKUPRESTORE_EMPTYING_DATABASE;
					break;
				case CREATING_TABLE_STRUCTURE:
					resourceId = ResourceIds.SOFYDBUTILS_BACKUPRESTORE_CREATING_TABLE_STRUCTURE;
					break;
				case COPYING_TABLE_DATA:
					return String.format(Locale.US, ResourceStrings.getString(ResourceIds.SOFYDBUTILS_BACKUPRESTORE_COPYING_TABLE_DATA), tableName);
				case FINISHING:
					resourceId = ResourceIds.SOFYDBUTILS_BACKUPRESTORE_FINISHING;
					break;
				case FINISHED:
					resourceId = ResourceIds.SOFYDBUTILS_BACKUPRESTORE_FINISHED;
					break;
				default:
					return "";
			}

			// return string
			return ResourceStrings.getString(resourceId);

		}

		@Override
		public void onProgress(Stage stage, String tableName, long tableCurrentRows, long tableTotalRows, long globalCurrentRows, long globalTotalRows) {
			// Posts every dialog update to the main thread through AppContext.runOnMainThread.
			AppContext.runOnMainThread(new Runnable() {
				@Override
				public void run() {

					// check times
					if (stage == Stage.NOT_STARTED) {
						dialog.setShowTimes(false);
					} else {
						dialog.setShowTimes(true);
					}

					// set progress
					dialog.setProgress(statusText(stage, tableName), tableName, tableCurrentRows, tableTotalRows, globalCurrentRows, globalTotalRows);

					// check state
					if (stage.ordinal() > Stage.COPYING_TABLE_DATA.ordinal()) {
						dialog.setFinished(true);
					} else {
						dialog.setFinished(false);
					}

					// refresh
					dialog.refreshViews();

				}
			});
		}

		@Override
		public void onTableList(List<String> tables) {
			AppContext.runOnMainThread(new Runnable() {
				@Override
				public void run() {

					// save list
					dialog.setTables(tables);

					// refresh
					dialog.refreshViews();

				}
			});
		}
	}

}
