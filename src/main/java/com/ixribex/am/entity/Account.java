/*
 * Holds one stored account: row id, site, username, password, e-mail, remark and change time in
 * milliseconds, plus a search key that SearchAdapter reads to mark a match. The password carries
 * Base64 ciphertext as produced by CryptoUtil, and the whole object is passed between screens as
 * JSON.
 */
package com.ixribex.am.entity;

public class Account {

    private int id;
    private String site;
    private String username;
    private String password;
    private String email;
    private String remark;
    private long updateTime;
    /**
     * Not a table column; AccountDao neither reads nor writes it.
     */
    private String searchKey;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }
}
