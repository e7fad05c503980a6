/*
 * Shows a title-less confirmation dialog with a message and sure/cancel buttons. The view fields
 * are assigned only in onCreate, which runs when the dialog is first shown. Because of that,
 * setMessage, hideCancel and showCancel must be called after show(). Both buttons dismiss the
 * dialog, and only the sure button then notifies the listener set through setConfirmListener.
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
import android.widget.TextView;

import com.ixribex.accountmanager.R;
import com.ixribex.am.backup.DensityUtil;

/**
 * 确认对话框
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private TextView messageText;
    private Button sureButton, cancelButton;
    private View.OnClickListener confirmListener;

    public ConfirmDialog(Context context) {
        super(context);
        this.context = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private void bindViews() {

        messageText = (TextView) findViewById(R.id.dialog_msg);
        sureButton = (Button) findViewById(R.id.dialog_sure);
        cancelButton = (Button) findViewById(R.id.dialog_cancel);
    }

    private void bindListeners() {

        sureButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * GONE removes the cancel button from the layout so the sure button can take its space;
     * showCancel reverses this.
     */
    public void hideCancel() {
        cancelButton.setVisibility(View.GONE);
    }

    public void setConfirmListener(View.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setMessage(String msg) {
        messageText.setText(msg);
    }

    public void showCancel() {
        cancelButton.setVisibility(View.VISIBLE);
    }

    /**
     * The dialog is dismissed before the listener runs, so the listener is free to open another
     * dialog. The listener receives the sure button as its view. With a null listener the button
     * just closes the dialog.
     */
    @Override
    public void onClick(View view) {

        if (view.equals(cancelButton)) {
            dismiss();
        } else if (view.equals(sureButton)) {
            dismiss();
            if (confirmListener != null)
                confirmListener.onClick(sureButton);
        }
    }

    /**
     * The window background is made transparent so the layout's own background shows. The width is
     * the screen width minus the pixel value DensityUtil gives for 30 dp, and the height wraps the
     * content. Views are bound before listeners because bindListeners uses the button fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_dialog_layout);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        getWindow().setLayout(dm.widthPixels - DensityUtil.dip2px(context, 30),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        bindViews();
        bindListeners();
    }
}
