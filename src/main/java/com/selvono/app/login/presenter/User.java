/*
 * Holds one contact's identity, display name and contact details, and derives a pinyin spelling
 * and a one-letter section key so lists can be grouped and sorted by name. Both constructors and
 * setName compute pinyin from the raw name through FirstNameParser and then set catelog by the
 * same rule, and compareTo orders users by that pinyin.
 */
package com.selvono.app.login.presenter;

import com.selvono.util.FirstNameParser;
import com.selvono.util.StringUtil;

public class User implements Comparable<User> {
    /**
     * User ID.
     */
    public String id;
    public String userId;
    private String name;
    /**
     * Pinyin.
     */
    public String pinyin;

    /**
     * Zero marks a user whose catelog is taken from the pinyin; any other value puts the user
     * under the "#" section.
     */
    public int type;

    /**
     * Thumbnail address.
     */
    public String imgUrl;
    public String phone;
    public String telPhone;
    public String mail;
    /**
     * Section key: the first pinyin character for type 0 with non-empty pinyin, "#" for any other
     * type, and left null for type 0 when pinyin is empty.
     */
    public String catelog;
    public String title;
    public String superName;
    public String orgName;
    public String getOrgName() {
		return orgName;
	}

    public User(String id, String displayName, int type, String imgUrl) {
        this.id = StringUtil.doEmpty(id);
        this.name = StringUtil.doEmpty(displayName);
        this.type = type;
        // Pinyin is derived from displayName as passed, not from the doEmpty result stored in
        // name.
        this.pinyin = FirstNameParser.converFullName(displayName);

        if (type == 0) {
            if (this.pinyin == null || "".equals(pinyin)) {
            } else {
                this.catelog = pinyin.substring(0, 1);
			}
        } else {
            this.catelog = "#";
        }
        // Unlike the longer constructor, imgUrl is stored without passing through doEmpty.
        this.imgUrl = imgUrl;
    }

    public User(String id, String displayName, int type, String imgUrl, String phone, String telPhone, String Mail) {
        this.id = StringUtil.doEmpty(id);
        this.name = StringUtil.doEmpty(displayName);
        this.type = type;
        this.pinyin = FirstNameParser.converFullName(displayName);

        if (type == 0) {
            if (this.pinyin == null || "".equals(pinyin)) {
            } else {
                this.catelog = pinyin.substring(0, 1);
            }
        } else {
            this.catelog = "#";
        }
        this.imgUrl = StringUtil.doEmpty(imgUrl);
        this.phone = StringUtil.doEmpty(phone);
        this.telPhone = StringUtil.doEmpty(telPhone);
        this.mail = StringUtil.doEmpty(Mail);
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return mail;
    }

    public String getTitle() {
        return title;
    }

    public String getSuperName() {
        return superName;
    }

    public void setName(String name) {
        if (!this.name.equals(name)) {
        }
        this.name = name;
        // Renaming recomputes pinyin and catelog so the section key and sort order follow the new
        // name.
        this.pinyin = FirstNameParser.converFullName(name);
        if (type == 0) {
            if (this.pinyin == null || "".equals(pinyin)) {
            } else {
                this.catelog = pinyin.substring(0, 1);
            }
        } else {
            this.catelog = "#";
        }
    }

    @Override
    public int compareTo(User another) {
        // Users with empty pinyin sort after the others: "" against "wang" gives 1, "wang" against
        // "" gives -1, and two non-empty values fall back to String order, so "li" comes before
        // "wang".
        if ("".equals(this.pinyin) && !"".equals(another.pinyin)) {
            return 1;
        } else if (!"".equals(this.pinyin) && "".equals(another.pinyin)) {
            return -1;
        } else
            return this.pinyin.compareTo(another.pinyin);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("用户ID : ").append(id).append(" 用户名:").append(name)
                .append(" 拼音 :").append(pinyin).append(" 类型，:").append(type).append(" 图片地址 :").append(imgUrl)
                .append(" 手机 :").append(phone).append(" 座机 :").append(telPhone).append(" 邮箱 :").append(mail)
                .append(" 分栏标识 :").append(catelog)
                .append(" 职位:").append(title)
                .append(" 直属上级:").append(superName)
                .append(" 部门:").append(orgName)
                .append(" userId :").append(userId)
        ;
        return sb.toString();
    }

}
