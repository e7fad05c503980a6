/*
 * Asks for the current password and a new one entered twice, then verifies the current one against
 * the stored hash. Verification DES-decrypts the current user's stored password with the fixed key
 * and compares the result with the MD5 of the typed current password. A wrong current password
 * consumes an attempt from AppSettings and closes the dialog when none remain. On success the
 * trimmed new password goes to the callback as plain text, and the dialog does not dismiss itself.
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
 * 重设密码
 */
public class ResetPasswordDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private EditText nowPasswordInput, newPasswordInput, confirmInput;
    private TextView tipText;
    private Button sureButton, cancelButton;
    private ResetListener callback;

    public interface ResetListener {

        public void onPasswordReset(String password);
    }

    public ResetPasswordDialog(Context context) {
        super(context);
        this.context = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private void bindViews() {

        nowPasswordInput = (EditText) findViewById(R.id.now_password);
        newPasswordInput = (EditText) findViewById(R.id.set_password);
        confirmInput = (EditText) findViewById(R.id.set_password_confirm);
        sureButton = (Button) findViewById(R.id.dialog_sure);
        cancelButton = (Button) findViewById(R.id.dialog_cancel);
        tipText = (TextView) findViewById(R.id.set_tip);
    }

    private void showTip(String message) {
        tipText.setVisibility(View.VISIBLE);
        tipText.setText(message);
    }

    public void setCallback(ResetListener callback) {
        this.callback = callback;
    }

    private void bindListeners() {

        sureButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * With no current user the sure button does nothing. Both passwords need at least 6 characters
     * counted on the raw text, and the new and confirm fields must match exactly before the stored
     * hash is checked.
     */
    @Override
    public void onClick(View view) {

        if (view.equals(cancelButton)) {

            dismiss();
        } else if (view.equals(sureButton)) {

            if (MyApplication.getInstance().getCurrentUser() == null) {
                return;
            }

            if (nowPasswordInput.getText().length() < 6 ||
                    newPasswordInput.getText().length() < 6) {
                showTip("密码长度不能少于6位");
                return;
            }

            if (!newPasswordInput.getText().toString().equals(confirmInput.getText().toString())) {

                showTip("两次输入的密码不一致");
                return;
            }

            try {
                String result = CryptoUtil.desDecrypt(
                        MyApplication.getInstance().getCurrentUser().getPassword(), "CHANGEME");
                if (!result.equals(HashUtil.md5(nowPasswordInput.getText().toString().trim()))) {
                    // The count returned after consuming an attempt is shown as the attempts left.
                    // At zero or below the dialog is dismissed, and the tip is still set.
                    int nowTimes = AppSettings.consumeInputTimes(context);
                    if (nowTimes <= 0) {
                        dismiss();
                    }
                    showTip("原密码不正确,您还有" + nowTimes + "次机会");
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // Reached only after the current password matched; the dialog stays open unless the
            // callback closes it.
            if (callback != null) {
                callback.onPasswordReset(newPasswordInput.getText().toString().trim());
            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_psw_layout);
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
