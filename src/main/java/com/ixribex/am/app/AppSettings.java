package com.ixribex.am.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.ixribex.am.entity.User;

/**
 * The saved user, the last backup date and the tries of the master password with their lock.
 */
public class AppSettings {

    private static final int INPUT_TIMES = 5;
    private static final long HOUR_MILLIS = 60 * 60 * 1000L;
    private static final long LOCK_MILLIS = 24 * HOUR_MILLIS;

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static void saveUser(Context context, User user) {
        preferences(context).edit().putString("user", user == null ? null : JSON.toJSONString(user)).apply();
    }

    public static User getUser(Context context) {
        String json = preferences(context).getString("user", null);
        return json == null ? null : JSON.parseObject(json, User.class);
    }

    public static long getBackupDate(Context context) {
        return preferences(context).getLong("backup_date", 0);
    }

    public static void saveBackupDate(Context context, long time) {
        preferences(context).edit().putLong("backup_date", time).apply();
    }

    // Uses up one try and returns the tries left; the last one starts the lock
    public static int consumeInputTimes(Context context) {
        SharedPreferences preferences = preferences(context);
        int times = preferences.getInt("input_times", INPUT_TIMES) - 1;
        SharedPreferences.Editor editor = preferences.edit().putInt("input_times", times);
        if (times <= 0) {
            editor.putLong("lock_time", System.currentTimeMillis());
        }
        editor.apply();
        return times;
    }

    // Whole hours left of the lock, 0 when none; the tries come back once it is over
    public static int getLockedHoursLeft(Context context) {
        SharedPreferences preferences = preferences(context);
        long lockTime = preferences.getLong("lock_time", 0);
        if (lockTime == 0) {
            return 0;
        }
        long left = lockTime + LOCK_MILLIS - System.currentTimeMillis();
        if (left <= 0) {
            preferences.edit().remove("lock_time").putInt("input_times", INPUT_TIMES).apply();
            return 0;
        }
        return (int) ((left + HOUR_MILLIS - 1) / HOUR_MILLIS);
    }
}
