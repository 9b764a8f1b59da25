/*
 * Stand-in for the CRM back end: what the web screens' bridges ask of it directly. kndfunc.checkBook
 * looks a staff member up by id; the answer is that staff's profile, as log-in gives it.
 */
package stubserver;

import org.json.JSONObject;

final class WebApi {

    private WebApi() {
    }

    static void register() {
        CrmServer.route("GET", "/crm-web/v1/staffs/get-staff/{id}", WebApi::staff);
    }

    /** data: the staff profile of the id; 404 and a message when no staff has it. */
    private static CrmServer.Reply staff(CrmServer.Req req) throws Exception {
        JSONObject user = req.state.find("users", "staffId", req.var("id"));
        return user == null ? CrmServer.fail("404", "员工不存在: " + req.var("id"))
                : CrmServer.data(LoginApi.staffProfile(req.state, user));
    }
}
