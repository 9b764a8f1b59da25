package com.selvono.app.login.bean;

import org.litepal.crud.DataSupport;

/**
 * An account remembered on the login screen (table loginuser). The password is empty when the
 * user did not ask to save it.
 */
public class LoginUser extends DataSupport {

    private String userName;
    private String password;

    LoginUser() {
    }

    public LoginUser(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
