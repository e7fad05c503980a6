/*
 * Downloads an APK through the system DownloadManager, shows its progress in this dialog and
 * launches the package installer when it finishes. download() enqueues the request to a fixed file
 * in the app's external files folder and posts message 100. handleMessage then polls
 * refreshProgress every 200 ms until the download succeeds, fails or is cancelled. The cancelled
 * flag is shared by the poll loop and the cancel button, and once set it stops further polling.
 * refreshProgress touches views assigned in onCreate, so the dialog must be created before the
 * first poll runs.
 */
package com.ixribex.am.widght;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixribex.accountmanager.R;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 下载管理器对话框
 */
public class DownloadDialog extends Dialog implements Handler.Callback,
        View.OnClickListener {

    private Context context;
    private long downloadId;
    private DownloadManager downloadManager;
    private File apkFile;
    private Handler handler;
    private boolean cancelled;// 是否已经取消或下载失败

    private TextView tipText;
    private Button okButton, cancelButton;
    private ProgressBar progressBar;

    private String tag = getClass().getSimpleName();
    /**
     * One Query object is reused by every poll and re-filtered to the current download id each
     * time.
     */
    private DownloadManager.Query query = new DownloadManager.Query();
    /**
     * Formats megabytes with up to two decimals and an MB suffix: 3.5 becomes 3.5MB and 5.0
     * becomes 5MB.
     */
    private DecimalFormat format = new DecimalFormat("#.##MB");

    /**
     * Lets the caller learn the id that DownloadManager assigned, right after the request is
     * enqueued.
     */
    public interface DownloadStartListener {

        public void onEnqueued(long downloadId);
    }

    public DownloadDialog(Context context) {
        super(context);
        this.context = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Handler(Callback) binds to the looper of the constructing thread, so handleMessage and
        // its view updates run on that thread.
        handler = new Handler(this);
    }

    /**
     * Reads the download's row and returns true only when the status is successful. On failure it
     * sets cancelled and shows a failure tip; any other status returns false so polling continues.
     * Progress is shown only once the total size is known, that is, above zero. Example: 917,504
     * of 3,670,016 bytes gives 25 percent and a total of 3.5MB. The cursor is closed whether or
     * not a row was found.
     */
    private boolean refreshProgress() {
        boolean result = false;
        Cursor c = downloadManager.query(query.setFilterById(downloadId));
        if (c != null && c.moveToFirst()) {
            int downloadByte = c.getInt(c
                    .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int totalSize = c.getInt(c
                    .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            System.out.println("download:" + downloadByte);
            if (totalSize > 0) {
                progressBar.setMax(totalSize);
                progressBar.setProgress(downloadByte);
                float percent = downloadByte * 100f / totalSize;
                tipText.setText("正在下载：" + (int) percent + "%，总大小:"
                        + format.format(totalSize / 1024f / 1024f));
            }
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                result = true;
            } else if (status == DownloadManager.STATUS_FAILED) {
                cancelled = true;
                tipText.setText("下载失败");
            }
        }
        if (c != null) {
            c.close();
        }
        return result;
    }

    private void bindViews() {
        tipText = (TextView) findViewById(R.id.pro_tip);
        okButton = (Button) findViewById(R.id.pro_ok);
        cancelButton = (Button) findViewById(R.id.pro_cancel);
        progressBar = (ProgressBar) findViewById(R.id.pro_bar);
    }

    private void bindListeners() {
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    private void installApk() {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(context, "com.example.accountmanager.fileProvider", apkFile);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }

        context.startActivity(intent);
    }

    /**
     * Enqueues the download and starts polling. Any earlier temp.apk is deleted first, so each
     * download writes a fresh file at the same path that installApk and the cancel button later
     * use. A non-null listener receives the id before polling starts.
     */
    public void download(String appName, String downloadUrl, DownloadStartListener downloadStartListener) {

        System.out.println("下载地址:" + downloadUrl);
        downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(downloadUrl));
        apkFile = new File(context.getExternalFilesDir(null)
                + File.separator + "temp.apk");
        if (apkFile.exists()) {
            apkFile.delete();
        }
        request.setDestinationUri(Uri.fromFile(apkFile));
        request.setAllowedOverRoaming(false);
        request.setTitle("下载" + appName);
        request.setDescription("");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setMimeType("application/vnd.android.package-archive");
        downloadId = downloadManager.enqueue(request);

        if (downloadStartListener != null) {
            downloadStartListener.onEnqueued(downloadId);
        }

        // A delay of zero queues the first poll on the handler instead of running it inline.
        handler.sendEmptyMessageDelayed(100, 0);
    }

    /**
     * Each poll reschedules itself 200 ms later only while the download is neither cancelled nor
     * finished. On success the installer starts and the dialog closes. cancelled is checked again
     * after refreshProgress because that call sets it on failure. Returning false lets the
     * Handler's own handleMessage run too.
     */
    @Override
    public boolean handleMessage(Message msg) {

        if (msg.what == 100) {

            if (!cancelled) {

                if (refreshProgress()) {
                    installApk();
                    dismiss();
                } else if (!cancelled) {
                    handler.sendEmptyMessageDelayed(100, 200);
                }
            }
        }

        return false;
    }

    /**
     * OK only closes the dialog, while the download and the polling go on. Cancel sets cancelled
     * first so the next poll stops, then removes the download and deletes the partial file.
     */
    @Override
    public void onClick(View v) {

        if (v.equals(okButton)) {

            dismiss();

        } else if (v.equals(cancelButton)) {

            cancelled = true;
            downloadManager.remove(downloadId);
            if (apkFile != null) {
                apkFile.delete();
            }
            dismiss();
        }
    }

    /**
     * The width is the screen width minus 40 raw pixels (1080 becomes 1040), and the height wraps
     * the content.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_progress);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        getWindow().setLayout(dm.widthPixels - 40,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        bindViews();
        bindListeners();
    }
}
