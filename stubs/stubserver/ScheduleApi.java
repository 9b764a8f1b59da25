/*
 * Stand-in for the CRM back end, which can't be had here: the schedules' voice subjects. A
 * recording is served from audio/ beside this file when a schedule in the state names its URL.
 */
package stubserver;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

final class ScheduleApi {

    private ScheduleApi() {
    }

    static void register() {
        CrmServer.open("GET", "/audio/{name}", ScheduleApi::audio);
    }

    private static CrmServer.Reply audio(CrmServer.Req req) throws Exception {
        boolean known = false;
        for (JSONObject s : req.state.rows("schedules")) {
            known |= s.optString("audioSubjectFileUrl").endsWith(req.path);
        }
        File f = new File(new File(CrmServer.dir(), "audio"), req.var("name"));
        if (!known || !f.isFile()) {
            return CrmServer.notFound(req.path);
        }
        return CrmServer.bytes("audio/wav", Files.readAllBytes(f.toPath()));
    }
}
