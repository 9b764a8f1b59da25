/*
 * Stand-in for the Sobot customer-service chat SDK, which no registry serves: the user details
 * handed to SobotApi.startSobotChat.
 */
package com.sobot.chat.api.model;

import java.io.Serializable;

public class Information implements Serializable {

    private boolean useVoice;
    private String uid;
    private String uname;
    private String realname;
    private String appkey;
    private boolean artificialIntelligence;

    public void setUseVoice(boolean useVoice) {
        this.useVoice = useVoice;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void setArtificialIntelligence(boolean artificialIntelligence) {
        this.artificialIntelligence = artificialIntelligence;
    }
}
