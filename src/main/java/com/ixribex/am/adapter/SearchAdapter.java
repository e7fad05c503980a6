/*
 * Colours the first occurrence of each account's search key in red within the site line of its
 * row. Everything else about the rows comes from AccountAdapter.
 */
package com.ixribex.am.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.ixribex.am.entity.Account;

import java.util.List;

/**
 * Search results: the account's searchKey is marked in its site.
 */
public class SearchAdapter extends AccountAdapter {

    public SearchAdapter(List<Account> accounts, Context context) {
        super(accounts, context);
    }

    @Override
    protected CharSequence siteText(Account account) {
        String site = account.getSite();
        String key = account.getSearchKey();
        // A null or empty key, or one that is not in the site, leaves the plain text. The match is
        // case-sensitive: site "github" with key "hub" colours characters 3 to 6.
        int start = key == null || key.length() == 0 ? -1 : site.indexOf(key);
        if (start < 0) {
            return site;
        }
        SpannableString text = new SpannableString(site);
        text.setSpan(new ForegroundColorSpan(Color.RED), start, start + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }
}
