/*
 * Stand-in for the CRM back end, which can't be had here: the main screen's endpoints (badge
 * counts, today's list with its actions, the common functions), the log upload, the update APK and
 * the images the menus load. Answers are computed from the request, the session user and the
 * state; errors are {"code", "msg"} (the app shows msg). Dates in the state are day offsets from
 * today ("day") or, once moved, a date ("date": yyyy-MM-dd), with times "HH:mm".
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static stubserver.CrmServer.each;
import static stubserver.CrmServer.texts;

final class WorkApi {

    static final String BIRTHDAY = "生日";
    static final String TASK_DONE = "2";

    private WorkApi() {
    }

    static void register() {
        CrmServer.route("GET", "/crm-web/v1/messages/unread", WorkApi::unread);
        CrmServer.route("GET", "/crm-web/v1/messages/noread/count", WorkApi::unreadMessages);
        CrmServer.route("GET", "/crm-web/v1/my_schedules/today", WorkApi::today);
        CrmServer.route("DELETE", "/crm-web/v1/my_schedules/{id}", req -> delete(req, "schedules", "myScheduleId", "日程"));
        CrmServer.route("PUT", "/crm-web/v1/my_schedules/{id}/newday", WorkApi::newDay);
        CrmServer.route("DELETE", "/crm-web/v1/sale_activities/{id}", req -> delete(req, "saleActivities", "saleActivityId", "活动"));
        CrmServer.route("POST", "/crm-web/v1/sale_task_results", WorkApi::taskResult);
        CrmServer.route("GET", "/crm-web/v1/profiles/my_general_functions", WorkApi::generalFunctions);
        CrmServer.route("POST", "/crm-web/v1/profiles/my_general_functions", WorkApi::saveGeneralFunctions);
        CrmServer.open("POST", "/cloud/client/mobileFileManager", WorkApi::uploadLog);
        CrmServer.open("GET", "/apk/{name}", WorkApi::apk);
        CrmServer.open("GET", "/uf/{dir}/{name}", WorkApi::image);
    }

    private static String login(CrmServer.Req req) {
        return req.user.optString("login");
    }

    // ------------------------------------------------------------------ badges

    /** data: {taskCount: the user's tasks not yet started, auditCount: audits pending on the user}. */
    private static CrmServer.Reply unread(CrmServer.Req req) throws Exception {
        int tasks = 0;
        for (JSONObject t : req.state.rows("tasks")) {
            tasks += t.optString("owner").equals(login(req)) && "0".equals(t.optString("status")) ? 1 : 0;
        }
        int audits = 0;
        for (JSONObject a : req.state.rows("audits")) {
            audits += a.optString("approver").equals(login(req)) && "pending".equals(a.optString("status")) ? 1 : 0;
        }
        return CrmServer.data(new JSONObject().put("taskCount", String.valueOf(tasks))
                .put("auditCount", String.valueOf(audits)));
    }

    /** data: how many of the user's messages are unread. */
    private static CrmServer.Reply unreadMessages(CrmServer.Req req) throws Exception {
        int n = 0;
        for (JSONObject m : req.state.rows("messages")) {
            n += m.optString("to").equals(login(req)) && !m.optBoolean("read") ? 1 : 0;
        }
        return CrmServer.data(n);
    }

    // ------------------------------------------------------------------ today's list

    static LocalDate dateOf(JSONObject r) {
        String d = r.optString("date");
        return d.isEmpty() ? LocalDate.now().plusDays(r.optInt("day")) : LocalDate.parse(d);
    }

    private static long millis(LocalDate day, String hhmm, LocalTime otherwise) {
        LocalTime t = hhmm.isEmpty() ? otherwise : LocalTime.parse(hhmm);
        return day.atTime(t).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** One entry of the list as the app reads it; id is the record's id in its own table. */
    private static JSONObject entry(JSONObject r, String id, String subject, String type, LocalDate day)
            throws Exception {
        String start = r.optString("start");
        String end = r.optString("end");
        String time = start.isEmpty() && end.isEmpty() ? "全天"
                : start.isEmpty() ? "截止 " + end : end.isEmpty() ? start : start + "-" + end;
        return new JSONObject()
                .put("myScheduleId", id)
                .put("subject", subject)
                .put("scheduleTypeName", type)
                .put("startTime", millis(day, start, LocalTime.MIDNIGHT))
                .put("endTime", millis(day, end, LocalTime.of(23, 59)))
                .put("taskTime", time)
                .put("isAlert", r.optInt("isAlert"))
                .put("alertMinutes", r.optInt("alertMinutes"))
                .put("audioSubjectFileUrl", r.optString("audioSubjectFileUrl"))
                .put("audioSubjectFileLength", r.optString("audioSubjectFileLength"));
    }

    /**
     * GET ?today=yyyy-MM-dd (default today), pageNo, pageSize (default 1, 30), isDesktop (the work
     * tab's flag; same list). data[]: the user's schedules and birthdays, open tasks and
     * activities of that day, by start time.
     */
    private static CrmServer.Reply today(CrmServer.Req req) throws Exception {
        LocalDate day;
        int pageNo;
        int pageSize;
        try {
            day = req.param("today").isEmpty() ? LocalDate.now() : LocalDate.parse(req.param("today"));
            pageNo = req.param("pageNo").isEmpty() ? 1 : Integer.parseInt(req.param("pageNo"));
            pageSize = req.param("pageSize").isEmpty() ? 30 : Integer.parseInt(req.param("pageSize"));
        } catch (DateTimeParseException | NumberFormatException e) {
            return CrmServer.fail("400", "参数错误: " + e.getMessage());
        }
        if (pageNo < 1 || pageSize < 1) {
            return CrmServer.fail("400", "参数错误: pageNo/pageSize");
        }
        String me = login(req);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject s : req.state.rows("schedules")) {
            if (s.optString("owner").equals(me) && dateOf(s).equals(day)) {
                String type = s.optString("scheduleTypeName", "日程");
                list.add(entry(s, s.optString("myScheduleId"), s.optString("subject"), type, day));
            }
        }
        for (JSONObject t : req.state.rows("tasks")) {
            if (t.optString("owner").equals(me) && dateOf(t).equals(day) && !TASK_DONE.equals(t.optString("status"))) {
                list.add(entry(t, t.optString("saleTaskId"), t.optString("title"), "任务", day));
            }
        }
        for (JSONObject a : req.state.rows("saleActivities")) {
            if (a.optString("owner").equals(me) && dateOf(a).equals(day)) {
                list.add(entry(a, a.optString("saleActivityId"), a.optString("subject"), "活动", day));
            }
        }
        list.sort(Comparator.comparingLong(o -> o.optLong("startTime")));
        JSONArray page = new JSONArray();
        for (int i = (pageNo - 1) * pageSize; i < Math.min(list.size(), pageNo * pageSize); i++) {
            page.put(list.get(i));
        }
        return CrmServer.data(page);
    }

    /** The record of the table whose id field is id and which the user owns, or null. */
    private static JSONObject owned(CrmServer.Req req, String table, String field, String id) {
        JSONObject r = req.state.find(table, field, id);
        return r != null && r.optString("owner").equals(login(req)) ? r : null;
    }

    /** DELETE: drops the user's record (schedule, birthday, activity); it leaves the list. data: the id. */
    private static CrmServer.Reply delete(CrmServer.Req req, String table, String field, String what) throws Exception {
        JSONObject r = owned(req, table, field, req.var("id"));
        if (r == null) {
            return CrmServer.fail("404", what + "不存在: " + req.var("id"));
        }
        req.state.table(table).remove(req.state.rows(table).indexOf(r));
        return CrmServer.data(req.var("id"));
    }

    /** PUT ?newday=yyyy-MM-dd (today or later): moves the user's schedule to that day. */
    private static CrmServer.Reply newDay(CrmServer.Req req) throws Exception {
        JSONObject s = owned(req, "schedules", "myScheduleId", req.var("id"));
        if (s == null) {
            return CrmServer.fail("404", "日程不存在: " + req.var("id"));
        }
        LocalDate day;
        try {
            day = LocalDate.parse(req.param("newday"));
        } catch (DateTimeParseException e) {
            return CrmServer.fail("400", "日期格式错误: " + req.param("newday"));
        }
        if (day.isBefore(LocalDate.now())) {
            return CrmServer.fail("400", "不能延期到今天之前");
        }
        s.put("date", day.toString());
        s.remove("day");
        return CrmServer.data(new JSONObject().put("myScheduleId", req.var("id")).put("newday", day.toString()));
    }

    /** POST JSON {saleTaskId, status: "1" in progress | "2" done}: sets the user's task status. */
    private static CrmServer.Reply taskResult(CrmServer.Req req) throws Exception {
        JSONObject body = req.json();
        String status = body.optString("status");
        if (!"1".equals(status) && !TASK_DONE.equals(status)) {
            return CrmServer.fail("400", "状态错误: " + status);
        }
        JSONObject t = owned(req, "tasks", "saleTaskId", body.optString("saleTaskId"));
        if (t == null) {
            return CrmServer.fail("404", "任务不存在: " + body.optString("saleTaskId"));
        }
        t.put("status", status);
        return CrmServer.data(new JSONObject().put("saleTaskId", t.optString("saleTaskId")).put("status", status));
    }

    // ------------------------------------------------------------------ common functions

    private static JSONObject userFunction(CrmServer.Req req, String fid) {
        for (JSONObject f : LoginApi.menuFunctions(req.state, req.user)) {
            if (f.optString("fid").equals(fid)) {
                return f;
            }
        }
        return null;
    }

    /** data[]: {fid, code, name} of the user's saved common functions still in the user's menu. */
    private static CrmServer.Reply generalFunctions(CrmServer.Req req) throws Exception {
        JSONArray data = new JSONArray();
        JSONObject saved = req.state.find("generalFunctions", "login", login(req));
        for (String fid : texts(saved == null ? null : saved.optJSONArray("fids"))) {
            JSONObject f = userFunction(req, fid);
            if (f != null) {
                data.put(new JSONObject().put("fid", f.optString("fid")).put("code", f.optString("key"))
                        .put("name", f.optString("title")));
            }
        }
        return CrmServer.data(data);
    }

    /** POST JSON {profileValue: [{fid}...]}: replaces the user's list (menu functions only). */
    private static CrmServer.Reply saveGeneralFunctions(CrmServer.Req req) throws Exception {
        JSONArray value = req.json().optJSONArray("profileValue");
        if (value == null) {
            return CrmServer.fail("400", "缺少 profileValue");
        }
        Set<String> fids = new LinkedHashSet<>();
        for (JSONObject o : each(value)) {
            if (userFunction(req, o.optString("fid")) == null) {
                return CrmServer.fail("400", "无此功能: " + o.optString("fid"));
            }
            fids.add(o.optString("fid"));
        }
        JSONObject saved = req.state.find("generalFunctions", "login", login(req));
        if (saved == null) {
            saved = new JSONObject().put("login", login(req));
            req.state.table("generalFunctions").put(saved);
        }
        saved.put("fids", new JSONArray(fids));
        return CrmServer.data(new JSONArray(fids));
    }

    // ------------------------------------------------------------------ log upload

    /** POST multipart, part "file": keeps it in logUploads (text); 400 when no file part. */
    private static CrmServer.Reply uploadLog(CrmServer.Req req) throws Exception {
        Object[] file = req.filePart();
        if (file != null) {
            byte[] bytes = (byte[]) file[1];
            String id = req.state.nextId("logUploads", "uploadId");
            req.state.table("logUploads").put(new JSONObject().put("uploadId", id)
                    .put("fileName", file[0]).put("size", bytes.length)
                    .put("content", new String(bytes, StandardCharsets.UTF_8)).put("time", System.currentTimeMillis()));
            return CrmServer.json(new JSONObject().put("status", "success").put("uploadId", id)
                    .put("fileName", file[0]));
        }
        CrmServer.Reply r = CrmServer.json(new JSONObject().put("status", "false").put("msg", "没有上传文件"));
        r.status = 400;
        return r;
    }

    // ------------------------------------------------------------------ update and images

    /** The APK named by app.downloadUrl: a small zip made here, holding the offered version. */
    private static CrmServer.Reply apk(CrmServer.Req req) throws Exception {
        JSONObject app = req.state.settings("app");
        if (!app.optString("downloadUrl").endsWith(req.path)) {
            return CrmServer.notFound(req.path);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("assets/version.txt"));
            zip.write(app.optString("version").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return CrmServer.bytes("application/vnd.android.package-archive", bytes.toByteArray());
    }

    /** An uploaded avatar, else a 48x48 PNG, one colour from the name, for a head photo of a user or a function icon. */
    private static CrmServer.Reply image(CrmServer.Req req) throws Exception {
        byte[] uploaded = AccountApi.avatarBytes(req.state, req.path);
        if (uploaded != null) {
            return CrmServer.bytes("image/jpeg", uploaded);
        }
        boolean known = false;
        for (JSONObject u : req.state.rows("users")) {
            known |= req.path.equals(u.optString("imageAddress")) || req.path.equals(u.optString("headPhotoUrl"));
        }
        for (JSONObject f : req.state.funcs()) {
            known |= req.path.equals("/uf/functionIcon/" + f.optString("icon"));
        }
        if (!known) {
            return CrmServer.notFound(req.path);
        }
        return CrmServer.bytes("image/png", png(48, 48, req.path.hashCode() & 0x7f7f7f));
    }

    /** PNG bytes of a w x h image in one RGB colour. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
