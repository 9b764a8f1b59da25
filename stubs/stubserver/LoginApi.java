/*
 * Stand-in for the CRM back end, which can't be had here: the log-in endpoints (GetCookie,
 * GetUserInfo with the module changes, the CRM log-in, menus and buttons, server info). Answers
 * are computed from the request and the state; errors carry errorCode (unknown / disabled /
 * authentication), errorMessage and msg, the fields the app reads.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.CrmServer.each;
import static stubserver.CrmServer.texts;

final class LoginApi {

    /** Paths of RequestConfig.GetCookie.url and GetUserInfo.url (on AppContext.APP_HOST). */
    static final String GET_COOKIE = "/mxm/api/system/user/login";
    static final String GET_USER_INFO = "/mxm/api/system/user/info";

    private LoginApi() {
    }

    static void register() {
        CrmServer.open("POST", GET_COOKIE, LoginApi::getCookie);
        CrmServer.open("POST", GET_USER_INFO, LoginApi::getUserInfo);
        CrmServer.open("GET", "/server/info", LoginApi::serverInfo);
        CrmServer.open("POST", "/crm-web/v1/login", LoginApi::crmLogin);
        CrmServer.route("GET", "/crm-web/v1/menus/getAppModuleAndFunctionList", LoginApi::moduleAndFunctionList);
        CrmServer.route("GET", "/crm-web/v1/menus/getAppFunctionAndButtonList", LoginApi::functionAndButtonList);
        CrmServer.route("GET", "/crm-web/v1/menus/getFunctionListHasAddButton", LoginApi::functionListHasAddButton);
    }

    // ------------------------------------------------------------------ credentials

    /**
     * The user if the name is known, the account enabled and the password fits (not checked when
     * null), else an error answer.
     */
    private static Object check(State st, String login, String password) throws Exception {
        JSONObject u = st.user(login);
        if (u == null) {
            return error("unknown", "用户不存在: " + login);
        }
        if (u.optBoolean("disabled")) {
            return error("disabled", "账号已被禁用");
        }
        if (password != null && !u.optString("password").equals(password)) {
            return error("authentication", "用户名或密码错误");
        }
        return u;
    }

    static CrmServer.Reply error(String errorCode, String message) throws Exception {
        return CrmServer.json(new JSONObject().put("status", "false").put("errorCode", errorCode)
                .put("errorMessage", message).put("msg", message));
    }

    /** POST form user, password, remember: checks them and opens a session (cookie). */
    private static CrmServer.Reply getCookie(CrmServer.Req req) throws Exception {
        Object u = check(req.state, req.param("user"), req.param("password"));
        if (u instanceof CrmServer.Reply) {
            return (CrmServer.Reply) u;
        }
        JSONObject user = (JSONObject) u;
        boolean remember = "true".equalsIgnoreCase(req.param("remember")) || "1".equals(req.param("remember"));
        String token = req.state.newSession(user.optString("login"));
        return CrmServer.json(new JSONObject().put("status", "success").put("user", user.optString("login"))
                .put("remember", remember))
                .header("Set-Cookie", CrmServer.sessionCookie(token, remember));
    }

    /** POST JSON {username, password}: the CRM profile of the staff; keeps or opens a session. */
    private static CrmServer.Reply crmLogin(CrmServer.Req req) throws Exception {
        JSONObject body = req.json();
        Object u = check(req.state, body.optString("username"), body.optString("password"));
        if (u instanceof CrmServer.Reply) {
            return (CrmServer.Reply) u;
        }
        JSONObject user = (JSONObject) u;
        String token = req.cookie(CrmServer.SESSION_COOKIE);
        JSONObject current = req.state.sessionUser(token);
        if (current == null || current != user) {
            token = req.state.newSession(user.optString("login"));
        }
        return CrmServer.data(staffProfile(req.state, user))
                .header("Set-Cookie", CrmServer.sessionCookie(token, false));
    }

    static JSONObject staffProfile(State st, JSONObject user) throws Exception {
        JSONObject dept = st.find("depts", "deptId", user.optString("deptId"));
        JSONObject sup = st.find("users", "staffId", user.optString("superId"));
        return new JSONObject()
                .put("staffId", user.optString("staffId"))
                .put("loginName", user.optString("login"))
                .put("name", user.optString("name"))
                .put("title", user.optString("title"))
                .put("mobile", user.optString("phone"))
                .put("email", user.optString("email"))
                .put("mainBelongDeptId", user.optString("deptId"))
                .put("mainBelongDeptName", dept == null ? "" : dept.optString("name"))
                .put("superId", sup == null ? "" : sup.optString("staffId"))
                .put("superName", sup == null ? "" : sup.optString("name"))
                .put("superHeadPhotoUrl", sup == null ? "" : sup.optString("headPhotoUrl"))
                .put("headPhotoUrl", user.optString("headPhotoUrl"))
                .put("dataScope", user.optString("dataScope", "1"))
                .put("customerName", user.optString("customerName"));
    }

    // ------------------------------------------------------------------ user info and modules

    /**
     * POST form key, token, imei, plat, ver, tname, vtype, phone, from, login, modules. Answers the
     * device order (deviceType) or the user (emp, roles), the app update (url, vf) and the module
     * changes against the client's list (modules: k1/k2 add, update, del; smodules: sort order).
     */
    private static CrmServer.Reply getUserInfo(CrmServer.Req req) throws Exception {
        State st = req.state;
        JSONObject app = st.settings("app");
        if (app.has("key") && !app.optString("key").equals(req.param("key"))) {
            return error("authentication", "应用key无效");
        }
        Object u = check(st, req.param("login"), null);
        if (u instanceof CrmServer.Reply) {
            return (CrmServer.Reply) u;
        }
        JSONObject user = (JSONObject) u;
        JSONObject out = new JSONObject().put("resultCode", "200");
        String deviceType = user.optString("deviceType");
        out.put("deviceType", deviceType);
        if (!deviceType.isEmpty()) {
            // a wiped or locked device gets the order and nothing else
            return CrmServer.json(out);
        }
        out.put("emp", new JSONObject()
                .put("id", user.optString("empId"))
                .put("userName", user.optString("name"))
                .put("loginName", user.optString("login"))
                .put("companyName", user.optString("companyName"))
                .put("email", user.optString("email"))
                .put("imageAddress", user.optString("imageAddress"))
                .put("phone", user.optString("phone"))
                .put("telephone", user.optString("telephone")));
        JSONArray roles = new JSONArray();
        for (JSONObject role : roles(st, user)) {
            roles.put(new JSONObject().put("roleId", role.optString("roleId")).put("roleName", role.optString("roleName")));
        }
        out.put("roles", roles);
        boolean newer = compareVersions(app.optString("version", "0"), req.param("ver")) > 0;
        out.put("url", newer ? app.optString("downloadUrl") : "");
        out.put("vf", newer ? app.optString("vf", "0") : "");
        out.put("modules", moduleChanges(st, user, parseModules(req.param("modules"))));
        JSONArray sort = new JSONArray();
        for (JSONObject m : visibleModules(st, user)) {
            JSONArray funcs = new JSONArray();
            for (JSONObject f : each(m.optJSONArray("funcs"))) {
                funcs.put(new JSONObject().put("fid", f.optString("fid")).put("fsid", f.optString("sort")));
            }
            sort.put(new JSONObject().put("mid", m.optString("mid")).put("msid", m.optString("sort")).put("funcs", funcs));
        }
        out.put("smodules", sort);
        return CrmServer.json(out);
    }

    /** The client's list [{mid, funcs:[{fid, zver, ver}]}] as mid -> fid -> func. */
    private static Map<String, Map<String, JSONObject>> parseModules(String text) {
        Map<String, Map<String, JSONObject>> map = new HashMap<>();
        JSONArray a;
        try {
            a = new JSONArray(text);
        } catch (Exception e) {
            a = new JSONArray();
        }
        for (JSONObject m : each(a)) {
            Map<String, JSONObject> funcs = new HashMap<>();
            for (JSONObject f : each(m.optJSONArray("funcs"))) {
                funcs.put(f.optString("fid"), f);
            }
            map.put(m.optString("mid"), funcs);
        }
        return map;
    }

    private static JSONArray moduleChanges(State st, JSONObject user, Map<String, Map<String, JSONObject>> client)
            throws Exception {
        JSONArray changes = new JSONArray();
        Set<String> served = new LinkedHashSet<>();
        for (JSONObject m : visibleModules(st, user)) {
            String mid = m.optString("mid");
            served.add(mid);
            Map<String, JSONObject> have = client.get(mid);
            JSONArray funcs = new JSONArray();
            Set<String> fids = new LinkedHashSet<>();
            for (JSONObject f : each(m.optJSONArray("funcs"))) {
                fids.add(f.optString("fid"));
                JSONObject old = have == null ? null : have.get(f.optString("fid"));
                if (old == null) {
                    funcs.put(func(f, "add"));
                } else if (!old.optString("zver").equals(f.optString("zver"))
                        || !old.optString("ver").equals(f.optString("ver"))) {
                    funcs.put(func(f, "update"));
                }
            }
            if (have != null) {
                for (String fid : have.keySet()) {
                    if (!fids.contains(fid)) {
                        funcs.put(new JSONObject().put("k2", "del").put("fid", fid));
                    }
                }
            }
            if (have == null || funcs.length() > 0) {
                changes.put(new JSONObject().put("k1", have == null ? "add" : "update").put("mid", mid)
                        .put("msid", m.optString("sort")).put("mtitle", m.optString("title")).put("funcs", funcs));
            }
        }
        for (String mid : client.keySet()) {
            if (!served.contains(mid)) {
                changes.put(new JSONObject().put("k1", "del").put("mid", mid));
            }
        }
        return changes;
    }

    private static JSONObject func(JSONObject f, String k2) throws Exception {
        return new JSONObject().put("k2", k2)
                .put("fid", f.optString("fid"))
                .put("key", f.optString("key"))
                .put("title", f.optString("title"))
                .put("icon", "/uf/functionIcon/" + f.optString("icon"))
                .put("zip", f.optString("zip"))
                .put("zver", f.optString("zver"))
                .put("ver", f.optString("ver"))
                .put("fsid", f.optString("sort"))
                .put("status", f.optString("status", "NORMAL"))
                .put("url", f.optString("url"))
                .put("size", f.optString("size"));
    }

    /** Newer > 0, same 0, older < 0; dotted numbers ("1.2.10"). */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? toInt(x[i]) : 0;
            int q = i < y.length ? toInt(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ roles, modules, buttons

    static List<JSONObject> roles(State st, JSONObject user) {
        List<JSONObject> list = new ArrayList<>();
        for (String id : texts(user.optJSONArray("roles"))) {
            JSONObject r = st.find("roles", "roleId", id);
            if (r != null) {
                list.add(r);
            }
        }
        return list;
    }

    /** Modules the user's roles grant, plus the public ones, in the seed's order. */
    static List<JSONObject> visibleModules(State st, JSONObject user) {
        Set<String> granted = new LinkedHashSet<>();
        for (JSONObject r : roles(st, user)) {
            granted.addAll(texts(r.optJSONArray("modules")));
        }
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : st.rows("modules")) {
            if (m.optBoolean("public") || granted.contains(m.optString("mid"))) {
                list.add(m);
            }
        }
        return list;
    }

    /** The functions of the user's menu (modules granted by role; not the public packages). */
    static List<JSONObject> menuFunctions(State st, JSONObject user) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : visibleModules(st, user)) {
            if (!m.optBoolean("public")) {
                list.addAll(each(m.optJSONArray("funcs")));
            }
        }
        return list;
    }

    /** Buttons of a function the user may press: the function's, limited to those the roles allow. */
    static List<String> buttons(State st, JSONObject user, JSONObject func) {
        Set<String> allowed = new LinkedHashSet<>();
        for (JSONObject r : roles(st, user)) {
            allowed.addAll(texts(r.optJSONArray("buttons")));
        }
        List<String> out = texts(func.optJSONArray("buttons"));
        out.retainAll(allowed);
        return out;
    }

    static JSONObject menuItem(JSONObject f) throws Exception {
        return new JSONObject()
                .put("id", f.optString("fid"))
                .put("code", f.optString("key"))
                .put("name", f.optString("title"))
                .put("icon", f.optString("icon"))
                .put("sortIndex", f.optInt("sort"))
                .put("url", f.optString("url", "/").isEmpty() ? "/" : f.optString("url"));
    }

    /** data.moduleList[]: {sortIndex, name, functionList[]: {sortIndex, icon, id, name, code, url}}. */
    private static CrmServer.Reply moduleAndFunctionList(CrmServer.Req req) throws Exception {
        JSONArray modules = new JSONArray();
        for (JSONObject m : visibleModules(req.state, req.user)) {
            if (m.optBoolean("public")) {
                continue;
            }
            JSONArray funcs = new JSONArray();
            for (JSONObject f : each(m.optJSONArray("funcs"))) {
                funcs.put(menuItem(f));
            }
            modules.put(new JSONObject().put("id", m.optString("mid")).put("name", m.optString("title"))
                    .put("sortIndex", m.optInt("sort")).put("functionList", funcs));
        }
        JSONObject data = new JSONObject().put("moduleList", modules);
        boolean encoded = req.state.settings("settings").optBoolean("encodeMenus");
        return encoded ? CrmServer.encodedData(data) : CrmServer.data(data);
    }

    /** data: {function code: [buttons the user may press]}. */
    private static CrmServer.Reply functionAndButtonList(CrmServer.Req req) throws Exception {
        JSONObject data = new JSONObject();
        for (JSONObject f : menuFunctions(req.state, req.user)) {
            data.put(f.optString("key"), new JSONArray(buttons(req.state, req.user, f)));
        }
        return CrmServer.data(data);
    }

    /** data[]: the menu functions where the user has the "add" button. */
    private static CrmServer.Reply functionListHasAddButton(CrmServer.Req req) throws Exception {
        JSONArray data = new JSONArray();
        for (JSONObject f : menuFunctions(req.state, req.user)) {
            if (buttons(req.state, req.user, f).contains("add")) {
                data.put(menuItem(f));
            }
        }
        return CrmServer.data(data);
    }

    /**
     * GET with X-xSimple-IMEI, X-xSimple-AppKey, X-xSimple-AppTopEM (e.g. ['AEM']): EM is the first
     * method the client offers that the server supports ("" when none).
     */
    private static CrmServer.Reply serverInfo(CrmServer.Req req) throws Exception {
        JSONObject s = req.state.settings("settings");
        if (s.has("appKey") && !s.optString("appKey").equals(req.header("X-xSimple-AppKey"))) {
            return error("authentication", "应用key无效");
        }
        List<String> supported = texts(s.optJSONArray("encryptions"));
        String em = "";
        for (String offered : req.header("X-xSimple-AppTopEM").replaceAll("[\\[\\]'\" ]", "").split(",")) {
            if (supported.contains(offered)) {
                em = offered;
                break;
            }
        }
        return CrmServer.json(new JSONObject().put("status", "success").put("EM", em)
                .put("version", s.optString("serverVersion")).put("time", System.currentTimeMillis()));
    }
}
