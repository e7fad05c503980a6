/*
 * Holds the single application instance and the current user in memory. The user is loaded from
 * AppSettings at start-up; setCurrentUser changes memory only, so callers save to the settings
 * themselves.
 */
package com.ixribex.am.app;

import android.app.Application;

import com.ixribex.am.entity.User;

public class MyApplication extends Application {

    /**
     * Set in onCreate, so getInstance returns null before the application has started.
     */
    private static MyApplication instance;
    private User currentUser;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        currentUser = AppSettings.getUser(this);
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }
}
