package common;

import app.ui.ToastUtil;

import logging.AppLog;

public class StatusNotifier {
    public static void show(String message) {
        AppLog.info(message);
        ToastUtil.showToast(message);
    }
}
