/*
 * Collects a new account from five input boxes, encrypts its password with the current user's key
 * and inserts it under that user's id. The saved account, which now carries its new row id, goes
 * back to the caller as JSON under "account" with RESULT_OK.
 */
package com.ixribex.am.activity;

import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.ixribex.accountmanager.R;
import com.ixribex.am.app.MyApplication;
import com.ixribex.am.backup.CryptoUtil;
import com.ixribex.am.dao.AccountDao;
import com.ixribex.am.entity.Account;
import com.ixribex.am.entity.User;
import com.ixribex.am.widght.EditBox;

import java.util.Date;

public class AccountAddActivity extends BaseActivity {
    private EditBox siteInput, usernameInput, passwordInput, emailInput, remarkInput;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_account_add;
    }

    @Override
    protected void initViews() {
        siteInput = (EditBox) findViewById(R.id.add_site);
        usernameInput = (EditBox) findViewById(R.id.add_username);
        passwordInput = (EditBox) findViewById(R.id.add_password);
        emailInput = (EditBox) findViewById(R.id.add_email);
        remarkInput = (EditBox) findViewById(R.id.add_remark);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.add_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAccount();
            }
        });
    }

    private void saveAccount() {
        // The site is checked after trimming but the password as typed, so a password made only of
        // spaces is accepted and stored unchanged.
        if (siteInput.getText().trim().length() == 0 || passwordInput.getText().length() == 0) {
            showToast("网站和密码不能为空");
            return;
        }
        User user = MyApplication.getInstance().getCurrentUser();
        // The account key is recovered from the user's stored password with the fixed key string.
        String key = CryptoUtil.desDecrypt(user.getPassword(), "CHANGEME");
        Account account = new Account();
        account.setSite(siteInput.getText().trim());
        account.setUsername(usernameInput.getText().trim());
        // Only the password is encrypted; the other fields are stored as text, and the remark
        // keeps its surrounding spaces.
        account.setPassword(CryptoUtil.desEncrypt(passwordInput.getText(), key));
        account.setEmail(emailInput.getText().trim());
        account.setRemark(remarkInput.getText());
        account.setUpdateTime(new Date().getTime());
        // insertAccount sets the account's id, which is why the result JSON is built after this
        // call.
        new AccountDao(this).insertAccount(user.getUserId(), account);
        setResult(RESULT_OK, new Intent().putExtra("account", JSON.toJSONString(account)));
        finish();
    }
}
