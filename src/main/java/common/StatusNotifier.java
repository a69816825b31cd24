package common;

import app.ui.ToastUtil;

public class StatusNotifier {
    /**
     * Callers only hand over the text; this shows it as a toast.
     */
    public static void show(String message) {
        ToastUtil.showToast(message);
    }
}
