/*
 * Holds one release as described by the version.json document the tests put on BosStub; the fields
 * are named like that document's keys, with plain getters and setters and no checks.
 */
package com.ixribex.am.entity;

public class Version {

    private int versionCode;
    private String versionName;
    private String versionDesc;
    private String downloadUrl;
    /**
     * Size in bytes: BackupTest stores 2097152 here and expects the offer to read 2MB, since
     * 2097152 / 1024 / 1024 = 2.
     */
    private long totalSize;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionDesc() {
        return versionDesc;
    }

    public void setVersionDesc(String versionDesc) {
        this.versionDesc = versionDesc;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
