/*
 * Shows a title-less loading dialog at full screen width with a message that defaults to a
 * please-wait prompt. setMessage needs the dialog to have been shown first, since the message view
 * is looked up in onCreate.
 */
package com.ixribex.am.widght;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.ixribex.accountmanager.R;

/**
 * 加载对话框
 */
public class LoadingDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private TextView messageText;

    public LoadingDialog(Context context) {
        super(context);
        this.context = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private void bindViews() {
        messageText = (TextView) findViewById(R.id.load_dialog_message);
        messageText.setText("请稍候...");
    }

    private void initExtras() {

    }

    public void setMessage(String msg) {
        messageText.setText(msg);
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * The window background is made transparent so only the layout draws, and the width equals the
     * full screen width. bindViews writes the default text, so any setMessage call must come after
     * this point.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.load_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        getWindow().setLayout(dm.widthPixels,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        bindViews();
        initExtras();
    }
}
