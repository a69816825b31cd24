/*
 * Application object that publishes itself as a static instance on creation, sets up AppContext
 * logging and crash handling, and lazily builds the shared data directory config and database
 * server launcher that activities use.
 */
package com.bratatix.base;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.bratatix.base.services.MainService;

import app.ui.AppContext;

import config.DataDirProvider;

import mysql.MysqlServerLauncher;

public class TpvandbaseApplication extends Application {
    /**
     * Null until onCreate has run.
     */
    private static TpvandbaseApplication instance;

    private DataDirProvider dbConfig;
    private MysqlServerLauncher serverController;
    private MainService mainService;

    public static TpvandbaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Nombre con el que se guardan los logs de la app
        AppContext.setSessionTag(getString(R.string.app_name));
        // True when the app was built debuggable, read from the application's flag bits.
        AppContext.setDebuggable((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        AppContext.init(this);
        AppContext.installCrashHandler();
    }

    public synchronized DataDirProvider getDbConfig() {
        if (dbConfig == null) {
            dbConfig = new DataDirProvider(this);
        }
        return dbConfig;
    }

    /**
     * Synchronized on the same object as getDbConfig, so each is created once and the launcher
     * gets the shared config.
     */
    public synchronized MysqlServerLauncher getServerController() {
        if (serverController == null) {
            serverController = new MysqlServerLauncher(this, getDbConfig());
        }
        return serverController;
    }

    public MainService getMainService() {
        return mainService;
    }

    public void setMainService(MainService mainService) {
        this.mainService = mainService;
    }
}
