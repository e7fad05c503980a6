/*
 * Writes accounts to an XML file and reads such a file back, at the path given to setFilePath,
 * which both directions need first. startBackup writes each account as an element under one
 * accounts root. startRestore parses every account element into a new Account and hands the list
 * to the callback, if set, on the calling thread. The file holds neither row ids nor user ids, so
 * restored accounts carry id 0.
 */
package com.ixribex.am.backup;

import android.util.Xml;

import com.ixribex.am.entity.Account;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The backup file: one account element a row, its fields as attributes, passwords still encrypted.
 */
public class XmlBackup {

    /**
     * Attribute names in the same order as the values array built in startBackup; the two must
     * stay aligned.
     */
    private static final String[] FIELDS = {"site", "username", "password", "email", "remark", "updateTime"};

    public interface AccountsCallback {
        void onAccountsLoaded(List<Account> accounts);
    }

    private String filePath;
    private AccountsCallback callback;

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setCallback(AccountsCallback callback) {
        this.callback = callback;
    }

    public void startBackup(List<Account> accounts) throws Exception {
        try (OutputStream out = new FileOutputStream(filePath)) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "accounts");
            for (Account account : accounts) {
                serializer.startTag(null, "account");
                String[] values = {account.getSite(), account.getUsername(), account.getPassword(),
                        account.getEmail(), account.getRemark(), String.valueOf(account.getUpdateTime())};
                for (int i = 0; i < FIELDS.length; i++) {
                    // Null fields are left out, and on restore a missing attribute reads back as
                    // null, so nulls survive the round trip. updateTime is always written, since
                    // String.valueOf of a long always gives digits.
                    if (values[i] != null) {
                        serializer.attribute(null, FIELDS[i], values[i]);
                    }
                }
                serializer.endTag(null, "account");
            }
            serializer.endTag(null, "accounts");
            serializer.endDocument();
        }
    }

    public void startRestore() {
        List<Account> accounts = new ArrayList<>();
        try (InputStream in = new FileInputStream(filePath)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Walks every event to the end of the document; only account start tags are used, so
            // other elements are ignored.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "account".equals(parser.getName())) {
                    Account account = new Account();
                    account.setSite(parser.getAttributeValue(null, "site"));
                    account.setUsername(parser.getAttributeValue(null, "username"));
                    account.setPassword(parser.getAttributeValue(null, "password"));
                    account.setEmail(parser.getAttributeValue(null, "email"));
                    account.setRemark(parser.getAttributeValue(null, "remark"));
                    // A missing or non-numeric updateTime throws here; the whole restore then
                    // fails with IllegalStateException and the callback is not called.
                    account.setUpdateTime(Long.parseLong(parser.getAttributeValue(null, "updateTime")));
                    accounts.add(account);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("备份文件无法读取", e);
        }
        // Without a callback, the parsed list is discarded.
        if (callback != null) {
            callback.onAccountsLoaded(accounts);
        }
    }
}
