/*
 * Collects an email address and a password entered twice, validates them in order, and stores a
 * new user. The password is kept as an MD5 hash DES-encrypted with a fixed key. Registration is
 * refused while AppSettings reports lock hours left. On success the user is saved through
 * AppSettings and made the current user on MyApplication, then the dialog closes and the listener
 * fires.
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
import com.ixribex.am.backup.EmailUtil;
import com.ixribex.am.backup.HashUtil;
import com.ixribex.am.entity.User;

public class RegisterDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private EditText usernameInput, passwordInput,
            confirmInput;
    private TextView tipText;
    private Button sureButton, cancelButton;
    private RegisterListener callback;

    public interface RegisterListener {
        void onRegistered();
    }

    public RegisterDialog(Context context) {
        super(context);
        this.context = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private void bindViews() {

        usernameInput = (EditText) findViewById(R.id.set_username);
        passwordInput = (EditText) findViewById(R.id.set_password);
        confirmInput = (EditText) findViewById(R.id.set_password_confirm);
        tipText = (TextView) findViewById(R.id.set_tip);
        sureButton = (Button) findViewById(R.id.dialog_sure);
        cancelButton = (Button) findViewById(R.id.dialog_cancel);
    }

    private void showTip(String message) {
        tipText.setVisibility(View.VISIBLE);
        tipText.setText(message);
    }

    /**
     * Saving happens before the user becomes current and before the dialog closes, so both are
     * done by the time the listener runs. The password passed in here is already encrypted.
     */
    private void saveAccount(String username, String password) {

        User user = new User();
        user.setUsername(username);
        user.setPassword(password);
        AppSettings.saveUser(context, user);

        MyApplication.getInstance().setCurrentUser(user);

        dismiss();

        if (callback != null) {
            callback.onRegistered();
        }

    }

    private void bindListeners() {

        sureButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public void setRegisterListener(RegisterListener callback) {
        this.callback = callback;
    }

    /**
     * Checks stop at the first failure, and each shows its own tip: email format, at least 6
     * characters, matching confirmation, then the lock. The email is validated untrimmed but
     * stored trimmed. The password length is counted on the raw text, while the hash is taken from
     * the trimmed text.
     */
    @Override
    public void onClick(View view) {

        if (view.equals(cancelButton)) {

            dismiss();

        } else if (view.equals(sureButton)) {

            String email = usernameInput.getText().toString();
            if (!(EmailUtil.isEmail(email))) {
                showTip("请输入正确的邮箱地址");
                return;
            }

            if (passwordInput.getText().length() < 6) {
                showTip("密码长度最少为6位");
                return;
            }

            if (!passwordInput.getText().toString()
                    .equals(confirmInput.getText().toString())) {
                showTip("两次密码不一致");
                return;
            }

            // A positive number of locked hours blocks registration and is shown through the
            // lock_tip format string; zero or less lets it proceed.
            int lockedHours = AppSettings.getLockedHoursLeft(context);
            if (lockedHours > 0) {

                showTip(String.format(
                        context.getString(R.string.lock_tip), lockedHours));
            } else {

                // PasswordCheckDialog and ResetPasswordDialog decrypt with this same literal, so
                // changing it here alone would stop stored passwords from verifying.
                String key = "CHANGEME";
                String pass = CryptoUtil.desEncrypt(
                        HashUtil.md5(passwordInput.getText().toString().trim()), key);
                saveAccount(usernameInput.getText().toString().trim(), pass);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the login_layout resource, which must provide the username, both password fields,
        // the tip and the button ids bound below.
        setContentView(R.layout.login_layout);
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
