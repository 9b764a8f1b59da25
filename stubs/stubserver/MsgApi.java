/*
 * Stand-in for the CRM back end, which can't be had here: the message centre's HTTP API
 * (/api/v3/..., on the message-centre host). Log-in checks the seed user and opens a session
 * (mchlSessions), whose token the other calls carry in X-xSimple-AuthToken; a token the server no
 * longer knows (the user logged in elsewhere) gets code 200, the client's forced offline. Messages
 * queued for a user (mchlMessages: kind sys or im, version) are handed out in pages of count and
 * stay queued until msgReport acknowledges their version. Success is code 0. Also the action
 * collector of collect.example:9712 (UserCollection), which keeps each list it is sent (appActions).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static stubserver.CrmServer.each;
import static stubserver.CrmServer.texts;

final class MsgApi {

    /**
     * The path of the message-centre host (LoginPresenter's EncryptCenter.setMchlHost, whose
     * trailing slash and the API path's leading one arrive as one).
     */
    static final String BASE = "/mchl/jsse";

    private MsgApi() {
    }

    static void register() {
        CrmServer.open("POST", BASE + "/api/v3/mchl/login", MsgApi::login);
        CrmServer.open("POST", BASE + "/api/v3/mchl/logout", MsgApi::logout);
        CrmServer.open("POST", BASE + "/api/v3/chat_group/group_list", req -> withUser(req, u -> groupList(req, u)));
        CrmServer.open("POST", BASE + "/api/v3/receive/getMsgs", req -> withUser(req, u -> messages(req, u, "sys")));
        CrmServer.open("POST", BASE + "/api/v3/receive/getIMMsgs", req -> withUser(req, u -> messages(req, u, "im")));
        CrmServer.open("POST", BASE + "/api/v3/msgReport/msgReport", req -> withUser(req, u -> report(req, u)));
        CrmServer.open("POST", "/jsse/api/appaction", MsgApi::appAction);
    }

    interface UserHandler {
        CrmServer.Reply handle(JSONObject user) throws Exception;
    }

    static CrmServer.Reply answer(int code, String msg, Object data) throws Exception {
        return CrmServer.json(new JSONObject().put("code", code).put("msg", msg).put("data", data));
    }

    /** The session's user, else the forced-offline answer. */
    private static CrmServer.Reply withUser(CrmServer.Req req, UserHandler h) throws Exception {
        JSONObject s = req.state.find("mchlSessions", "token", req.header("X-xSimple-AuthToken"));
        JSONObject user = s == null ? null : req.state.user(s.optString("login"));
        if (user == null || user.optBoolean("disabled")) {
            return answer(200, "offline", JSONObject.NULL);
        }
        return h.handle(user);
    }

    /** {loginName, password}: one session per user; a new log-in ends the one before. */
    private static CrmServer.Reply login(CrmServer.Req req) throws Exception {
        JSONObject body = req.json();
        JSONObject user = req.state.user(body.optString("loginName"));
        if (user == null || user.optBoolean("disabled") || !user.optString("password").equals(body.optString("password"))) {
            return answer(1, "用户名或密码错误", JSONObject.NULL);
        }
        String login = user.optString("login");
        drop(req.state.table("mchlSessions"), "login", login);
        String token = req.state.newSession(login);
        req.state.table("mchlSessions").put(new JSONObject().put("login", login).put("token", token));
        return answer(0, "success", new JSONObject().put("authToken", token).put("loginName", login)
                .put("userSystem", "crm").put("id", user.optString("empId")));
    }

    private static CrmServer.Reply logout(CrmServer.Req req) throws Exception {
        drop(req.state.table("mchlSessions"), "token", req.header("X-xSimple-AuthToken"));
        return answer(0, "success", new JSONObject());
    }

    private static void drop(JSONArray table, String field, String value) {
        for (int i = table.length() - 1; i >= 0; i--) {
            if (value.equals(table.optJSONObject(i).optString(field))) {
                table.remove(i);
            }
        }
    }

    /** data.list: the chat groups the user belongs to. */
    private static CrmServer.Reply groupList(CrmServer.Req req, JSONObject user) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject g : each(req.state.table("chatGroups"))) {
            if (texts(g.optJSONArray("members")).contains(user.optString("login"))) {
                list.put(new JSONObject().put("id", g.optString("id")).put("name", g.optString("name")));
            }
        }
        return answer(0, "success", new JSONObject().put("list", list));
    }

    /** {count}: the oldest unacknowledged messages of the kind; clientMaxVer is the page's last. */
    private static CrmServer.Reply messages(CrmServer.Req req, JSONObject user, String kind) throws Exception {
        int count = req.json().optInt("count", 10);
        JSONArray page = new JSONArray();
        long max = -1;
        for (JSONObject m : queued(req, user)) {
            if (kind.equals(m.optString("kind")) && page.length() < count) {
                page.put(new JSONObject().put("msgContent", m.optJSONObject("content")).put("param", new JSONObject()
                        .put("msgID", m.optString("id")).put("senderId", m.optString("sender"))
                        .put("sendTime", m.optString("time")).put("msgVersion", m.optLong("version"))));
                max = Math.max(max, m.optLong("version"));
                m.put("sent", true);
            }
        }
        return answer(0, "success", new JSONObject().put("data", page).put("clientMaxVer", max < 0 ? "" : String.valueOf(max)));
    }

    /**
     * {clientMaxVer}: the user's messages handed out up to it are acknowledged; hasMore tells if any
     * of their kinds are left (the report names no kind).
     */
    private static CrmServer.Reply report(CrmServer.Req req, JSONObject user) throws Exception {
        long ver = req.json().optLong("clientMaxVer", -1);
        Set<String> kinds = new HashSet<>();
        for (JSONObject m : queued(req, user)) {
            if (m.optBoolean("sent") && m.optLong("version") <= ver) {
                m.put("acked", true);
                kinds.add(m.optString("kind"));
            }
        }
        boolean more = false;
        for (JSONObject m : queued(req, user)) {
            more |= kinds.contains(m.optString("kind"));
        }
        return answer(0, "success", new JSONObject().put("hasMore", more ? "yes" : "no"));
    }

    /** {list}: the collected app actions, kept in appActions; {status: true}. */
    private static CrmServer.Reply appAction(CrmServer.Req req) throws Exception {
        for (JSONObject action : each(req.json().optJSONArray("list"))) {
            req.state.table("appActions").put(action);
        }
        return CrmServer.json(new JSONObject().put("status", true));
    }

    /** The user's unacknowledged messages, by version. */
    private static List<JSONObject> queued(CrmServer.Req req, JSONObject user) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : req.state.rows("mchlMessages")) {
            if (m.optString("to").equals(user.optString("login")) && !m.optBoolean("acked")) {
                list.add(m);
            }
        }
        list.sort((a, b) -> Long.compare(a.optLong("version"), b.optLong("version")));
        return list;
    }
}
