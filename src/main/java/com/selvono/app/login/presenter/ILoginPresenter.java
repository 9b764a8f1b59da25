/*
 * Operations a login presenter offers: log in, cancel its requests, list or remove saved users.
 */
package com.selvono.app.login.presenter;

public interface ILoginPresenter {

    void doLogin(String name, String pwd, boolean isSave);

    void stopTask();

    boolean showPullUser();

    void removeLoginUser(String userName);

}
