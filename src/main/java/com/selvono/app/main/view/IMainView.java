/*
 * Contract a main screen implements: supplying a Context, showing profile info, toggling more
 * content, and showing task, CRM-message and audit counts.
 */
package com.selvono.app.main.view;

import android.content.Context;

public interface IMainView {
    Context getContext();

    void initMyInfo();

    void showMore();

    void hideMore();

    void setTaskNum(int num);

    void setCRMMsg(int unreadCount);

    void setAuditNum(int todoTaskCount);
}
