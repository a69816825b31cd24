package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base de datos SQLite con la cola de informes de errores pendientes de subir.
 */
public class QueueDatabaseHelper extends SQLiteOpenHelper {

    public QueueDatabaseHelper(Context context) {
        // Version 1; raising it calls onUpgrade, which changes nothing as it stands.
        super(context, "bugreportqueue.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet.
        db.execSQL("CREATE TABLE queuedBugReports (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, date TEXT NOT NULL, filename TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
