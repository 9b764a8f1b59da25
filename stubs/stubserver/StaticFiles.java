/*
 * Stand-in for the CRM back end, which can't be had here: its files. Web packages are zipped in
 * memory from the stand-in pages under web/ (a function's zip "/zip/<name>_<folder>.zip" holds
 * web/<folder>/ as "<folder>/..."; the folder is what follows the first "_", as the app reads it),
 * and plain pages under web/app/ are served as they are.
 */
package stubserver;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class StaticFiles {

    private StaticFiles() {
    }

    static void register() {
        CrmServer.open("GET", "/zip/{name}", StaticFiles::zip);
        CrmServer.open("GET", "/app/{page}", StaticFiles::page);
    }

    /** A zip only when a function in the modules names it. */
    private static CrmServer.Reply zip(CrmServer.Req req) throws Exception {
        boolean known = false;
        for (JSONObject f : req.state.funcs()) {
            known |= f.optString("zip").equals(req.path);
        }
        String name = req.var("name");
        File folder = new File(new File(CrmServer.dir(), "web"),
                name.substring(name.indexOf('_') + 1).replaceFirst("\\.zip$", ""));
        if (!known || !name.endsWith(".zip") || !folder.isDirectory()) {
            return CrmServer.notFound(req.path);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            add(zip, folder, folder.getName() + "/");
        }
        return CrmServer.bytes("application/zip", bytes.toByteArray());
    }

    private static void add(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        zip.putNextEntry(new ZipEntry(prefix));
        zip.closeEntry();
        for (File f : files) {
            if (f.isDirectory()) {
                add(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static CrmServer.Reply page(CrmServer.Req req) throws Exception {
        File f = new File(new File(new File(CrmServer.dir(), "web"), "app"), req.var("page"));
        if (req.var("page").contains("..") || !f.isFile()) {
            return CrmServer.notFound(req.path);
        }
        return CrmServer.bytes("text/html;charset=utf-8", Files.readAllBytes(f.toPath()));
    }
}
