/*
 * Shows the signed-in user's saved accounts in a list, and runs login, logout, add, edit, delete,
 * search, cloud backup, restore and app update from the toolbar menu. The in-memory list
 * `accounts` is shared by the list adapter, search filtering, backup and restore, and is changed
 * in place with the adapter notified afterwards. Background work such as the update check and
 * restore callbacks reports back by sending coded messages to `handler`, whose handleMessage shows
 * dialogs or refreshes the list. The `backedUp` flag suppresses a repeat backup until the list
 * changes; edits, additions, deletions and restores clear it. BaseActivity's onCreate calls
 * initViews, initData and initListeners in that order, so the toolbar and list view exist before
 * the adapters are built and data loads.
 */
package com.ixribex.am.activity;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixribex.accountmanager.R;
import com.ixribex.am.adapter.AccountAdapter;
import com.ixribex.am.adapter.SearchAdapter;
import com.ixribex.am.app.MyApplication;
import com.ixribex.am.backup.BosBackup;
import com.ixribex.am.backup.CryptoUtil;
import com.ixribex.am.backup.XmlBackup;
import com.ixribex.am.app.AppSettings;
import com.ixribex.am.dao.AccountDao;
import com.ixribex.am.entity.Account;
import com.ixribex.am.entity.User;
import com.ixribex.am.entity.Version;
import com.ixribex.am.widght.ConfirmDialog;
import com.ixribex.am.widght.DownloadDialog;
import com.ixribex.am.widght.MoreActionProvider;
import com.ixribex.am.widght.RegisterDialog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccountListActivity extends BaseActivity implements Handler.Callback, SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener, RegisterDialog.RegisterListener {
    /**
     * Created with the activity on the main thread, so it is bound to the main looper and
     * handleMessage runs there; worker threads use it to reach the UI.
     */
    private Handler handler = new Handler(this);
    /**
     * Backing list for accountAdapter; it is cleared and refilled rather than replaced, because
     * the adapter holds this same list.
     */
    private List<Account> accounts = new ArrayList<>();
    private AccountAdapter accountAdapter;
    private AccountDao accountDao;
    private ListView listView;
    private SearchView searchView;
    private MoreActionProvider moreActionProvider;
    /**
     * Set after a successful manual backup so that backupAccounts and silentBackup skip repeats;
     * cleared by any edit, add, delete, restore or password change.
     */
    private boolean backedUp = false;
    private SearchAdapter searchAdapter;
    /**
     * Backing list for searchAdapter, refilled by onQueryTextChange with the same Account objects
     * that are in accounts.
     */
    private List<Account> searchResults = new ArrayList<>();
    private MenuItem searchMenuItem;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Written by the update-check thread and read later on the main thread, when the update dialog
     * or the permission result starts a download.
     */
    private Version version;
    /**
     * Matched in onRequestPermissionsResult so the download resumes once storage permission is
     * granted.
     */
    private final int permissionRequestCode = 105;
    /**
     * -1 means no download has been enqueued; any other value is removed from DownloadManager in
     * onDestroy.
     */
    private long downloadId = -1;
    /**
     * Formats megabytes with at most two decimals and an MB suffix, e.g. 5.5 becomes "5.5MB".
     */
    private DecimalFormat sizeFormat = new DecimalFormat("#.##MB");


    private void showUpdateDialog(Context context) {
        // Converts bytes to megabytes: a total size of 5767168 bytes gives 5767168 / 1024 / 1024 =
        // 5.5, shown as "5.5MB".
        float sizeFl = version.getTotalSize() / 1024f / 1024f;
        String sizeStr = sizeFormat.format(sizeFl);
        StringBuilder sb = new StringBuilder();
        sb.append("检测到新版本v");
        sb.append(version.getVersionName());
        sb.append("，大小:");
        sb.append(sizeStr);
        sb.append("，是否要更新?");
        ConfirmDialog confirmDialog = new ConfirmDialog(context);
        confirmDialog.show();
        confirmDialog.setMessage(sb.toString());
        confirmDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writing to storage needs permission first; when it is missing the request goes
                // out and onRequestPermissionsResult starts the download on grant.
                if (ContextCompat.checkSelfPermission(AccountListActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(AccountListActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            permissionRequestCode);
                } else {
                    startDownload(getString(R.string.app_name), version);
                }
            }
        });
    }

    /**
     * Routes the text through handler with code 100, so it can be called from any thread and
     * always ends up as showToast on the main thread.
     */
    private void postMessage(String msg) {
        Message message = handler.obtainMessage();
        message.what = 100;
        message.obj = msg;
        handler.sendMessage(message);
    }

    /**
     * Returns without doing anything when there is no version yet, e.g. if the permission result
     * arrives before the update check has set it.
     */
    private void startDownload(String apkName, Version version) {
        if (apkName == null || version == null) {
            return;
        }
        final DownloadDialog downloadDialog = new DownloadDialog(this);
        downloadDialog.show();
        downloadDialog.download(apkName, version.getDownloadUrl(), new DownloadDialog.DownloadStartListener() {
            @Override
            public void onEnqueued(long downloadId) {
                // Kept so onDestroy can remove the pending download.
                AccountListActivity.this.downloadId = downloadId;
            }
        });
    }

    // Decrypting every password with the current user's key fails if the backup belongs to another password
    private boolean verifyPasswords(List<Account> accounts) {
        boolean passwordRight = true;
        try {
            String masterPassword = MyApplication.getInstance().getCurrentUser().getPassword();
            // The per-account key is stored encrypted: the master password is decrypted with a
            // fixed key string, and the result is the key for every account password.
            String key = CryptoUtil.desDecrypt(masterPassword, "CHANGEME");
            for (Account account : accounts) {
                // The decrypted value is discarded; only whether decryption throws matters, and
                // the first failure ends the loop with false.
                CryptoUtil.desDecrypt(account.getPassword(), key);
            }
        } catch (Exception e) {
            e.printStackTrace();
            passwordRight = false;
        }
        return passwordRight;
    }

    private void checkUpdate() {
        // Network calls run on a worker thread; an available update goes back through handler
        // because this thread must not touch views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    version = BosBackup.fetchVersionInfo();
                    // 3 is the version code this build describes for itself below: a higher
                    // published code offers an update, a lower one makes this build upload its own
                    // version info, and an equal one does nothing.
                    if (version.getVersionCode() > 3) {
                        Message message = handler.obtainMessage();
                        message.obj = version;
                        message.what = 500;
                        handler.sendMessage(message);
                    } else if (version.getVersionCode() < 3) {
                        Version currentVersion = new Version();
                        currentVersion.setVersionCode(3);
                        currentVersion.setVersionName("1.0.2");
                        currentVersion.setVersionDesc(getString(R.string.version_desc));
                        currentVersion.setDownloadUrl("https://downloads.example/account_book.apk");
                        BosBackup.uploadVersion(currentVersion);
                    }
                } catch (Exception e) {
                    // Any failure, including a null version, is only printed, so no update prompt
                    // appears.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void showLoginDialog() {
        final RegisterDialog registerDialog = new RegisterDialog(this);
        registerDialog.setRegisterListener(this);
        registerDialog.show();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getTitle());
        toolbar.inflateMenu(R.menu.menu_main);
        Menu menu = toolbar.getMenu();
        MenuItem itemOther = menu.findItem(R.id.action_other);
        // The overflow actions come from MoreActionProvider; every action except About first
        // requires a current user and otherwise opens the login dialog.
        moreActionProvider = (MoreActionProvider) MenuItemCompat.getActionProvider(itemOther);
        moreActionProvider.setLoginText(getString(R.string.login));
        moreActionProvider.setLoginMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (MyApplication.getInstance().getCurrentUser() == null) {
                    showLoginDialog();
                } else {
                    showConfirmDialog(getString(R.string.logout_ask), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            logout();
                        }
                    });
                }
                // Returning false leaves the click unconsumed, so normal menu handling still runs.
                return false;
            }
        });
        moreActionProvider.setAddMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (MyApplication.getInstance().getCurrentUser() == null) {
                    showLoginDialog();
                } else {
                    Intent intent = new Intent(AccountListActivity.this, AccountAddActivity.class);
                    // Request code 100 is matched in onActivityResult to insert the new account at
                    // the top.
                    startActivityForResult(intent, 100);
                }
                return false;
            }
        });
        moreActionProvider.setBackupMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (MyApplication.getInstance().getCurrentUser() == null) {
                    showLoginDialog();
                } else {
                    backupAccounts();
                }
                return false;
            }
        });
        moreActionProvider.setRecoverMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (MyApplication.getInstance().getCurrentUser() == null) {
                    showLoginDialog();
                } else {
                    // A restore overwrites all local accounts, so confirmation is asked only when
                    // there is something to overwrite.
                    if (accounts.size() > 0) {
                        showConfirmDialog(getString(R.string.cover_ask), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showLoadingDialog(getString(R.string.recovering));
                                recoverAccounts();
                            }
                        });
                    } else {
                        showLoadingDialog(getString(R.string.recovering));
                        recoverAccounts();
                    }
                }
                return false;
            }
        });
        moreActionProvider.setAboutMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(AccountListActivity.this, AboutActivity.class);
                // Request code 103 with RESULT_OK is treated in onActivityResult as a password
                // change: accounts are reloaded and silently backed up.
                startActivityForResult(intent, 103);
                return false;
            }
        });
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(this);
        // The action-view expand and collapse listener is used from API 14; older versions only
        // get the SearchView close callback to restore the full list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    listView.setAdapter(accountAdapter);
                    TextView emptyView = (TextView) findViewById(R.id.empty_view);
                    emptyView.setText(getString(R.string.accounts_empty));
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // While searching, the list shows searchAdapter; the empty-view text switches
                    // to the search hint only when accounts exist, so an empty account list keeps
                    // its own message.
                    listView.setAdapter(searchAdapter);
                    if (accounts.size() > 0) {
                        TextView emptyView = (TextView) findViewById(R.id.empty_view);
                        emptyView.setText(getString(R.string.search_empty));
                    }
                    // Each search starts with no results until text is typed.
                    searchResults.clear();
                    searchAdapter.notifyDataSetChanged();
                    return true;
                }
            });
        } else {
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    listView.setAdapter(accountAdapter);
                    TextView emptyView = (TextView) findViewById(R.id.empty_view);
                    emptyView.setText(getString(R.string.accounts_empty));
                    return false;
                }
            });
        }
    }

    /**
     * Reloads from the database for the current user; with no user the list is left as it is.
     */
    private void refreshAccounts() {
        if (MyApplication.getInstance().getCurrentUser() != null) {
            accounts.clear();
            accounts.addAll(accountDao.queryAccounts(MyApplication.getInstance().getCurrentUser().getUserId()));
            accountAdapter.notifyDataSetChanged();
        }
        // Stops the refresh spinner in every case, including when no user is logged in.
        swipeRefreshLayout.setRefreshing(false);
    }


    // Runs a silent backup when the last one is at least a week old
    private void checkAutoBackup() {
        long backupTime = AppSettings.getBackupDate(this);
        // 0 means no backup date was recorded, so there is no automatic backup before the first
        // successful one.
        if (backupTime != 0) {
            Log.i(tag, "上次备份时间:" + new Date(backupTime).toString());
            long now = new Date().getTime();
            long durationMills = now - backupTime;
            // Whole days rounded down: a gap of 7.9 days counts as 7 and triggers the backup,
            // while 6.9 days counts as 6 and does not.
            long durationDays = durationMills / 1000 / 60 / 60 / 24;
            if (durationDays >= 7) {
                System.out.println("已经有" + durationDays + "天没有备份了,将执行静默备份");
                silentBackup();
            }
        }
    }

    /**
     * Manual backup through BosBackup; on success it stores the time that checkAutoBackup measures
     * from and sets backedUp.
     */
    private void backupAccounts() {
        if (accounts.size() == 0) {
            postMessage(getString(R.string.no_data_to_backup));
        } else if (backedUp) {
            postMessage(getString(R.string.backup_just_now));
        } else {
            if (MyApplication.getInstance().getCurrentUser() == null) {
                postMessage(getString(R.string.without_login));
            }
            showLoadingDialog("正在备份");
            BosBackup.backupAccounts(this, MyApplication.getInstance().getCurrentUser().getUserId(), accounts, new BosBackup.BackupCallback() {
                @Override
                public void onSuccess() {
                    AppSettings.saveBackupDate(AccountListActivity.this, new Date().getTime());
                    dismissLoadingDialog();
                    postMessage("备份成功");
                    backedUp = true;
                }

                @Override
                public void onError(String error) {
                    dismissLoadingDialog();
                    postMessage(error);
                }
            });
        }
    }

    /**
     * Same checks and upload as backupAccounts, but without dialogs or messages and without
     * setting backedUp; with no current user it does nothing.
     */
    private void silentBackup() {
        if (accounts.size() == 0) {
            Log.d(tag, "没有数据可备份");
        } else if (backedUp) {
            Log.d(tag, "刚刚已经备份过");
        } else {
            if (MyApplication.getInstance().getCurrentUser() != null) {
                BosBackup.backupAccounts(this, MyApplication.getInstance().getCurrentUser().getUserId(), accounts, new BosBackup.BackupCallback() {
                    @Override
                    public void onSuccess() {
                        AppSettings.saveBackupDate(AccountListActivity.this, new Date().getTime());
                        Log.i(tag, "静默备份成功");
                    }

                    @Override
                    public void onError(String error) {
                        Log.i(tag, "静默备份失败:" + error);
                    }
                });
            }
        }
    }

    /**
     * Restore chain: find the user's latest backup, download it into app storage, parse it with
     * XmlBackup, check that its passwords decrypt with this user's key, then replace the user's
     * database rows and the in-memory list. Success sends code 200 and a key mismatch sends 400.
     */
    private void recoverAccounts() {
        final User user = MyApplication.getInstance().getCurrentUser();
        if (user != null) {
            try {
                BosBackup.fetchLatestBackups(user.getUserId(), new BosBackup.RestoreCallback() {
                    @Override
                    public void onError(String error) {
                        dismissLoadingDialog();
                        AccountListActivity.this.postMessage(error);
                    }

                    @Override
                    public void onBackupsFound(String backupUrl, String versionName, String dateStr) {
                        if (backupUrl != null) {
                            // The file name is the URL part after the last slash, e.g.
                            // ".../u1/backup.xml" gives "backup.xml".
                            final String fileName = backupUrl.substring(backupUrl.lastIndexOf("/") + 1);
                            final String localFile = getFilesDir() + File.separator + fileName;
                            // Parsing starts right after this call returns and reads the file at
                            // localFile.
                            BosBackup.downloadBackup(backupUrl, localFile);
                            XmlBackup xmlBackup = new XmlBackup();
                            xmlBackup.setCallback(new XmlBackup.AccountsCallback() {
                                @Override
                                public void onAccountsLoaded(List<Account> backupedAccounts) {
                                    if (verifyPasswords(backupedAccounts)) {
                                        Log.i(tag, "size:" + backupedAccounts.size());
                                        backedUp = false;
                                        // Delete followed by insert makes the stored accounts
                                        // equal to the backup contents.
                                        accountDao.deleteAllAccounts(MyApplication.getInstance().getCurrentUser().getUserId());
                                        accountDao.insertAccounts(MyApplication.getInstance().getCurrentUser().getUserId(), backupedAccounts);
                                        accounts.clear();
                                        accounts.addAll(backupedAccounts);
                                        new File(localFile).delete();
                                        // The adapter refresh and dismissal of the loading dialog
                                        // happen in handleMessage on the main thread.
                                        handler.sendEmptyMessage(200);
                                        Log.i(tag, "recover successfully");
                                    } else {
                                        // Code 400 logs the user out, because the backup was
                                        // encrypted under a different master password.
                                        handler.sendEmptyMessage(400);
                                    }
                                }
                            });
                            xmlBackup.setFilePath(localFile);
                            xmlBackup.startRestore();
                        } else {
                            dismissLoadingDialog();
                            AccountListActivity.this.postMessage("没有备份过数据");
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                dismissLoadingDialog();
            }
        }
    }

    /**
     * Clears this user's local rows, saved login and current user, then empties the list; the
     * cloud backups are not touched here.
     */
    private void logout() {
        // Must run before setCurrentUser(null), because it reads the current user's id.
        accountDao.deleteAllAccounts(MyApplication.getInstance().getCurrentUser().getUserId());
        AppSettings.saveUser(getApplicationContext(), null);
        MyApplication.getInstance().setCurrentUser(null);
        moreActionProvider.setLoginText(getString(R.string.login));
        accounts.clear();
        accountAdapter.notifyDataSetChanged();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_account_list;
    }

    @Override
    protected void initViews() {
        initToolbar();
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        listView = (ListView) findViewById(R.id.listview);
        listView.setEmptyView(findViewById(R.id.empty_view));
    }

    @Override
    protected void initData() {
        // Starts the background update check first; its result arrives later through handler.
        checkUpdate();
        if (MyApplication.getInstance().getCurrentUser() != null) {
            moreActionProvider.setLoginText(MyApplication.getInstance().getCurrentUser().getUsername());
        }
        accountDao = new AccountDao(this);
        // Both adapters wrap the shared lists, so they are built once and later changes only
        // notify them.
        if (accountAdapter == null) {
            accountAdapter = new AccountAdapter(accounts, this);
        }
        if (searchAdapter == null) {
            searchAdapter = new SearchAdapter(searchResults, this);
        }
        listView.setAdapter(accountAdapter);
        refreshAccounts();
        // Runs after refreshAccounts so that a silent backup sees the loaded list.
        checkAutoBackup();
    }

    @Override
    protected void initListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from whichever adapter is on the list, so it works for both the full list
                // and search results.
                Account account = (Account) (parent.getAdapter().getItem(position));
                Intent intent = new Intent(AccountListActivity.this, AccountDetailActivity.class);
                String jsonStr = JSON.toJSONString(account);
                // The account is passed as JSON; request code 101 brings back an edit or a
                // deletion.
                intent.putExtra("account", jsonStr);
                startActivityForResult(intent, 101);
            }
        });
    }

    @Override
    public void onRegistered() {
        // Called by RegisterDialog after login; if the server holds a backup for this user, code
        // 300 starts a restore.
        moreActionProvider.setLoginText(MyApplication.getInstance().getCurrentUser().getUsername());
        BosBackup.checkBackupExists(MyApplication.getInstance().getCurrentUser().getUserId(), new BosBackup.ExistsCallback() {
            @Override
            public void onResult(boolean exists) {
                if (exists) {
                    handler.sendEmptyMessage(300);
                }
            }
        });
    }

    // 100: show message, 200: restore done, 300: restore after login, 400: wrong password, 500: update available
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 100) {
            showToast((String) msg.obj);
        } else if (msg.what == 200) {
            accountAdapter.notifyDataSetChanged();
            dismissLoadingDialog();
            showToast("数据已恢复");
        } else if (msg.what == 300) {
            showLoadingDialog("正在登录...");
            recoverAccounts();
        } else if (msg.what == 400) {
            dismissLoadingDialog();
            logout();
            postMessage("登录失败,密码错误");
        } else if (msg.what == 500) {
            showUpdateDialog(this);
        }
        // Returning false lets the Handler also run its own handleMessage.
        return false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101 && resultCode == RESULT_OK) {
            // The action extra means 0 for no change, 1 for updated and 2 for deleted.
            int action = data.getIntExtra("action", 0);
            if (action == 0) {
                return;
            }

            if (action == 1) {
                backedUp = false;
                String json = data.getStringExtra("account");
                Account updateDtl = JSON.parseObject(json, Account.class);
                for (Account account : accounts) {
                    // Matched by id; the updated entry moves to the top, and the break right after
                    // the remove stops the for-each loop over the changed list.
                    if (account.getId() == updateDtl.getId()) {
                        account.setSite(updateDtl.getSite());
                        account.setUsername(updateDtl.getUsername());
                        account.setUpdateTime(updateDtl.getUpdateTime());
                        account.setPassword(updateDtl.getPassword());
                        account.setEmail(updateDtl.getEmail());
                        account.setRemark(updateDtl.getRemark());
                        accounts.remove(account);
                        accounts.add(0, account);
                        break;
                    }
                }
                accountAdapter.notifyDataSetChanged();
            }
            if (action == 2) {
                backedUp = false;
                String json = data.getStringExtra("account");
                Account delDtl = JSON.parseObject(json, Account.class);
                for (Account account : accounts) {
                    if (account.getId() == delDtl.getId()) {
                        // The break right after the remove stops the for-each loop from going on
                        // over the changed list.
                        accounts.remove(account);
                        break;
                    }
                }
                accountAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == 100 && resultCode == RESULT_OK) {
            backedUp = false;
            String json = data.getStringExtra("account");
            Account account = JSON.parseObject(json, Account.class);
            // New accounts go to position 0, so the newest is listed first.
            accounts.add(0, account);
            accountAdapter.notifyDataSetChanged();
        } else if (requestCode == 103 && resultCode == RESULT_OK) {
            backedUp = false;
            postMessage("密码修改成功");
            refreshAccounts();
            silentBackup();
        }

        // Every return from another screen closes the search view; on API 14+ the collapse
        // listener then puts back the full-list adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            searchMenuItem.collapseActionView();
        } else {
            searchView.onActionViewCollapsed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // DownloadManager.remove cancels the download if it is still running and deletes any
        // downloaded file.
        if (downloadId != -1) {
            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            downloadManager.remove(downloadId);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // An empty query shows no results rather than all accounts.
        if (newText == null || newText.length() == 0) {
            searchResults.clear();
            searchAdapter.notifyDataSetChanged();
        } else {
            searchResults.clear();
            searchAdapter.notifyDataSetChanged();
            for (Account account : accounts) {
                // Case-sensitive substring match on the site only: "mail" matches "gmail.com" but
                // not "Mail". searchKey is set on matches and cleared on the rest, so no key from
                // an earlier query stays on an account.
                if (account.getSite().contains(newText)) {
                    account.setSearchKey(newText);
                    searchResults.add(account);
                    searchAdapter.notifyDataSetChanged();
                } else {
                    account.setSearchKey(null);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submit does nothing extra, because results already follow each keystroke.
        return true;
    }

    @Override
    public void onRefresh() {
        refreshAccounts();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        System.out.println("requestCode:" + requestCode);
        // grantResults can be empty if the request is interrupted; that case and a denial both
        // show the refusal message.
        if (requestCode == permissionRequestCode && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The download uses the version that the update-check thread set.
            startDownload(getString(R.string.app_name), version);
        } else {
            postMessage("你拒绝了下载权限,将无法下载");
        }
    }
}
