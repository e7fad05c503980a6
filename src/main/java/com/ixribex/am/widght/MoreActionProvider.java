/*
 * Supplies an action-bar item that opens a submenu of five entries: login, add account, backup,
 * recover and about. Callers set each entry's click listener and the login title through the
 * setters. Those values are read only when the submenu is prepared, so changes take effect the
 * next time it opens. No custom action view is supplied, so the item appears as a plain menu item
 * with a submenu.
 */
package com.ixribex.am.widght;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.ixribex.accountmanager.R;

public class MoreActionProvider extends ActionProvider {

    private Context context;
    private MenuItem.OnMenuItemClickListener aboutMenuItemClickListener;
    private MenuItem.OnMenuItemClickListener addMenuItemClickListener;
    private MenuItem.OnMenuItemClickListener backupMenuItemClickListener;
    private MenuItem.OnMenuItemClickListener loginMenuItemClickListener;
    private MenuItem.OnMenuItemClickListener recoverMenuItemClickListener;
    private String loginText;

    public MoreActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Returning true makes the framework call onPrepareSubMenu before the submenu is shown.
     */
    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public View onCreateActionView() {
        return null;
    }

    /**
     * Clearing first means the entries are rebuilt, not appended again, each time the submenu
     * opens, and the login title and listeners are read fresh from the fields. Items appear in the
     * order they are added. An entry whose listener was never set gets null and has no click
     * handler of its own.
     */
    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        subMenu.clear();
        subMenu.add(loginText).setIcon(
                R.drawable.ic_person).setOnMenuItemClickListener(loginMenuItemClickListener);
        subMenu.add(context.getString(R.string.add_account)).setIcon(
                R.drawable.actionbar_add_icon).setOnMenuItemClickListener(addMenuItemClickListener);
        subMenu.add(context.getString(R.string.backup_account)).setIcon(
                R.drawable.ic_file).setOnMenuItemClickListener(backupMenuItemClickListener);
        subMenu.add(context.getString(R.string.recover_account)).setIcon(
                R.drawable.ic_recover).setOnMenuItemClickListener(recoverMenuItemClickListener);
        subMenu.add(context.getString(R.string.about)).setIcon(
                R.drawable.ic_about).setOnMenuItemClickListener(aboutMenuItemClickListener);
    }

    public void setAboutMenuItemClickListener(MenuItem.OnMenuItemClickListener aboutMenuItemClickListener) {
        this.aboutMenuItemClickListener = aboutMenuItemClickListener;
    }

    public void setAddMenuItemClickListener(MenuItem.OnMenuItemClickListener addMenuItemClickListener) {
        this.addMenuItemClickListener = addMenuItemClickListener;
    }

    public void setBackupMenuItemClickListener(MenuItem.OnMenuItemClickListener backupMenuItemClickListener) {
        this.backupMenuItemClickListener = backupMenuItemClickListener;
    }

    public void setLoginMenuItemClickListener(MenuItem.OnMenuItemClickListener loginMenuItemClickListener) {
        this.loginMenuItemClickListener = loginMenuItemClickListener;
    }

    /**
     * The login entry's title comes from this string rather than from a resource, so it can change
     * between openings.
     */
    public void setLoginText(String loginText) {
        this.loginText = loginText;
    }

    public void setRecoverMenuItemClickListener(MenuItem.OnMenuItemClickListener recoverMenuItemClickListener) {
        this.recoverMenuItemClickListener = recoverMenuItemClickListener;
    }
}
