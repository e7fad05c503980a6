/*
 * Drives the account screens from the list activity as a user would. Each step starts a screen for
 * a result, opens it from the list's recorded intent, types into its fields, and feeds its finish
 * result back so the list refreshes. The logged-in user and its master password reach the tests
 * through MyApplication and SQLite, so checks read both the adapter and the stored rows. A screen
 * must be opened right after the list starts it, and returnTo may run only once that screen has
 * finished.
 */
package com.ixribex.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.ixribex.accountmanager.R;
import com.ixribex.am.activity.AboutActivity;
import com.ixribex.am.activity.AccountAddActivity;
import com.ixribex.am.activity.AccountDetailActivity;
import com.ixribex.am.activity.AccountListActivity;
import com.ixribex.am.app.MyApplication;
import com.ixribex.am.backup.CryptoUtil;
import com.ixribex.am.backup.HashUtil;
import com.ixribex.am.dao.AccountDao;
import com.ixribex.am.entity.Account;
import com.ixribex.am.widght.RegisterDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

public class AccountScreensTest extends AppTestBase {

    // Starts the activity the list asked for and hands its result back to the list
    private static <T extends Activity> T open(AccountListActivity list, Class<T> type) {
        // Takes the next pending start-for-result from Robolectric's record, so each call must
        // match exactly one screen the list has just started.
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds the screen from that same intent so any extras the list set reach it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void returnTo(AccountListActivity list, Activity screen) {
        // Fails early when saving or deleting was refused, since a screen that stayed open has no
        // result to hand back.
        assertTrue(screen.isFinishing());
        ShadowActivity shadow = shadowOf(screen);
        // Robolectric matches this result to the list's earlier request by the intent, so the
        // intent has to name the same screen class the list started.
        shadowOf(list).receiveResult(new Intent(list, screen.getClass()), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /**
     * Each form box is a composite view, and the text field inside it carries the id
     * edit_box_text.
     */
    private static void type(Activity activity, int boxId, String text) {
        ((EditText) activity.findViewById(boxId).findViewById(R.id.edit_box_text)).setText(text);
    }

    /**
     * Fills the site, a fixed username li and the password, saves, and hands the result back so
     * the new row shows in the list.
     */
    private static void add(AccountListActivity list, String site, String password) {
        clickMore(list, "添加账号");
        AccountAddActivity add = open(list, AccountAddActivity.class);
        type(add, R.id.add_site, site);
        type(add, R.id.add_username, "li");
        type(add, R.id.add_password, password);
        add.findViewById(R.id.add_save).performClick();
        returnTo(list, add);
    }

    private static AccountDetailActivity openFirst(AccountListActivity list) {
        ListView listView = list.findViewById(R.id.listview);
        // Position 0 is the top row, which the tests expect to be the latest added or edited
        // account.
        listView.performItemClick(null, 0, 0);
        return open(list, AccountDetailActivity.class);
    }

    private static String reveal(AccountDetailActivity detail, String master) {
        detail.findViewById(R.id.detail_show).performClick();
        idle();
        fillDialog(new int[]{R.id.check_password}, master);
        // Read after the dialog closes: the field still shows ****** when the master password was
        // wrong.
        return ((EditText) detail.findViewById(R.id.detail_password)).getText().toString();
    }

    private static AccountListActivity loggedIn(String email) {
        AccountListActivity list = launch().get();
        login(list, email, "master1");
        // Adding weibo before taobao leaves the list as taobao, weibo.
        add(list, "weibo", "wb-pass");
        add(list, "taobao", "tb-pass");
        return list;
    }

    private static List<Account> stored() {
        // Reads rows straight from SQLite for the current user, so a user must be logged in.
        return new AccountDao(context()).queryAccounts(MyApplication.getInstance().getCurrentUser().getUserId());
    }

    @Test
    public void addsAccountsEncryptedOnTopAndRefusesEmptySite() {
        AccountListActivity list = launch().get();
        // Before any login, the add item opens the register dialog instead of the add screen.
        clickMore(list, "添加账号");
        assertTrue(dialog() instanceof RegisterDialog);
        dialog().dismiss();

        login(list, "li@example.cn", "master1");
        add(list, "weibo", "wb-pass");
        add(list, "taobao", "tb-pass");
        assertEquals(Arrays.asList("taobao", "weibo"), sites(list));
        List<Account> stored = stored();
        assertEquals(2, stored.size());
        assertNotEquals("tb-pass", stored.get(0).getPassword());
        // Stored passwords are DES encrypted under the MD5 of the master password, so decrypting
        // with that key gives tb-pass back.
        assertEquals("tb-pass", CryptoUtil.desDecrypt(stored.get(0).getPassword(), HashUtil.md5("master1")));

        clickMore(list, "添加账号");
        AccountAddActivity add = open(list, AccountAddActivity.class);
        // Only the password is typed and the site stays empty, so saving is refused, the screen
        // stays open and no row is written.
        type(add, R.id.add_password, "pw");
        add.findViewById(R.id.add_save).performClick();
        assertFalse(add.isFinishing());
        assertEquals("网站和密码不能为空", message());
        assertEquals(2, stored().size());
    }

    @Test
    public void revealsPasswordWithMasterPasswordAndCountsWrongTries() {
        AccountListActivity list = loggedIn("zhou@example.cn");
        AccountDetailActivity detail = openFirst(list);
        assertEquals("taobao", ((EditText) detail.findViewById(R.id.detail_site)).getText().toString());
        assertEquals("******", reveal(detail, "wrong-master"));
        // A wrong master password keeps the field masked and uses up one try, so the tip counts 4
        // left.
        assertEquals("密码错误,您还有4次机会", dialogText(R.id.check_tip));
        dialog().dismiss();
        assertEquals("tb-pass", reveal(detail, "master1"));
    }

    @Test
    public void editedAccountIsSavedAndMovesToTop() {
        AccountListActivity list = loggedIn("wu@example.cn");
        ((ListView) list.findViewById(R.id.listview)).performItemClick(null, 1, 0);
        // Position 1 was weibo, the older account; saving the edit must move it above taobao.
        AccountDetailActivity detail = open(list, AccountDetailActivity.class);
        ((EditText) detail.findViewById(R.id.detail_username)).setText("li-new");
        detail.findViewById(R.id.detail_save).performClick();
        returnTo(list, detail);
        assertEquals(Arrays.asList("weibo", "taobao"), sites(list));
        Account top = (Account) ((ListView) list.findViewById(R.id.listview)).getAdapter().getItem(0);
        assertEquals("li-new", top.getUsername());
        assertEquals("li-new", stored().get(0).getUsername());
        // Changing the username leaves the encrypted password as it was.
        assertEquals("wb-pass", CryptoUtil.desDecrypt(stored().get(0).getPassword(), HashUtil.md5("master1")));
    }

    @Test
    public void deletedAccountLeavesListAndDatabase() {
        AccountListActivity list = loggedIn("zheng@example.cn");
        AccountDetailActivity detail = openFirst(list);
        detail.findViewById(R.id.detail_delete).performClick();
        idle();
        // Deleting asks first, and only the dialog's sure button removes the row.
        dialog().findViewById(R.id.dialog_sure).performClick();
        returnTo(list, detail);
        assertEquals(Arrays.asList("weibo"), sites(list));
        assertEquals(1, stored().size());
    }

    @Test
    public void masterPasswordChangeReencryptsAccounts() {
        AccountListActivity list = loggedIn("feng@example.cn");
        clickMore(list, "关于");
        AboutActivity about = open(list, AboutActivity.class);
        about.findViewById(R.id.about_reset).performClick();
        idle();
        int[] ids = {R.id.now_password, R.id.set_password, R.id.set_password_confirm};
        // Each refused attempt keeps the dialog open with its own tip: a wrong current password
        // costs a try, mast2 has only 5 characters, and master2 against master3 do not match.
        fillDialog(ids, "wrong-master", "master2", "master2");
        assertEquals("原密码不正确,您还有4次机会", dialogText(R.id.set_tip));
        fillDialog(ids, "master1", "mast2", "mast2");
        assertEquals("密码长度不能少于6位", dialogText(R.id.set_tip));
        fillDialog(ids, "master1", "master2", "master3");
        assertEquals("两次输入的密码不一致", dialogText(R.id.set_tip));
        fillDialog(ids, "master1", "master2", "master2");
        returnTo(list, about);
        assertEquals("密码修改成功", message());
        // Revealing with master2 gives tb-pass, so the stored password was re-encrypted under the
        // new key.
        assertEquals("tb-pass", reveal(openFirst(list), "master2"));
    }
}
