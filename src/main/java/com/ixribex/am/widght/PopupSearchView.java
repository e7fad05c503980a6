/*
 * A full-screen, focusable popup that lists the accounts whose site contains a search key. The
 * adapter is built once on the result list, so dataChanged clears and refills that same list in
 * place and then notifies the adapter. The source list is kept by reference, so later changes to
 * it show up in the next search.
 */
package com.ixribex.am.widght;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ixribex.accountmanager.R;
import com.ixribex.am.adapter.AccountAdapter;
import com.ixribex.am.entity.Account;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索
 */
public class PopupSearchView extends PopupWindow {

    private ListView listView;
    private AccountAdapter adapter;
    private View view;
    private List<Account> datas;
    private List<Account> result = new ArrayList<>();

    public PopupSearchView(Context context, List<Account> datas) {

        super(context);
        this.datas = datas;
        view = LayoutInflater.from(context).inflate(R.layout.search_list, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        setHeight(ViewGroup.LayoutParams.FILL_PARENT);
        setFocusable(true);

        listView = (ListView) view.findViewById(R.id.search_list);
        adapter = new AccountAdapter(result, context);
        listView.setAdapter(adapter);
    }

    /**
     * A null or empty key empties the list. Otherwise matching uses String.contains, which is
     * case-sensitive: the key "book" matches the site "notebook" but not "Notebook".
     */
    public void dataChanged(String key) {

        if (key == null || key.length() == 0) {
            result.clear();
            adapter.notifyDataSetChanged();
        } else {

            result.clear();
            for (Account item : datas) {

                if (item.getSite().contains(key)) {
                    result.add(item);
                    adapter.notifyDataSetChanged();
                }
            }
            adapter.notifyDataSetChanged();
        }
    }
}
