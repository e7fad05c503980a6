/*
 * Keeps accounts in one SQLite table, each row tagged with the id of the user it belongs to, and
 * maps rows to Account objects and back. Every query filters by user_id or by the row id. Each
 * query method gets the database from the helper and leaves it open. A new AccountDao is created
 * for each use, but all of them open the same file, accounts.db, at schema version 1.
 */
package com.ixribex.am.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixribex.am.entity.Account;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts of each user in SQLite; passwords stay as encrypted as they come.
 */
public class AccountDao extends SQLiteOpenHelper {

    private static final String TABLE = "account";

    public AccountDao(Context context) {
        super(context, "accounts.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column is AUTOINCREMENT, so the ids of deleted rows are not handed out again, and
        // the first id is 1.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT,"
                + " site TEXT, username TEXT, password TEXT, email TEXT, remark TEXT, update_time INTEGER)");
    }

    /**
     * There is nothing to migrate while the version passed to the constructor stays 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Leaves out id and user_id, so an update cannot move a row to another user, and insertAccount
     * adds user_id itself.
     */
    private ContentValues values(Account account) {
        ContentValues values = new ContentValues();
        values.put("site", account.getSite());
        values.put("username", account.getUsername());
        values.put("password", account.getPassword());
        values.put("email", account.getEmail());
        values.put("remark", account.getRemark());
        values.put("update_time", account.getUpdateTime());
        return values;
    }

    // Newest first
    public List<Account> queryAccounts(String userId) {
        List<Account> accounts = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, null, "user_id = ?", new String[]{userId},
                null, null, "update_time DESC, id DESC");
        while (cursor.moveToNext()) {
            Account account = new Account();
            account.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            account.setSite(cursor.getString(cursor.getColumnIndexOrThrow("site")));
            account.setUsername(cursor.getString(cursor.getColumnIndexOrThrow("username")));
            account.setPassword(cursor.getString(cursor.getColumnIndexOrThrow("password")));
            account.setEmail(cursor.getString(cursor.getColumnIndexOrThrow("email")));
            account.setRemark(cursor.getString(cursor.getColumnIndexOrThrow("remark")));
            account.setUpdateTime(cursor.getLong(cursor.getColumnIndexOrThrow("update_time")));
            accounts.add(account);
        }
        cursor.close();
        return accounts;
    }

    // Gives the account the id of its new row
    public void insertAccount(String userId, Account account) {
        ContentValues values = values(account);
        values.put("user_id", userId);
        // insert returns -1 on failure, and that value then becomes the account's id.
        account.setId((int) getWritableDatabase().insert(TABLE, null, values));
    }

    /**
     * Inserts one row per account, each in its own write, and gives each list element its new id.
     */
    public void insertAccounts(String userId, List<Account> accounts) {
        for (Account account : accounts) {
            insertAccount(userId, account);
        }
    }

    public void updateAccount(Account account) {
        // Matches on id only; an account that was never inserted has id 0 and updates no row.
        getWritableDatabase().update(TABLE, values(account), "id = ?", new String[]{String.valueOf(account.getId())});
    }

    public void deleteAccount(int id) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    public void deleteAllAccounts(String userId) {
        // Removes all of the user's accounts in one statement.
        getWritableDatabase().delete(TABLE, "user_id = ?", new String[]{userId});
    }
}
