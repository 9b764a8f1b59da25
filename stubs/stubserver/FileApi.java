/*
 * Stand-in for the CRM back end, which can't be had here: attachments. The upload (multipart form,
 * field "file", as OkUpload sends it) keeps the file in the state's "attachments" table and answers
 * with its fId, its uuid (the SHA-1 of its bytes) and a fileUrl whose "&sha=" link downloads it
 * again. Also the business-card recognizer of vcard.example:9712, a plain stand-in: reading a card's
 * picture is work no served package does, so it reads the QR code (vCard or MeCard) printed on the
 * card with zxing and answers the card's fields from it, in the form VCardUtils reads.
 */
package stubserver;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Base64;

import javax.imageio.ImageIO;

final class FileApi {

    static final String DOWNLOAD = "https://crm.example/crm-web/v1/attachments/download";

    private FileApi() {
    }

    static void register() {
        CrmServer.route("POST", "/crm-web/v1/attachments", FileApi::upload);
        CrmServer.open("GET", "/crm-web/v1/attachments/download", FileApi::download);
        CrmServer.open("POST", "/jsse/api/vcard", FileApi::vcard);
    }

    /** Keeps the part "file"; {code, msg, fId, uuid, name, size, fileUrl}. */
    private static CrmServer.Reply upload(CrmServer.Req req) throws Exception {
        Object[] file = req.filePart();
        if (file == null) {
            return CrmServer.fail("400", "没有上传文件");
        }
        String name = (String) file[0];
        byte[] bytes = (byte[]) file[1];
        String sha = sha1(bytes);
        String id = req.state.nextId("attachments", "fId");
        req.state.table("attachments").put(new JSONObject().put("fId", id).put("name", name)
                .put("size", bytes.length).put("sha", sha).put("owner", req.user.optString("login"))
                .put("content", Base64.getEncoder().encodeToString(bytes)));
        return CrmServer.json(new JSONObject().put("code", "200").put("msg", "success").put("fId", id)
                .put("uuid", sha).put("name", name).put("size", bytes.length)
                .put("fileUrl", DOWNLOAD + "?fId=" + id + "&sha=" + sha));
    }

    /** The kept file by its sha (or its fId), with its name. */
    private static CrmServer.Reply download(CrmServer.Req req) throws Exception {
        JSONObject file = req.param("sha").isEmpty() ? req.state.find("attachments", "fId", req.param("fId"))
                : req.state.find("attachments", "sha", req.param("sha"));
        if (file == null) {
            return CrmServer.notFound("attachment " + req.query);
        }
        String type = URLConnection.guessContentTypeFromName(file.optString("name"));
        return CrmServer.bytes(type == null ? "application/octet-stream" : type,
                Base64.getDecoder().decode(file.optString("content")))
                .header("Content-Disposition", "attachment; filename=\"" + file.optString("name") + "\"");
    }

    /** {"image": the card's picture, Base64} -> {status, data: {name, tel, mobile, email, company, duty, address, site}}. */
    private static CrmServer.Reply vcard(CrmServer.Req req) throws Exception {
        String image = req.json().optString("image").replaceAll("\\s", "");
        BufferedImage picture = image.isEmpty() ? null
                : ImageIO.read(new ByteArrayInputStream(Base64.getUrlDecoder().decode(image)));
        if (picture == null) {
            return CrmServer.json(new JSONObject().put("status", "fail").put("msg", "图片无法读取"));
        }
        int w = picture.getWidth();
        int h = picture.getHeight();
        Result code;
        try {
            code = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(w, h, picture.getRGB(0, 0, w, h, null, 0, w)))));
        } catch (com.google.zxing.ReaderException e) {
            code = null;
        }
        ParsedResult parsed = code == null ? null : ResultParser.parseResult(code);
        if (!(parsed instanceof AddressBookParsedResult)) {
            return CrmServer.json(new JSONObject().put("status", "fail").put("msg", "未识别到名片信息"));
        }
        AddressBookParsedResult card = (AddressBookParsedResult) parsed;
        JSONObject data = new JSONObject().put("name", first(card.getNames())).put("tel", first(card.getPhoneNumbers()))
                .put("mobile", first(card.getPhoneNumbers())).put("email", first(card.getEmails()))
                .put("company", String.valueOf(card.getOrg() == null ? "" : card.getOrg()))
                .put("duty", String.valueOf(card.getTitle() == null ? "" : card.getTitle()))
                .put("address", first(card.getAddresses())).put("site", first(card.getURLs()));
        return CrmServer.json(new JSONObject().put("status", "success").put("data", data));
    }

    private static String first(String[] values) {
        return values == null || values.length == 0 ? "" : values[0];
    }

    static String sha1(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-1").digest(bytes)) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
