/*
 * Shared names for the chat code: message type tags, extra keys and broadcast action strings. The
 * action strings are all built once, when the class is first initialised, by prefixing the app's
 * package name to a fixed suffix. Because that prefix comes from a runtime call, the ACTION_
 * fields are not compile-time constants. Reading any of them therefore runs that initialisation
 * and needs AppContext's instance to be available first.
 */
package com.selvono.util;

import com.selvono.AppContext;

public class IMPubConstant {
    /**
     * 消息key
     */
    public final static String IMMESSAGE_ENTITY = "immessage_entity";

    /**
     * 普通消息类型
     */
    public final static String SEND_DEFAULT = "IM_txt";
    /**
     * 语音消息类型
     */
    public final static String SEND_AUDIO = "IM_audio";
    /**
     * 图片消息类型
     */
    public final static String SEND_IMAGE = "IM_img";

    /**
     * 原图消息类型
     */
    public final static String SEND_ORIGINAL_IMAGE = "ORIGINAL_IMAGE";
    /**
     * 系统通知消息类型
     */
    public final static String SEND_SYS = "sys";
    /**
     * 文件消息类型
     */
    public final static String SEND_FILE = "IM_file";
    /**
     * 分享微应用类型
     */
    public final static String SEND_SHARE = "IM_share";

    /**
     * MQTT IMEI不同，服务端通知退出登录topic
     */
    public final static String MQTT_IMEI_LOGOUT_TOPIC = "imei_logout_topic";

    /**
     * 选择私信接收用户或者群聊被分享者、发起群聊选择成员
     */
    public static final String CHOOSE_LOCK_MEMBERS = "ChooseLockMembers";
    /**
     * 选择成员感叹号人员
     */
    public static final String CHOOSE_GANAPATI = "ChooseGanapati";
    /**
     * 消息未读人员列表
     */
    public static final String LIST_UNREAD = "UnreadPersonnelList";
    /**
     * Keys for intent extras naming the chat partner or the service, kept next to the action names
     * that carry them.
     */
    public final static String TARGET_ID = "target_id";
    public final static String SERVICE_ID = "service_id";
    /**
     * Evaluated once, during class initialisation, from the running app's package name plus a
     * trailing dot. Each ACTION_ value below depends on it, so all broadcast names are scoped to
     * this app; for a package named a.b, ACTION_EXIT is a.b.exit.
     */
    public final static String ACTION_PRE = AppContext.getInstance()
            .getPackageName() + ".";
    /**
     * The suffixes of these actions use dots, while the withdraw, head_getname, delete and count
     * actions further down use underscores or camel case. A receiver must match the exact string,
     * so keep each suffix as it is.
     */
    public final static String ACTION_UPDATE_USERS = ACTION_PRE
            + "update.users";
    public final static String ACTION_USER_STATE = ACTION_PRE + "user.state";
    public final static String ACTION_FRIEND_NOTICE = ACTION_PRE
            + "friend.notice";

    /**
     * Like every ACTION_ value, this is a plain concatenation, so changing a suffix changes the
     * action that senders and receivers must agree on.
     */
    public final static String ACTION_UPDATE_MSG_COUNT = ACTION_PRE
            + "update.msg.count";
    public final static String ACTION_DWLINE = ACTION_PRE + "dwline";
    public final static String ACTION_NEW_MESSAGE = ACTION_PRE + "new.message";
    public final static String ACTION_OFFLINE_MESSAGE = ACTION_PRE
            + "offline.message";
    public final static String ACTION_DELETE_HISTORY_MESSAGE = ACTION_PRE
            + "delete.history.message";
    public final static String ACTION_UPDATE_MESSAGE_STATE = ACTION_PRE
            + "update.message.state";
    public final static String ACTION_REFRESH_CHAT_MSG_LIST = ACTION_PRE
            + "refresh.chat.msg.list";
    public final static String ACTION_UPDATE_NOTICE = ACTION_PRE
            + "update.notice";
    /**
     * ACTION_EXIT_GROUP and ACTION_EXIT are distinct strings even though one suffix begins with
     * the other; receivers compare whole actions, not prefixes.
     */
    public final static String ACTION_TO_TOP = ACTION_PRE + "to.top";
    public final static String ACTION_UPDATE_GROUPS = ACTION_PRE
            + "update.groups";
    public final static String ACTION_EXIT_GROUP = ACTION_PRE + "exit.group";
    public final static String ACTION_EXIT = ACTION_PRE + "exit";
    /**
     * 保存草稿箱
     */
    public final static String ACTION_SAVE_DRAFT = ACTION_PRE + "save.draft";
    /**
     * 接收服务端通知，单聊消息撤回
     */
    public final static String ACTION_SINGLE_WITHDRAW_MESSAGE = ACTION_PRE
            + "single_withdraw.message";
    /**
     * 接收服务端通知，群聊消息撤回
     */
    public final static String ACTION_GROUP_WITHDRAW_MESSAGE = ACTION_PRE
            + "group_withdraw.message";
    /**
     * 消息分发器后台收到服务端消息撤回
     */
    public final static String ACTION_BACKGROUND_WITHDRAW_MESSAGE_KIM = ACTION_PRE
            + "background_withdraw_kim.message";
    /**
     * 消息分发器前台收到kim服务端消息撤回，改变消息状态
     */
    public final static String ACTION_FOREGROUND_WITHDRAW_MESSAGE_KIM = ACTION_PRE
            + "foreground_withdraw_kim.message";
    /**
     * 获取change的长按头像名字信息
     */
    public final static String ACTION_HEAD_GETNAME = ACTION_PRE
            + "head_getname";
    /**
     * 接受服务端群通知，删除冗余的记录
     */
    public final static String ACTION_DELETE_GROUP_NOTICE_HISTORY = ACTION_PRE
            + "delete_wrong_group";
    /**
     * 点击菜单删除消息
     */
    public final static String ACTION_DELETE_MESSAGE_IN_HISTORY = ACTION_PRE
            + "delete_message_in_history";
    /**
     * 消息分发器后台收到kim服务端删除消息
     */
    public final static String ACTION_DELETE_MESSAGE_IN_HISTORY_KIM = ACTION_PRE
            + "delete_message_in_history_kim";
    /**
     * 消息转发与删除
     */
    public final static String ACTION_TRANSPOND_MESSAGE = ACTION_PRE + "transpond_message";
    /**
     * 更新单聊未读消息数量
     */
    public final static String ACTION_SINGLE_UPDATAUNREADCOUNT = ACTION_PRE + "updataSingleUnReadCount";
    /**
     * 更新群聊未读消息数量
     */
    public final static String ACTION_GROUP_UPDATAUNREADCOUNT = ACTION_PRE + "updataGroupUnReadCount";
}
