/*
 * Feeds a ListView from a list of accounts, with one platform two-line row per account. Row views
 * are reused when the list passes one back, and a subclass changes only the top line by overriding
 * siteText.
 */
package com.ixribex.am.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixribex.am.entity.Account;

import java.util.List;

/**
 * Rows of the account list: site, then username.
 */
public class AccountAdapter extends BaseAdapter {

    /**
     * The list is kept by reference, so changes to it appear after notifyDataSetChanged.
     */
    private List<Account> accounts;
    private Context context;

    public AccountAdapter(List<Account> accounts, Context context) {
        this.accounts = accounts;
        this.context = context;
    }

    protected CharSequence siteText(Account account) {
        return account.getSite();
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Account getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The account's database id serves as the row id.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated against the parent with attach false, so the ListView adds the row itself
            // while the layout parameters still fit the parent.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Account account = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(siteText(account));
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(account.getUsername());
        return convertView;
    }
}
