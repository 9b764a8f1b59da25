/*
 * Stand-in for the Sobot customer-service chat SDK, which no registry serves: the user details
 * handed to SobotApi.startSobotChat. The stand-in has no chat to pass them to, so none is kept.
 */
package com.sobot.chat.api.model;

public class Information {

    public void setUseVoice(boolean useVoice) {
    }

    public void setUid(String uid) {
    }

    public void setUname(String uname) {
    }

    public void setRealname(String realname) {
    }

    public void setAppkey(String appkey) {
    }

    public void setArtificialIntelligence(boolean artificialIntelligence) {
    }
}
