package config;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class DataDirProvider {
    private Context context;

    public DataDirProvider(Context context) {
        this.context = context;
    }

    public String getPath() {
        // Lives under the app's private files directory, so uninstalling the app removes it.
        return new File(context.getFilesDir(), "mysql-data").getAbsolutePath();
    }

    public boolean isEnabled() {
        // Defaults to true: with no saved choice the engine counts as enabled.
        return getPreferences().getBoolean("engineEnabled", true);
    }

    public void setEnabled(boolean enabled) {
        // commit writes synchronously, so the value is stored before return but blocks the calling
        // thread.
        getPreferences().edit().putBoolean("engineEnabled", enabled).commit();
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("engine", Context.MODE_PRIVATE);
    }
}
