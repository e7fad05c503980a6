/*
 * Exercises backup to BOS and restore from it through BosStub, restore at login, the weekly
 * automatic backup, the version check with its download offer, failure handling, and the XML
 * format on its own. Tests log in, seed accounts with AccountsTest.store under the master password
 * 123456, and wait on toast text, since backup, restore and the version check finish later than
 * the click. Data on BosStub lasts across tests, so tests that log in use different emails, and
 * the version document is reset after every test.
 */
package com.ixribex.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;

import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.http.DefaultRetryPolicy;
import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.BosClientConfiguration;

import com.ixribex.accountmanager.R;
import com.ixribex.am.activity.AccountListActivity;
import com.ixribex.am.app.AppSettings;
import com.ixribex.am.app.MyApplication;
import com.ixribex.am.backup.BosBackup;
import com.ixribex.am.backup.XmlBackup;
import com.ixribex.am.dao.AccountDao;
import com.ixribex.am.entity.Account;
import com.ixribex.am.widght.LoadingDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BackupTest extends AppTestBase {

    private static String userId() {
        return MyApplication.getInstance().getCurrentUser().getUserId();
    }

    private static String listing() throws Exception {
        // Lists BosStub's keys under the user id prefix, where that user's backups go.
        return bos("GET", "?prefix=" + userId() + "/", null);
    }

    private static AccountListActivity backedUp(String email) throws Exception {
        AccountListActivity activity = launch().get();
        login(activity, email, "123456");
        // store encrypts under 123456, matching the password used to log in here.
        AccountsTest.store(userId(), "weibo", "taobao");
        activity.onRefresh();
        clickMore(activity, activity.getString(R.string.backup_account));
        // Waits for the success toast instead of a fixed sleep, because the backup completes after
        // the click returns.
        waitFor(() -> "备份成功".equals(message()));
        return activity;
    }

    private static void logout(AccountListActivity activity, String email) {
        // The overflow entry titled with the email logs out once its dialog is confirmed.
        clickMore(activity, email);
        dialog().findViewById(R.id.dialog_sure).performClick();
    }

    @After
    public void noUpdate() throws Exception {
        // Puts back version code 3, named 1.0.2, so a newer version left by one test does not
        // bring an update offer into the next.
        bos("PUT", "/version.json", "{\"versionCode\":3,\"versionName\":\"1.0.2\"}");
    }

    @Test
    public void backupUploadsXmlUnderUserOnceAndNeedsData() throws Exception {
        AccountListActivity activity = backedUp("chen@example.cn");
        // A successful backup records its time, and the object key starts with the user id, then
        // the version name 1.0.2 and an underscore.
        assertTrue(AppSettings.getBackupDate(activity) > 0);
        assertTrue(listing().contains("\"key\":\"" + userId() + "/1.0.2_"));
        clickMore(activity, activity.getString(R.string.backup_account));
        // A second backup right after the first gets the just-now message.
        waitFor(() -> activity.getString(R.string.backup_just_now).equals(message()));

        logout(activity, "chen@example.cn");
        login(activity, "chu@example.cn", "123456");
        clickMore(activity, activity.getString(R.string.backup_account));
        // A fresh user with no accounts gets the no-data message.
        waitFor(() -> activity.getString(R.string.no_data_to_backup).equals(message()));
    }

    @Test
    public void loginRestoresBackupOrFailsOnAnotherPassword() throws Exception {
        AccountListActivity activity = backedUp("wei@example.cn");
        logout(activity, "wei@example.cn");
        login(activity, "wei@example.cn", "123456");
        // Logging back in restores the backup; the rows arrive later, so the list is polled until
        // both appear.
        waitFor(() -> sites(activity).size() == 2);
        assertEquals(Arrays.asList("taobao", "weibo"), sites(activity));

        logout(activity, "wei@example.cn");
        login(activity, "wei@example.cn", "654321");
        // With another password the login is refused with a wrong-password message, no user is set
        // and the list stays empty.
        waitFor(() -> "登录失败,密码错误".equals(message()));
        assertNull(MyApplication.getInstance().getCurrentUser());
        assertTrue(sites(activity).isEmpty());
    }

    @Test
    public void restoreReplacesLocalAccountsOrSaysNoBackup() throws Exception {
        AccountListActivity activity = backedUp("jiang@example.cn");
        AccountDao dao = new AccountDao(activity);
        Account edited = dao.queryAccounts(userId()).get(0);
        // A local edit after the backup shows that restore overwrites: both the restored list and
        // the reloaded database drop the edited site.
        edited.setSite("edited");
        dao.updateAccount(edited);
        activity.onRefresh();
        clickMore(activity, activity.getString(R.string.recover_account));
        assertEquals(activity.getString(R.string.cover_ask), message());
        dialog().findViewById(R.id.dialog_sure).performClick();
        waitFor(() -> "数据已恢复".equals(message()));
        assertEquals(Arrays.asList("taobao", "weibo"), sites(activity));
        activity.onRefresh();
        assertEquals(Arrays.asList("taobao", "weibo"), sites(activity));

        logout(activity, "jiang@example.cn");
        login(activity, "han@example.cn", "123456");
        clickMore(activity, activity.getString(R.string.recover_account));
        // A user who never backed up gets the no-backup message.
        waitFor(() -> "没有备份过数据".equals(message()));
    }

    @Test
    public void startBacksUpSilentlyAfterAWeek() throws Exception {
        Context context = context();
        login(launch().get(), "yang@example.cn", "123456");
        AccountsTest.store(userId(), "weibo");
        // 8 days in ms: 8 * 24 * 60 * 60 * 1000 = 691,200,000, past a week, so starting the app
        // backs up without any click.
        long eightDaysAgo = System.currentTimeMillis() - 8 * 24 * 60 * 60 * 1000L;
        AppSettings.saveBackupDate(context, eightDaysAgo);
        launch();
        waitFor(() -> AppSettings.getBackupDate(context) > eightDaysAgo);
        assertTrue(listing().contains(".xml"));
    }

    @Test
    public void newerVersionOffersDownloadAndOlderIsReplaced() throws Exception {
        String url = "http://127.0.0.1:8765/v1/account-book/app.apk";
        // Version code 4 with totalSize 2097152 bytes (2 MB) and a download URL on BosStub.
        bos("PUT", "/version.json", "{\"versionCode\":4,\"versionName\":\"1.0.3\",\"totalSize\":2097152,\"downloadUrl\":\"" + url + "\"}");
        AccountListActivity activity = launch().get();
        waitFor(() -> message().startsWith("检测到新版本v1.0.3，大小:2MB"));
        dialog().findViewById(R.id.dialog_sure).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is passed back by hand, with request code 105 and a granted result, which lets
        // the download start.
        activity.onRequestPermissionsResult(105, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor download = downloadManager.query(new DownloadManager.Query());
        assertTrue(download.moveToFirst());
        // The first queued download is for the offered URL.
        assertEquals(url, download.getString(download.getColumnIndex(DownloadManager.COLUMN_URI)));
        DownloadManager.Request request = shadowOf(downloadManager).getRequest(download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID)));
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        // After the request is marked failed, advancing the main looper 200 ms lets delayed
        // main-thread work run, and the progress dialog's tip then reads download failed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("下载失败", dialogText(R.id.pro_tip));

        bos("PUT", "/version.json", "{\"versionCode\":2,\"versionName\":\"1.0.1\"}");
        // With an older code 2 on BosStub, a fresh start writes its own version back: 1.0.2 with
        // an https download URL.
        launch();
        waitFor(() -> {
            try {
                String json = bos("GET", "/version.json", null);
                return json.contains("\"versionName\":\"1.0.2\"") && json.contains("\"downloadUrl\":\"https://");
            } catch (Exception e) {
                // bos gives null on a non-200 reply, which makes contains throw; both count as not
                // yet.
                return false;
            }
        });
    }

    @Test
    public void failedBackupOrRestoreClosesTheLoadingDialog() throws Exception {
        AccountListActivity activity = launch().get();
        login(activity, "zhao@example.cn", "123456");
        AccountsTest.store(userId(), "weibo");
        activity.onRefresh();
        BosClientConfiguration unreachable = new BosClientConfiguration();
        unreachable.setCredentials(new DefaultBceCredentials("ak", "sk"));
        unreachable.setEndpoint("http://127.0.0.1:9");
        // Endpoint port 9 with no retries and no delay makes calls fail fast.
        unreachable.setRetryPolicy(new DefaultRetryPolicy(0, 0));
        Field client = BosBackup.class.getDeclaredField("client");
        client.setAccessible(true);
        // The static client field is swapped by reflection, with null as the target because it is
        // static, so the app uses the unreachable client.
        client.set(null, new BosClient(unreachable));
        try {
            clickMore(activity, activity.getString(R.string.backup_account));
            waitFor(() -> message().startsWith("备份失败"));
            assertFalse(loadingDialog().isShowing());
            clickMore(activity, activity.getString(R.string.recover_account));
            dialog().findViewById(R.id.dialog_sure).performClick();
            waitFor(() -> message().startsWith("恢复失败"));
            assertFalse(loadingDialog().isShowing());
        } finally {
            // Cleared in any case so the unreachable client does not outlive this test.
            client.set(null, null);
        }
    }

    private static Dialog loadingDialog() {
        // Returns the first LoadingDialog among all dialogs shown so far, or null if none was
        // shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof LoadingDialog) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void xmlBackupRoundTrip() throws Exception {
        List<Account> accounts = AccountsTest.store("u", "weibo", "taobao");
        accounts.get(0).setEmail("li@example.cn");
        // The remark holds < & > so XML writing and reading must escape and unescape them.
        accounts.get(1).setRemark("备注 <&>");
        XmlBackup xmlBackup = new XmlBackup();
        xmlBackup.setFilePath(new File(context().getCacheDir(), "round.xml").getPath());
        xmlBackup.startBackup(accounts);
        List<Account> loaded = new ArrayList<>();
        xmlBackup.setCallback(loaded::addAll);
        // The assert right after startRestore expects the callback to have run before it returns.
        xmlBackup.startRestore();
        assertEquals(2, loaded.size());
        for (int i = 0; i < 2; i++) {
            Account expected = accounts.get(i);
            Account actual = loaded.get(i);
            // Compares every field, update time included, as lists so a failure shows them side by
            // side.
            assertEquals(Arrays.asList(expected.getSite(), expected.getUsername(), expected.getPassword(), expected.getEmail(), expected.getRemark(), expected.getUpdateTime()),
                    Arrays.asList(actual.getSite(), actual.getUsername(), actual.getPassword(), actual.getEmail(), actual.getRemark(), actual.getUpdateTime()));
        }
    }
}
