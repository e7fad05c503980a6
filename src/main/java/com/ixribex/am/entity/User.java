package com.ixribex.am.entity;

import com.ixribex.am.backup.HashUtil;

public class User {

    private String username;
    private String password;
    private String userId;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    // Derived from the e-mail when not set, so the same e-mail finds its accounts and backups again
    public String getUserId() {
        if (userId == null && username != null) {
            return HashUtil.md5(username);
        }
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
