/*
 * Builds device labels from Build.MANUFACTURER and Build.MODEL, leaving out the manufacturer when
 * the model already starts with it.
 */
package app.ui;

import android.os.Build;

public class DeviceNames {
    /**
     * Uppercases both values and removes every run of non-alphanumeric characters, so "Samsung"
     * with "SM-G900F" gives "SAMSUNGSMG900F".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        manufacturer = manufacturer.toUpperCase();
        model = model.toUpperCase();
        if (model.startsWith(manufacturer)) {
            return model.replaceAll("[^A-Z0-9]+", "");
        } else {
            return (manufacturer + model).replaceAll("[^A-Z0-9]+", "");
        }
    }

    /**
     * Keeps the original case and only trims. The prefix check ignores case, so "Google" with
     * "Pixel 4" gives "Google Pixel 4".
     */
    public static String getReadableModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        manufacturer = manufacturer.trim();
        model = model.trim();
        if (model.toUpperCase().startsWith(manufacturer.toUpperCase())) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }
}
