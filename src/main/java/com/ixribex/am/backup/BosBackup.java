/*
 * Uploads account backups to a BOS bucket, finds the newest one for download, and reads or writes
 * a shared version record. All calls go through one lazily built client whose credentials,
 * endpoint and bucket come from string resources. backupAccounts, fetchLatestBackups and
 * checkBackupExists each start a new thread, so their callers must post to the main thread before
 * touching views. downloadBackup, fetchVersionInfo and uploadVersion block the calling thread
 * instead. Backup keys start with the user id, so listing with that prefix finds one user's
 * backups.
 */
package com.ixribex.am.backup;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.BosClientConfiguration;
import com.baidubce.services.bos.model.BosObjectSummary;
import com.ixribex.accountmanager.R;
import com.ixribex.am.app.MyApplication;
import com.ixribex.am.entity.Account;
import com.ixribex.am.entity.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Backups and version info in BOS. A backup is stored as {userId}/{versionName}_{millis}.xml;
 * callbacks run on a worker thread.
 */
public class BosBackup {

    private static final String VERSION_KEY = "version.json";
    /**
     * Built on first use and then shared by every call; client() is synchronized so two threads
     * cannot build two clients.
     */
    private static BosClient client;

    public interface BackupCallback {
        void onSuccess();

        void onError(String error);
    }

    public interface RestoreCallback {
        void onBackupsFound(String backupUrl, String versionName, String dateStr);

        void onError(String error);
    }

    public interface ExistsCallback {
        void onResult(boolean exists);
    }

    /**
     * Needs MyApplication.onCreate to have run, since the settings come from the application
     * instance.
     */
    private static synchronized BosClient client() {
        if (client == null) {
            Context context = MyApplication.getInstance();
            BosClientConfiguration config = new BosClientConfiguration();
            config.setCredentials(new DefaultBceCredentials(context.getString(R.string.bos_access_key),
                    context.getString(R.string.bos_secret_key)));
            config.setEndpoint(context.getString(R.string.bos_endpoint));
            client = new BosClient(config);
        }
        return client;
    }

    private static String bucket() {
        return MyApplication.getInstance().getString(R.string.bos_bucket);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        // Copies in 4 KB chunks until the stream ends; the caller opens and closes both streams.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    public static void backupAccounts(Context context, final String userId, List<Account> accounts,
                                      final BackupCallback callback) {
        try {
            // The XML is written on the calling thread; only the upload runs in the background.
            final File file = new File(context.getCacheDir(), "backup.xml");
            XmlBackup xmlBackup = new XmlBackup();
            xmlBackup.setFilePath(file.getPath());
            xmlBackup.startBackup(accounts);
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // For example, user "u1", version "1.2" and time 1700000000000 give
            // "u1/1.2_1700000000000.xml". fetchLatestBackups parses the version and time back out
            // of this form.
            final String key = userId + "/" + versionName + "_" + System.currentTimeMillis() + ".xml";
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        client().putObject(bucket(), key, file);
                        callback.onSuccess();
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onError("备份失败:" + e.getMessage());
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            // Failures before the thread starts, such as writing the file or reading the version,
            // reach onError on the calling thread rather than the worker.
            callback.onError("备份失败:" + e.getMessage());
        }
    }

    // Finds the newest backup of the user; the url is null when there is none
    public static void fetchLatestBackups(final String userId, final RestoreCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String latest = null;
                    long latestTime = -1;
                    for (BosObjectSummary summary : client().listObjects(bucket(), userId + "/").getContents()) {
                        // Strips the "userId/" prefix. From "1.2_1700000000000.xml" the time is
                        // read between the last underscore and the 4-character ".xml". A key of
                        // any other form throws and ends in onError.
                        String name = summary.getKey().substring(userId.length() + 1);
                        long time = Long.parseLong(name.substring(name.lastIndexOf('_') + 1, name.length() - 4));
                        if (time > latestTime) {
                            latest = summary.getKey();
                            latestTime = time;
                        }
                    }
                    // An empty listing is reported through onBackupsFound with all three arguments
                    // null, not through onError.
                    if (latest == null) {
                        callback.onBackupsFound(null, null, null);
                    } else {
                        // The presigned link is valid for 3600 seconds, so the download has to
                        // happen within the hour.
                        String url = client().generatePresignedUrl(bucket(), latest, 3600).toString();
                        // The version is everything between the user prefix and the last
                        // underscore, so a version name with underscores is kept whole.
                        String versionName = latest.substring(userId.length() + 1, latest.lastIndexOf('_'));
                        // Formatted in the device's default time zone.
                        String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(latestTime));
                        callback.onBackupsFound(url, versionName, dateStr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError("恢复失败:" + e.getMessage());
                }
            }
        }).start();
    }

    public static void downloadBackup(String backupUrl, String localFile) {
        // Both streams are closed by try-with-resources. Any failure, a bad URL included, is
        // rethrown as IllegalStateException, so callers run this off the main thread and catch it.
        try (InputStream in = new URL(backupUrl).openStream(); OutputStream out = new FileOutputStream(localFile)) {
            copy(in, out);
        } catch (Exception e) {
            throw new IllegalStateException("下载备份失败", e);
        }
    }

    public static void checkBackupExists(final String userId, final ExistsCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean exists = false;
                try {
                    // A failed listing counts as no backup, so the callback runs in every case and
                    // gets false on error.
                    exists = !client().listObjects(bucket(), userId + "/").getContents().isEmpty();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callback.onResult(exists);
            }
        }).start();
    }

    // Throws when BOS holds no version info
    public static Version fetchVersionInfo() throws Exception {
        // Reads the whole object into memory, then parses it as UTF-8 JSON into a Version.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = client().getObject(bucket(), VERSION_KEY).getObjectContent()) {
            copy(in, out);
        }
        return JSON.parseObject(out.toString("UTF-8"), Version.class);
    }

    public static void uploadVersion(Version version) {
        // Overwrites the single version record with the object serialised as JSON.
        client().putObject(bucket(), VERSION_KEY, JSON.toJSONString(version));
    }
}
