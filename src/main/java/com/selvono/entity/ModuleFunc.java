/*
 * A function entry made of plain string fields with accessors, stored through LitePal's
 * DataSupport and Serializable. Identity rests on fid alone: equals and hashCode look at nothing
 * else. Two objects with the same fid therefore match in contains checks or a HashSet, whatever
 * their other fields hold.
 */
package com.selvono.entity;

import org.litepal.crud.DataSupport;

import java.io.Serializable;

/**
 * A function of a module (table modulefunc): its web package (zip, versions), icon, title and
 * routing key. Two functions are the same when their fid is, so list de-duplication works.
 */
public class ModuleFunc extends DataSupport implements Serializable {

    /**
     * A fixed id keeps serialized instances readable after fields are added.
     */
    private static final long serialVersionUID = 1L;

    private String mid;
    private String fid;
    private String zver;
    private String ver;
    /**
     * This may be an absolute url or a path; MainMoreAdapter puts the app host in front of any
     * value without "http".
     */
    private String icon;
    private String zip;
    private String title;
    private String fsid;
    private String status;
    /**
     * MainMoreAdapter uses this as the DataCache key whose value, parsed as an int, gives the
     * unread badge.
     */
    private String key;
    private String url;
    private String size;
    private String k2;
    private String isUpdate;

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getZver() {
        return zver;
    }

    public void setZver(String zver) {
        this.zver = zver;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFsid(String fsid) {
        this.fsid = fsid;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setK2(String k2) {
        this.k2 = k2;
    }

    public String getIsUpdate() {
        return isUpdate;
    }

    public void setIsUpdate(String isUpdate) {
        this.isUpdate = isUpdate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ModuleFunc)) {
            return false;
        }
        // An object whose fid is null equals no other object, not even another with a null fid;
        // only the same instance, caught above, matches.
        String other = ((ModuleFunc) o).fid;
        return fid != null && fid.equals(other);
    }

    @Override
    public int hashCode() {
        // A null fid falls back to the identity hash, which stays consistent with the
        // identity-only equals. Changing fid with setFid while the object sits in a hash set
        // changes its hash, so the set no longer finds it.
        return fid == null ? System.identityHashCode(this) : fid.hashCode();
    }
}
