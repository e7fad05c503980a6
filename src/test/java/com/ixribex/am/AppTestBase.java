/*
 * Base for the Robolectric tests: it starts the app from its launcher intent and offers helpers
 * that click the toolbar's overflow menu, fill and confirm the newest dialog, read the list, and
 * wait on background work by pumping the main looper. UI work posted to the main looper runs only
 * when a helper calls idle, so helpers idle after every click. bos speaks HTTP to the same local
 * port that startBos opens.
 */
package com.ixribex.am;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.SubMenu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixribex.accountmanager.R;
import com.ixribex.am.activity.AccountListActivity;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import bosstub.BosStub;

/**
 * Starts the app from its launcher intent, with the BOS stand-in running, and drives it as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startBos() throws Exception {
        // Runs once per test class; port 8765 must match the base URL in bos.
        BosStub.start(8765);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static ActivityController<AccountListActivity> launch() {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // setup takes the activity through create, start and resume; some tests call launch only
        // for the work the app does on start.
        return Robolectric.buildActivity(AccountListActivity.class, intent).setup();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Lets worker threads finish and the main looper handle what they posted
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 seconds; the closing assert turns a timeout into a
        // test failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static SubMenu openMore(Activity activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The submenu is read after the open action and an idle pass, so its titles reflect the
        // current login state.
        menu.performIdentifierAction(R.id.action_other, 0);
        idle();
        return menu.findItem(R.id.action_other).getSubMenu();
    }

    protected static List<String> moreTitles(Activity activity) {
        SubMenu subMenu = openMore(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < subMenu.size(); i++) {
            titles.add(subMenu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    protected static void clickMore(Activity activity, String title) {
        SubMenu subMenu = openMore(activity);
        for (int i = 0; i < subMenu.size(); i++) {
            // Clicks every entry with that exact title; an unknown title clicks nothing and does
            // not fail.
            if (subMenu.getItem(i).getTitle().toString().equals(title)) {
                ((MenuBuilder) subMenu).performItemAction(subMenu.getItem(i), 0);
            }
        }
        idle();
    }

    protected static Dialog dialog() {
        // The newest dialog Robolectric has seen, which can be one already dismissed when the last
        // action opened none.
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogText(int id) {
        // Gives an empty string when there is no dialog or no such view, so asserts fail on the
        // text instead of throwing.
        TextView text = dialog() == null ? null : (TextView) dialog().findViewById(id);
        return text == null ? "" : text.getText().toString();
    }

    // What BaseActivity.showToast shows last
    protected static String message() {
        return dialogText(R.id.dialog_msg);
    }

    // Types the texts into the latest dialog's fields, then presses its sure button
    protected static void fillDialog(int[] ids, String... texts) {
        Dialog dialog = dialog();
        // Pairs ids and texts by index, so texts must have at least as many entries as ids.
        for (int i = 0; i < ids.length; i++) {
            ((EditText) dialog.findViewById(ids[i])).setText(texts[i]);
        }
        dialog.findViewById(R.id.dialog_sure).performClick();
        idle();
    }

    protected static void login(Activity activity, String email, String password) {
        clickMore(activity, activity.getString(R.string.login));
        // The same password goes into both boxes so the confirm check passes.
        fillDialog(new int[]{R.id.set_username, R.id.set_password, R.id.set_password_confirm}, email, password, password);
    }

    protected static List<String> sites(Activity activity) {
        ListView listView = activity.findViewById(R.id.listview);
        List<String> sites = new ArrayList<>();
        // Reads the adapter in display order, so lists compare top row first.
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            sites.add(((com.ixribex.am.entity.Account) listView.getAdapter().getItem(i)).getSite());
        }
        return sites;
    }

    // Talks to the BOS stand-in directly, to arrange and to check what it stores
    protected static String bos(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8765/v1/account-book" + path).openConnection();
        connection.setRequestMethod(method);
        // Only a non-null body is written, and setDoOutput must come before getOutputStream.
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // Any status other than 200 returns null instead of a body.
        if (connection.getResponseCode() != 200) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(out);
        }
        return out.toString("UTF-8");
    }
}
