/*
 * Shows one account, passed in as JSON under "account", and lets the user reveal, edit, save or
 * delete it. The password box stays empty until a PasswordCheckDialog verifies the master password
 * and sets passwordShown. Only after that does a save encrypt the typed password; otherwise the
 * stored ciphertext is kept. Save and delete both return the account as JSON with an action code,
 * 1 for updated and 2 for deleted, and then finish.
 */
package com.ixribex.am.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.ixribex.accountmanager.R;
import com.ixribex.am.app.AppSettings;
import com.ixribex.am.app.MyApplication;
import com.ixribex.am.backup.CryptoUtil;
import com.ixribex.am.dao.AccountDao;
import com.ixribex.am.entity.Account;
import com.ixribex.am.widght.PasswordCheckDialog;

import java.util.Date;

public class AccountDetailActivity extends BaseActivity implements View.OnClickListener {
    private Account account;
    private AccountDao accountDao;
    private EditText siteInput, usernameInput, passwordInput, emailInput, remarkInput;
    /**
     * Stays false until the password box is filled, so a save without revealing cannot overwrite
     * the stored password.
     */
    private boolean passwordShown = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_account_detail;
    }

    @Override
    protected void initViews() {
        siteInput = (EditText) findViewById(R.id.detail_site);
        usernameInput = (EditText) findViewById(R.id.detail_username);
        passwordInput = (EditText) findViewById(R.id.detail_password);
        emailInput = (EditText) findViewById(R.id.detail_email);
        remarkInput = (EditText) findViewById(R.id.detail_remark);
    }

    @Override
    protected void initData() {
        accountDao = new AccountDao(this);
        // The account arrives with its id and encrypted password, which the later update, delete
        // and reveal all rely on.
        account = JSON.parseObject(getIntent().getStringExtra("account"), Account.class);
        siteInput.setText(account.getSite());
        usernameInput.setText(account.getUsername());
        emailInput.setText(account.getEmail());
        remarkInput.setText(account.getRemark());
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.detail_show).setOnClickListener(this);
        findViewById(R.id.detail_save).setOnClickListener(this);
        findViewById(R.id.detail_delete).setOnClickListener(this);
    }

    /**
     * The caller tells the outcomes apart by the action extra; after a delete the account JSON
     * still holds the removed row's data.
     */
    private void finishWith(int action) {
        setResult(RESULT_OK, new Intent().putExtra("action", action).putExtra("account", JSON.toJSONString(account)));
        finish();
    }

    private void showPassword() {
        // While the lock from failed tries lasts, the dialog is skipped and a toast gives the
        // hours left, rounded up: 1 h 10 min left shows 2.
        int lockedHours = AppSettings.getLockedHoursLeft(this);
        if (lockedHours > 0) {
            showToast(String.format(getString(R.string.lock_tip), lockedHours));
            return;
        }
        PasswordCheckDialog dialog = new PasswordCheckDialog(this);
        // The dialog receives the ciphertext; the plain password arrives in onPasswordVerified.
        dialog.setPassword(account.getPassword());
        dialog.setPasswordListener(new PasswordCheckDialog.PasswordListener() {
            @Override
            public void onPasswordVerified(String password) {
                passwordShown = true;
                passwordInput.setEnabled(true);
                passwordInput.setText(password);
            }
        });
        dialog.show();
    }

    private void saveAccount() {
        account.setSite(siteInput.getText().toString().trim());
        account.setUsername(usernameInput.getText().toString().trim());
        account.setEmail(emailInput.getText().toString().trim());
        account.setRemark(remarkInput.getText().toString());
        // Without this check, a save made before revealing would store an encrypted empty string
        // in place of the password.
        if (passwordShown) {
            String key = CryptoUtil.desDecrypt(MyApplication.getInstance().getCurrentUser().getPassword(), "CHANGEME");
            account.setPassword(CryptoUtil.desEncrypt(passwordInput.getText().toString(), key));
        }
        account.setUpdateTime(new Date().getTime());
        accountDao.updateAccount(account);
        finishWith(1);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.detail_show) {
            showPassword();
        } else if (v.getId() == R.id.detail_save) {
            saveAccount();
        } else if (v.getId() == R.id.detail_delete) {
            // The row is deleted only when the confirm dialog's button is pressed.
            showConfirmDialog("确定要删除这个账号吗?", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    accountDao.deleteAccount(account.getId());
                    finishWith(2);
                }
            });
        }
    }
}
