/*
 * Shows the app name with its installed version and lets the user set a new master password
 * through ResetPasswordDialog. When the dialog reports the new password, each stored password of
 * the current user is decrypted with the old key and encrypted with a key derived from the new
 * password. The user record is then saved to the settings and to MyApplication, and the screen
 * finishes with RESULT_OK.
 */
package com.ixribex.am.activity;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.ixribex.accountmanager.R;
import com.ixribex.am.app.AppSettings;
import com.ixribex.am.app.MyApplication;
import com.ixribex.am.backup.CryptoUtil;
import com.ixribex.am.backup.HashUtil;
import com.ixribex.am.dao.AccountDao;
import com.ixribex.am.entity.Account;
import com.ixribex.am.entity.User;
import com.ixribex.am.widght.ResetPasswordDialog;

public class AboutActivity extends BaseActivity implements ResetPasswordDialog.ResetListener {
    private ResetPasswordDialog resetPasswordDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData() {
        // Stays empty if the package lookup fails, so the label then reads only the app name and "
        // v".
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.app_name) + " v" + versionName);
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.about_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each click; the field keeps the latest one so
                // onPasswordReset can dismiss it.
                resetPasswordDialog = new ResetPasswordDialog(AboutActivity.this);
                resetPasswordDialog.setCallback(AboutActivity.this);
                resetPasswordDialog.show();
            }
        });
    }

    // Every account of the user is encrypted again with the key of the new master password
    @Override
    public void onPasswordReset(String password) {
        User user = MyApplication.getInstance().getCurrentUser();
        // The user's password field holds the account key, encrypted with the fixed key string;
        // decrypting it gives the key that the rows are encrypted with now.
        String oldKey = CryptoUtil.desDecrypt(user.getPassword(), "CHANGEME");
        // The new key is the MD5 hex of the new password, 32 characters long.
        String newKey = HashUtil.md5(password);
        AccountDao accountDao = new AccountDao(this);
        for (Account account : accountDao.queryAccounts(user.getUserId())) {
            // Each password passes through plain text. One that does not decrypt with the old key
            // throws IllegalArgumentException out of the loop, and rows updated before it keep the
            // new key.
            account.setPassword(CryptoUtil.desEncrypt(CryptoUtil.desDecrypt(account.getPassword(), oldKey), newKey));
            accountDao.updateAccount(account);
        }
        // The new key is stored only after every row has been rewritten, encrypted with the same
        // fixed key string as before.
        user.setPassword(CryptoUtil.desEncrypt(newKey, "CHANGEME"));
        AppSettings.saveUser(this, user);
        // The in-memory user is replaced as well, because the other screens read the key from
        // MyApplication rather than from the settings.
        MyApplication.getInstance().setCurrentUser(user);
        resetPasswordDialog.dismiss();
        setResult(RESULT_OK);
        finish();
    }
}
