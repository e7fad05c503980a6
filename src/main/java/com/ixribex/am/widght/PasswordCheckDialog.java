/*
 * Asks for the master password and checks it against the current user's stored hash. On success it
 * decrypts a value supplied by the caller and hands the plain result to the listener. The stored
 * user password is DES-decrypted with a fixed key to get an MD5 hash, which must equal the MD5 of
 * the typed text. That same MD5 then serves as the key for the caller's value. Each failed check
 * consumes one attempt from AppSettings, and the dialog closes when none remain.
 */
package com.ixribex.am.widght;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixribex.accountmanager.R;
import com.ixribex.am.app.AppSettings;
import com.ixribex.am.app.MyApplication;
import com.ixribex.am.backup.CryptoUtil;
import com.ixribex.am.backup.DensityUtil;
import com.ixribex.am.backup.HashUtil;

/**
 * 密码验证
 */
public class PasswordCheckDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private EditText passwordInput;
    private TextView tipText;
    private Button sureButton, cancelButton;
    private PasswordListener callback;
    private String password;
    private short maxRetries = 4;

    public interface PasswordListener {
        void onPasswordVerified(String password);
    }

    public PasswordCheckDialog(Context context) {
        super(context);
        this.context = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private void bindViews() {

        passwordInput = (EditText) findViewById(R.id.check_password);
        tipText = (TextView) findViewById(R.id.check_tip);
        sureButton = (Button) findViewById(R.id.dialog_sure);
        cancelButton = (Button) findViewById(R.id.dialog_cancel);
    }

    private void bindListeners() {

        sureButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Clears the input and consumes one attempt; the returned count is shown as the number of
     * attempts left. At zero or below the dialog is dismissed, and the tip text is set in either
     * case.
     */
    private void showWrongPasswordTip() {

        passwordInput.setText("");
        tipText.setVisibility(View.VISIBLE);
        int nowTimes = AppSettings.consumeInputTimes(context);
        if (nowTimes <= 0) {
            dismiss();
        }
        tipText.setText("密码错误,您还有" + nowTimes + "次机会");
    }

    public void setPasswordListener(PasswordListener passwordListener) {
        this.callback = passwordListener;
    }

    /**
     * The encrypted value to reveal. It is decrypted with the MD5 of the typed password, so it
     * must have been encrypted with that same key.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public void onClick(View view) {

        if (view.equals(cancelButton)) {
            dismiss();
        } else if (view.equals(sureButton)) {

            // The input is trimmed, so surrounding spaces are ignored in both the length checks
            // and the hash. Empty input is ignored without using an attempt. Anything shorter than
            // 6 characters costs an attempt without any decryption.
            String pass = passwordInput.getText().toString().trim();
            if (pass.length() == 0) {
                return;
            }

            if (pass.length() < 6) {
                showWrongPasswordTip();
                return;
            }

            // Any exception, whether from decryption or from a null current user, counts as a
            // wrong password and costs an attempt. The listener receives the decrypted value
            // before the dialog closes.
            try {
                String hash = CryptoUtil.desDecrypt(MyApplication.getInstance().getCurrentUser().getPassword(), "CHANGEME");
                if (!hash.equals(HashUtil.md5(pass))) {
                    showWrongPasswordTip();
                    return;
                }
                String result = CryptoUtil.desDecrypt(password, HashUtil.md5(pass));
                if (callback != null) {
                    callback.onPasswordVerified(result);
                }
                dismiss();
            } catch (Exception e) {
                showWrongPasswordTip();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_psw_layout);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        getWindow().setLayout(dm.widthPixels - DensityUtil.dip2px(context, 30),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        bindViews();
        bindListeners();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }
}
