/*
 * Checks the list screen, the login dialog, search and logout, plus the edit box and search popup
 * widgets. The store helper writes accounts straight into SQLite through the DAO, bypassing the
 * screens, so tests call onRefresh before reading the list; BackupTest reuses it to seed data. Its
 * passwords are encrypted under 123456, the password these tests log in with.
 */
package com.ixribex.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixribex.accountmanager.R;
import com.ixribex.am.activity.AccountAddActivity;
import com.ixribex.am.activity.AccountListActivity;
import com.ixribex.am.app.AppSettings;
import com.ixribex.am.app.MyApplication;
import com.ixribex.am.backup.CryptoUtil;
import com.ixribex.am.backup.HashUtil;
import com.ixribex.am.dao.AccountDao;
import com.ixribex.am.entity.Account;
import com.ixribex.am.widght.PopupSearchView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

public class AccountsTest extends AppTestBase {

    // Accounts in SQLite as the app keeps them, passwords encrypted with the key of "123456"
    static List<Account> store(String userId, String... sites) {
        List<Account> accounts = new java.util.ArrayList<>();
        for (int i = 0; i < sites.length; i++) {
            Account account = new Account();
            account.setSite(sites[i]);
            account.setUsername("user" + i);
            account.setPassword(CryptoUtil.desEncrypt("pw" + i, HashUtil.md5("123456")));
            // Update times rise with the index (1000, 1001, ...), so the list shows newest first:
            // weibo, taobao appear as taobao, weibo.
            account.setUpdateTime(1000 + i);
            accounts.add(account);
        }
        new AccountDao(context()).insertAccounts(userId, accounts);
        // Returns the list built here, so callers can compare it with what the app reads back.
        return accounts;
    }

    @Test
    public void opensFromLauncherWithToolbarMenuAndEmptyText() {
        AccountListActivity activity = launch().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("账号本", toolbar.getTitle().toString());
        assertTrue(toolbar.getMenu().findItem(R.id.action_search).isVisible());
        // Before login the first overflow entry is the login item; after login the user's email
        // takes its place.
        assertEquals(Arrays.asList("登录", "添加账号", "备份账号", "恢复账号", "关于"), moreTitles(activity));
        assertEquals(activity.getString(R.string.accounts_empty), ((TextView) activity.findViewById(R.id.empty_view)).getText().toString());
    }

    @Test
    public void loginShowsEachTipThenLogsIn() {
        AccountListActivity activity = launch().get();
        int[] ids = {R.id.set_username, R.id.set_password, R.id.set_password_confirm};
        clickMore(activity, "登录");
        // Each attempt breaks one rule and gets that rule's tip: no @ in the email, a 5-character
        // password, and a confirm that differs.
        fillDialog(ids, "wang.example.cn", "123456", "123456");
        assertEquals("请输入正确的邮箱地址", dialogText(R.id.set_tip));
        fillDialog(ids, "wang@example.cn", "12345", "12345");
        assertEquals("密码长度最少为6位", dialogText(R.id.set_tip));
        fillDialog(ids, "wang@example.cn", "123456", "1234567");
        assertEquals("两次密码不一致", dialogText(R.id.set_tip));
        fillDialog(ids, "wang@example.cn", "123456", "123456");
        // A valid attempt closes the dialog and makes the email both the current user and the
        // first menu title.
        assertTrue(!dialog().isShowing());
        assertEquals("wang@example.cn", MyApplication.getInstance().getCurrentUser().getUsername());
        assertEquals("wang@example.cn", moreTitles(activity).get(0));
    }

    @Test
    public void restartKeepsUserAndRefreshReloadsAccounts() {
        AccountListActivity activity = launch().get();
        login(activity, "zhao@example.cn", "123456");
        String userId = MyApplication.getInstance().getCurrentUser().getUserId();
        // Rows written behind the list's back only appear after onRefresh.
        store(userId, "weibo", "taobao");
        activity.onRefresh();
        assertEquals(Arrays.asList("taobao", "weibo"), sites(activity));

        // Clearing the user and running onCreate again acts as a restart: the user comes back
        // without a new login, and a fresh list loads their accounts.
        MyApplication.getInstance().setCurrentUser(null);
        MyApplication.getInstance().onCreate();
        AccountListActivity restarted = launch().get();
        assertEquals("zhao@example.cn", moreTitles(restarted).get(0));
        assertEquals(Arrays.asList("taobao", "weibo"), sites(restarted));
    }

    @Test
    public void searchMarksMatchingSitesAndCollapseShowsAll() {
        AccountListActivity activity = launch().get();
        login(activity, "qian@example.cn", "123456");
        store(MyApplication.getInstance().getCurrentUser().getUserId(), "gmail", "hotmail", "github");
        activity.onRefresh();
        MenuItem searchItem = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        searchItem.expandActionView();
        ((SearchView) MenuItemCompat.getActionView(searchItem)).setQuery("mail", false);
        ListView listView = activity.findViewById(R.id.listview);
        // mail matches hotmail and gmail but not github; hotmail has the later update time, so it
        // comes first.
        assertEquals(Arrays.asList("hotmail", "gmail"), sites(activity));
        View row = listView.getAdapter().getView(0, null, listView);
        Spanned site = (Spanned) ((TextView) row.findViewById(android.R.id.text1)).getText();
        ForegroundColorSpan mark = site.getSpans(0, site.length(), ForegroundColorSpan.class)[0];
        // The highlight starts where the match starts: mail sits at index 3 in hotmail.
        assertEquals(3, site.getSpanStart(mark));
        searchItem.collapseActionView();
        // Collapsing the search view brings back all three accounts.
        assertEquals(3, sites(activity).size());
    }

    @Test
    public void logoutDeletesLocalAccountsAndShowsLogin() {
        AccountListActivity activity = launch().get();
        login(activity, "sun@example.cn", "123456");
        String userId = MyApplication.getInstance().getCurrentUser().getUserId();
        store(userId, "weibo");
        activity.onRefresh();
        clickMore(activity, "sun@example.cn");
        // The overflow entry titled with the email is the logout item, and it asks for
        // confirmation first.
        assertEquals(activity.getString(R.string.logout_ask), message());
        dialog().findViewById(R.id.dialog_sure).performClick();
        assertTrue(sites(activity).isEmpty());
        // Logout removes the user's rows from SQLite and the saved user, not just the list.
        assertTrue(new AccountDao(activity).queryAccounts(userId).isEmpty());
        assertNull(AppSettings.getUser(activity));
        assertEquals("登录", moreTitles(activity).get(0));
    }

    @Test
    public void editBoxAndPopupSearchWidgets() {
        AccountAddActivity activity = Robolectric.buildActivity(AccountAddActivity.class).setup().get();
        EditText password = activity.findViewById(R.id.add_password).findViewById(R.id.edit_box_text);
        EditText remark = activity.findViewById(R.id.add_remark).findViewById(R.id.edit_box_text);
        assertEquals("密码", password.getHint().toString());
        // 128 | 1 is TYPE_TEXT_VARIATION_PASSWORD with TYPE_CLASS_TEXT, so the password box masks
        // its text.
        assertEquals(128 | 1, password.getInputType());
        assertEquals(3, remark.getMaxLines());
        View clear = activity.findViewById(R.id.add_password).findViewById(R.id.edit_box_clear);
        // The clear button stays hidden while the box is empty, shows once it has text, and
        // empties the box when clicked.
        assertEquals(View.INVISIBLE, clear.getVisibility());
        password.setText("abc");
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", password.getText().toString());

        // Stored under user u, which needs no login; the popup only gets the returned list.
        List<Account> accounts = store("u", "gmail", "hotmail", "github");
        PopupSearchView popup = new PopupSearchView(activity, accounts);
        // dataChanged filters by site text, leaving 2 of the 3 rows.
        popup.dataChanged("mail");
        assertEquals(2, ((ListView) popup.getContentView().findViewById(R.id.search_list)).getAdapter().getCount());
    }
}
