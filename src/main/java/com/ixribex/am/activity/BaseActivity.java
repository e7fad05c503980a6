/*
 * Base for the app's screens: onCreate sets the layout from getLayoutId, then calls initViews,
 * initData and initListeners in that order, and onDestroy closes any dialog it created. Each
 * activity creates at most one loading dialog and one confirm dialog, lazily, and reuses them;
 * showToast and showConfirmDialog share the same confirm dialog.
 */
package com.ixribex.am.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.ixribex.am.widght.ConfirmDialog;
import com.ixribex.am.widght.LoadingDialog;

public abstract class BaseActivity extends AppCompatActivity {
    private LoadingDialog loadingDialog;
    private ConfirmDialog confirmDialog;
    /**
     * getClass runs on the real instance, so the log tag is the subclass's simple name.
     */
    protected String tag = getClass().getSimpleName();

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected abstract void initData();

    protected abstract void initListeners();

    /**
     * Because the dialog is reused, a new call replaces the message and listener of one already
     * showing.
     */
    public void showConfirmDialog(String msg, View.OnClickListener listener) {
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(this);
        }
        confirmDialog.show();
        confirmDialog.showCancel();
        confirmDialog.setConfirmListener(listener);
        confirmDialog.setMessage(msg);
    }

    // Shows a message in the confirm dialog without a cancel button
    public void showToast(String msg) {
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(this);
        }
        confirmDialog.show();
        confirmDialog.hideCancel();
        // Clears any listener left by showConfirmDialog, so confirming a plain message does not
        // repeat an earlier action.
        confirmDialog.setConfirmListener(null);
        confirmDialog.setMessage(msg);
    }

    public void showLoadingDialog(String msg) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
        loadingDialog.setMessage(msg);
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            // Does nothing when no loading dialog has been created.
            loadingDialog.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(tag, "onCreate");
        super.onCreate(savedInstanceState);
        // The content view is set before the init hooks so that their findViewById calls find the
        // views.
        setContentView(getLayoutId());
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        Log.d(tag, "onDestroy");
        // Dialogs are closed before super.onDestroy so no dialog window outlives the activity.
        dismissLoadingDialog();
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        Log.d(tag, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Log.d(tag, "onResume");
        super.onResume();
    }

    @Override
    protected void onStart() {
        Log.d(tag, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d(tag, "onStop");
        super.onStop();
    }


}
