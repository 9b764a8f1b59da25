/*
 * Callbacks a login presenter uses to drive the login screen: messages, account fields, a list of
 * login users, navigation, exit dialog and animation.
 */
package com.selvono.app.login.view;

import android.content.Context;

import com.selvono.app.login.bean.LoginUser;

import java.util.List;

public interface ILoginView {

    void showToast(String content);

    void initAccount(String userCode, String password, boolean isFirstLogin);

    void goMain();

    void showSetNetwork();

    void refreshPullUserAdapter(List<LoginUser> listUser);

    void showExitDialog(boolean flag);


    void startAnimation();

    Context getContext();

    void stopAnimation();


}
