/*
 * Stand-in for the CRM back end, which can't be had here: the map and sign-in endpoints. Customers,
 * clues and chances carry a position (GCJ-02, as the app's map uses) and a city; the maps list a
 * city's records, the sign-in screen the customers near a point, and sign-ins and their photos are
 * kept. Answers are computed from the request, the session user and the state; errors are
 * {"code", "msg"} (the app shows msg).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

final class MapApi {

    /** Customers within this distance (m) of the sign-in point are offered. */
    static final double NEAR = 2000;
    /** Largest photo taken (bytes). */
    static final int MAX_UPLOAD = 10 * 1024 * 1024;

    private MapApi() {
    }

    static void register() {
        CrmServer.route("GET", "/crm-web/v1/customerMains/map", req -> map(req, "customers"));
        CrmServer.route("GET", "/crm-web/v1/clues/map", req -> map(req, "clues"));
        CrmServer.route("GET", "/crm-web/v1/chances/map", req -> map(req, "chances"));
        CrmServer.route("GET", "/crm-web/v1/customerMains/locate", MapApi::locate);
        CrmServer.route("POST", "/crm-web/v1/upload", MapApi::upload);
        CrmServer.route("POST", "/crm-web/v1/staff_signs", MapApi::sign);
    }

    /** A city given by name ("深圳" or "深圳市") or by its phone code ("0755"). */
    private static boolean inCity(JSONObject r, String city) {
        String name = r.optString("city");
        return !city.isEmpty() && (name.equals(city) || name.equals(city + "市")
                || r.optString("cityCode").equals(city) || r.optString("province").equals(city));
    }

    /** Whether the user may open the record: own records; scope 3 the department's; scope 4 all. */
    private static boolean canView(CrmServer.Req req, JSONObject owner) {
        String scope = req.user.optString("dataScope");
        return owner != null && (owner.optString("login").equals(req.user.optString("login")) || "4".equals(scope)
                || "3".equals(scope) && owner.optString("deptId").equals(req.user.optString("deptId")));
    }

    /**
     * GET ?city= (name or code); clues also ?clueType, q (in the name), pageSize, pageNo. data[]:
     * the city's records with id, name, needs, address, latitude, longitude, the owner's name and
     * mobile, and canView (1 when the user may open it).
     */
    private static CrmServer.Reply map(CrmServer.Req req, String table) throws Exception {
        String city = req.param("city");
        if (city.isEmpty() || "null".equals(city)) {
            return CrmServer.fail("400", "参数错误: city");
        }
        int pageSize;
        int pageNo;
        try {
            pageSize = req.param("pageSize").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(req.param("pageSize"));
            pageNo = req.param("pageNo").isEmpty() ? 1 : Integer.parseInt(req.param("pageNo"));
        } catch (NumberFormatException e) {
            return CrmServer.fail("400", "参数错误: " + e.getMessage());
        }
        if (pageSize < 1 || pageNo < 1) {
            return CrmServer.fail("400", "参数错误: pageNo/pageSize");
        }
        JSONArray data = new JSONArray();
        int skip = (int) Math.min(Integer.MAX_VALUE, (long) (pageNo - 1) * pageSize);
        for (JSONObject r : req.state.rows(table)) {
            if (!inCity(r, city) || !r.optString("name").contains(req.param("q"))
                    || !req.param("clueType").isEmpty() && !req.param("clueType").equals(r.optString("clueType"))) {
                continue;
            }
            if (skip-- > 0) {
                continue;
            }
            if (data.length() == pageSize) {
                break;
            }
            JSONObject owner = req.state.user(r.optString("owner"));
            data.put(new JSONObject().put("id", r.optString("id")).put("name", r.optString("name"))
                    .put("needs", r.optString("needs")).put("address", r.optString("address"))
                    .put("latitude", r.optString("latitude")).put("longitude", r.optString("longitude"))
                    .put("ownerStaffName", owner == null ? "" : owner.optString("name"))
                    .put("ownerStaffMobile", owner == null ? "" : owner.optString("phone"))
                    .put("canView", canView(req, owner) ? 1 : 0));
        }
        return CrmServer.data(data);
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** GET ?longitude&latitude. data[]: {ID, NAME, ADDRESS} of the customers within NEAR, nearest first. */
    private static CrmServer.Reply locate(CrmServer.Req req) throws Exception {
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(req.param("latitude"));
            lon = Double.parseDouble(req.param("longitude"));
        } catch (NumberFormatException e) {
            return CrmServer.fail("400", "参数错误: longitude/latitude");
        }
        List<JSONObject> near = new ArrayList<>();
        for (JSONObject c : req.state.rows("customers")) {
            try {
                double d = distance(lat, lon, Double.parseDouble(c.optString("latitude")),
                        Double.parseDouble(c.optString("longitude")));
                if (d <= NEAR) {
                    near.add(new JSONObject().put("ID", c.optString("id")).put("NAME", c.optString("name"))
                            .put("ADDRESS", c.optString("address")).put("distance", d));
                }
            } catch (NumberFormatException e) {
                // a customer without a position is near nothing
            }
        }
        near.sort(Comparator.comparingDouble(o -> o.optDouble("distance")));
        JSONArray data = new JSONArray();
        for (JSONObject o : near) {
            o.remove("distance");
            data.put(o);
        }
        return CrmServer.data(data);
    }

    /**
     * POST multipart, part "file": kept in uploads (bytes in Base64) under a new fId, answered
     * {"code":"200","fId"}. 400 without a file or with an empty one, 413 past MAX_UPLOAD.
     */
    private static CrmServer.Reply upload(CrmServer.Req req) throws Exception {
        Object[] file = req.filePart();
        byte[] content = file == null ? new byte[0] : (byte[]) file[1];
        CrmServer.Reply r = file == null ? CrmServer.fail("400", "没有上传文件")
                : content.length == 0 ? CrmServer.fail("400", "文件为空")
                : content.length > MAX_UPLOAD ? CrmServer.fail("413", "文件过大") : null;
        if (r != null) {
            r.status = content.length > MAX_UPLOAD ? 413 : 400;
            return r;
        }
        String id = req.state.nextId("uploads", "fId");
        req.state.table("uploads").put(new JSONObject().put("fId", id).put("login", req.user.optString("login"))
                .put("fileName", file[0]).put("size", content.length)
                .put("content", Base64.getEncoder().encodeToString(content)));
        return CrmServer.json(new JSONObject().put("code", "200").put("msg", "success").put("fId", id));
    }

    /**
     * POST JSON {address, country, province, city, longitude, latitude, customerId, picFileId}:
     * kept in staffSigns with the user and the time. The point is needed; a customer or photo
     * named must exist. data: the sign-in's id.
     */
    private static CrmServer.Reply sign(CrmServer.Req req) throws Exception {
        JSONObject in = req.json();
        try {
            Double.parseDouble(in.optString("latitude"));
            Double.parseDouble(in.optString("longitude"));
        } catch (NumberFormatException e) {
            return CrmServer.fail("400", "没有定位信息");
        }
        String customer = in.optString("customerId");
        if (!customer.isEmpty() && req.state.find("customers", "id", customer) == null) {
            return CrmServer.fail("404", "客户不存在: " + customer);
        }
        String pic = in.optString("picFileId");
        if (!pic.isEmpty() && req.state.find("uploads", "fId", pic) == null) {
            return CrmServer.fail("404", "图片不存在: " + pic);
        }
        String id = req.state.nextId("staffSigns", "signId");
        JSONObject sign = new JSONObject(in.toString()).put("signId", id)
                .put("login", req.user.optString("login")).put("time", System.currentTimeMillis());
        req.state.table("staffSigns").put(sign);
        return CrmServer.data(id);
    }
}
