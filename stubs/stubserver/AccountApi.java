/*
 * Stand-in for the CRM back end, which can't be had here: the settings and account endpoints
 * (update check, about text, QR log-in of the web CRM, password change and SMS reset, feedback and
 * support contacts, the trial sign-up, the profile and its avatar). Answers are computed from the
 * request and the state; a changed password is the users table's, the one the log-in checks.
 * SMS codes can't be sent here: each is kept in the table "smsCodes" for the phone it was made for.
 */
package stubserver;

import org.json.JSONObject;

import java.util.Base64;
import java.util.Random;

final class AccountApi {

    private static final Random RANDOM = new Random();
    /** A phone number as the server takes it: digits, +, - and spaces. */
    private static final String PHONE = "[0-9+\\- ]{5,20}";

    private AccountApi() {
    }

    static void register() {
        CrmServer.open("GET", "/mxm/api/system/soft/update", AccountApi::checkUpdate);
        CrmServer.open("POST", "/mxm/api/system/soft/info", AccountApi::softInfo);
        CrmServer.open("POST", "/qrcode/v1/scan", AccountApi::qrScan);
        CrmServer.route("PUT", "/crm-web/v1/staff_accounts/update-psw", AccountApi::changePassword);
        CrmServer.open("GET", "/crm-web/v1/shortMessages/getIdentifyingCode", AccountApi::resetCode);
        CrmServer.open("POST", "/crm-web/v1/customerAccounts/resetUsaer", AccountApi::resetPassword);
        CrmServer.open("POST", "/mxm//api/v1/feedback", AccountApi::feedback);
        CrmServer.open("GET", "/mxm/api/v1/feedback/contact", AccountApi::contact);
        CrmServer.open("POST", "/mxm//api/system/user/crm/valid", AccountApi::trialCode);
        CrmServer.open("POST", "/mxm//api/system/user/crm/register", AccountApi::trialRegister);
        CrmServer.open("POST", "/mxm/api/system/emp/update", AccountApi::updateEmp);
        CrmServer.route("PUT", "/crm-web/v1/staffs/{id}", AccountApi::updateStaff);
        CrmServer.route("POST", "/crm-web/v1/staffs/{id}", AccountApi::updateStaff);
        CrmServer.open("GET", "/mxm//uf/{dir}/{name}", AccountApi::avatar);
    }

    private static boolean badKey(State st, String key) {
        JSONObject app = st.settings("app");
        return app.has("key") && !app.optString("key").equals(key);
    }

    private static CrmServer.Reply ok(JSONObject o) throws Exception {
        return CrmServer.json(o.put("resultCode", "200"));
    }

    // ------------------------------------------------------------------ settings and about

    /** GET key, plat, ver, vtype: url and vf of the server's version when it is above ver, else "". */
    private static CrmServer.Reply checkUpdate(CrmServer.Req req) throws Exception {
        if (badKey(req.state, req.param("key"))) {
            return LoginApi.error("authentication", "应用key无效");
        }
        JSONObject app = req.state.settings("app");
        boolean newer = LoginApi.compareVersions(app.optString("version", "0"), req.param("ver")) > 0;
        return ok(new JSONObject().put("url", newer ? app.optString("downloadUrl") : "")
                .put("vf", newer ? app.optString("vf", "0") : ""));
    }

    /** POST key: detail, the about text (line breaks written as backslash-n, as the app reads it). */
    private static CrmServer.Reply softInfo(CrmServer.Req req) throws Exception {
        if (badKey(req.state, req.param("key"))) {
            return LoginApi.error("authentication", "应用key无效");
        }
        return ok(new JSONObject().put("detail", req.state.settings("about").optString("info").replace("\n", "\\n")));
    }

    /** JSON {qrcodeNum, loginName, appKey}: a waiting code of the web log-in page is bound to the user. */
    private static CrmServer.Reply qrScan(CrmServer.Req req) throws Exception {
        JSONObject body = req.json();
        JSONObject user = req.state.user(body.optString("loginName"));
        JSONObject code = req.state.find("qrcodes", "qrcodeNum", body.optString("qrcodeNum"));
        if (badKey(req.state, body.optString("appKey")) || user == null || user.optBoolean("disabled")) {
            return LoginApi.error("authentication", "无效的用户");
        }
        if (code == null || !"waiting".equals(code.optString("status"))) {
            return LoginApi.error("unknown", "二维码无效或已过期");
        }
        code.put("status", "confirmed").put("login", user.optString("login"));
        return CrmServer.json(new JSONObject().put("status", true));
    }

    // ------------------------------------------------------------------ passwords

    /** JSON {loginName, oldPassword, password, confirmPassword} of the session's own account. */
    private static CrmServer.Reply changePassword(CrmServer.Req req) throws Exception {
        JSONObject body = req.json();
        String password = body.optString("password");
        if (!req.user.optString("login").equalsIgnoreCase(body.optString("loginName"))) {
            return CrmServer.fail("403", "只能修改自己的密码");
        }
        if (!req.user.optString("password").equals(body.optString("oldPassword"))) {
            return CrmServer.fail("400", "原密码错误");
        }
        if (password.isEmpty() || !password.equals(body.optString("confirmPassword"))) {
            return CrmServer.fail("400", "两次输入的新密码不一致");
        }
        req.user.put("password", password);
        return CrmServer.data(new JSONObject().put("loginName", req.user.optString("login")));
    }

    /** A new six-digit code for the phone, kept in smsCodes (one per phone). */
    private static String sendCode(State st, String mobile) throws Exception {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        JSONObject row = st.find("smsCodes", "mobile", mobile);
        if (row == null) {
            st.table("smsCodes").put(row = new JSONObject().put("mobile", mobile));
        }
        row.put("code", code).put("time", System.currentTimeMillis());
        return code;
    }

    /** Whether the code is the one last sent to the phone; a code that fits is used up. */
    private static boolean useCode(State st, String mobile, String code) throws Exception {
        JSONObject row = st.find("smsCodes", "mobile", mobile);
        if (row == null || code.isEmpty() || !row.optString("code").equals(code)) {
            return false;
        }
        row.put("code", "");
        return true;
    }

    /** The enabled user with this phone number, or this login name, else null. */
    private static JSONObject userByPhone(State st, String phone) {
        JSONObject u = phone.isEmpty() ? null : st.find("users", "phone", phone);
        u = u == null ? st.user(phone) : u;
        return u == null || u.optBoolean("disabled") ? null : u;
    }

    /** GET mobile: sends a reset code to a user's phone. */
    private static CrmServer.Reply resetCode(CrmServer.Req req) throws Exception {
        if (userByPhone(req.state, req.param("mobile")) == null) {
            return CrmServer.fail("400", "该手机号未注册");
        }
        sendCode(req.state, req.param("mobile"));
        return CrmServer.data(new JSONObject().put("mobile", req.param("mobile")));
    }

    /** JSON {phone, code, pwd}: the code sent to that phone sets the user's new password. */
    private static CrmServer.Reply resetPassword(CrmServer.Req req) throws Exception {
        JSONObject body = req.json();
        JSONObject user = userByPhone(req.state, body.optString("phone"));
        if (user == null || !useCode(req.state, body.optString("phone"), body.optString("code"))) {
            return CrmServer.fail("400", "验证码错误");
        }
        if (body.optString("pwd").isEmpty()) {
            return CrmServer.fail("400", "新密码不能为空");
        }
        user.put("password", body.optString("pwd"));
        return CrmServer.data(new JSONObject().put("loginName", user.optString("login")));
    }

    // ------------------------------------------------------------------ feedback and support

    /** Form jsonparm = JSON {appId, fromSys, linkPerop, phone, content, packageName}: kept in feedback. */
    private static CrmServer.Reply feedback(CrmServer.Req req) throws Exception {
        JSONObject f;
        try {
            f = new JSONObject(req.param("jsonparm"));
        } catch (Exception e) {
            return LoginApi.error("unknown", "参数错误");
        }
        if (f.optString("content").trim().isEmpty()) {
            return LoginApi.error("unknown", "反馈内容不能为空");
        }
        if (!f.optString("phone").matches(PHONE)) {
            return LoginApi.error("unknown", "联系电话格式不正确");
        }
        f.put("feedbackId", req.state.nextId("feedback", "feedbackId")).put("time", System.currentTimeMillis());
        req.state.table("feedback").put(f);
        return CrmServer.json(new JSONObject().put("status", "success").put("feedbackId", f.optString("feedbackId")));
    }

    /** detail: {telNum, email} of the support settings. */
    private static CrmServer.Reply contact(CrmServer.Req req) throws Exception {
        JSONObject s = req.state.settings("support");
        return ok(new JSONObject().put("detail", new JSONObject().put("telNum", s.optString("telNum"))
                .put("email", s.optString("email"))));
    }

    // ------------------------------------------------------------------ trial sign-up

    /** Form mobile: sends a sign-up code to a mobile number (11 digits, starting with 1). */
    private static CrmServer.Reply trialCode(CrmServer.Req req) throws Exception {
        if (!req.param("mobile").matches("1\\d{10}")) {
            return LoginApi.error("unknown", "手机号格式不正确");
        }
        sendCode(req.state, req.param("mobile"));
        return CrmServer.json(new JSONObject().put("status", "success"));
    }

    /** Form mobile, valid: with the code sent to it, the mobile is kept in registrations. */
    private static CrmServer.Reply trialRegister(CrmServer.Req req) throws Exception {
        if (!useCode(req.state, req.param("mobile"), req.param("valid"))) {
            return LoginApi.error("authentication", "验证码错误");
        }
        req.state.table("registrations").put(new JSONObject().put("mobile", req.param("mobile"))
                .put("time", System.currentTimeMillis()));
        return CrmServer.json(new JSONObject().put("status", "success"));
    }

    // ------------------------------------------------------------------ profile

    /**
     * Form id (the employee id) and phone, email or imageAddress (a Base64 JPEG). A new avatar gets
     * a new address, kept in avatars and given back in detail.
     */
    private static CrmServer.Reply updateEmp(CrmServer.Req req) throws Exception {
        JSONObject user = req.state.find("users", "empId", req.param("id"));
        if (user == null) {
            return LoginApi.error("unknown", "员工不存在");
        }
        JSONObject out = new JSONObject();
        if (req.form.containsKey("phone") && !req.param("phone").matches(PHONE)) {
            return LoginApi.error("unknown", "手机号格式不正确");
        }
        if (req.form.containsKey("email") && !req.param("email").matches("[^@\\s]+@[^@\\s]+")) {
            return LoginApi.error("unknown", "邮箱格式不正确");
        }
        if (req.form.containsKey("phone")) {
            user.put("phone", req.param("phone"));
        }
        if (req.form.containsKey("email")) {
            user.put("email", req.param("email"));
        }
        if (req.form.containsKey("imageAddress")) {
            byte[] jpeg = Base64.getDecoder().decode(req.param("imageAddress"));
            String path = "/uf/head/" + user.optString("empId") + "-" + req.state.nextId("avatars", "avatarId") + ".jpg";
            req.state.table("avatars").put(new JSONObject().put("avatarId", req.state.nextId("avatars", "avatarId"))
                    .put("path", path).put("jpeg", Base64.getEncoder().encodeToString(jpeg)));
            user.put("imageAddress", path).put("headPhotoUrl", path);
            out.put("detail", path);
        }
        return ok(out);
    }

    /** JSON {mobile} or {email} (or {}) for the session's own staff record: data, the profile. */
    private static CrmServer.Reply updateStaff(CrmServer.Req req) throws Exception {
        if (!req.user.optString("staffId").equals(req.var("id"))) {
            return CrmServer.fail("403", "只能修改自己的资料");
        }
        JSONObject body = req.json();
        if (body.has("mobile")) {
            req.user.put("phone", body.optString("mobile"));
        }
        if (body.has("email")) {
            req.user.put("email", body.optString("email"));
        }
        return CrmServer.data(LoginApi.staffProfile(req.state, req.user));
    }

    /** An uploaded avatar's bytes, else null. */
    static byte[] avatarBytes(State st, String path) {
        JSONObject a = st.find("avatars", "path", path);
        return a == null ? null : Base64.getDecoder().decode(a.optString("jpeg"));
    }

    /** The avatar at the address the profile builds: https://crm.example/mxm/ + the path. */
    private static CrmServer.Reply avatar(CrmServer.Req req) throws Exception {
        byte[] jpeg = avatarBytes(req.state, req.path.substring("/mxm/".length()));
        return jpeg == null ? CrmServer.notFound(req.path) : CrmServer.bytes("image/jpeg", jpeg);
    }
}
