/*
 * Stand-in for the maker's servers (client API, recognition "BRS", the audio provider's textbook
 * API and the file downloads). It is no part of the app: a small HTTP server on 127.0.0.1 that
 * answers from the catalogue under stubs/catalogue/. The licence endpoints always refuse.
 * start() points the app at it through the system properties vtbr.client.url, vtbr.brs.url and
 * vtbr.himalaya.url (read where the app reads its base URLs).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.detector.Detector;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.RGBLuminanceSource;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class StubServer {

    /** Device config served by device/deviceConfigParameters: the SDK's own defaults (DeviceConfigEntity). */
    static final int CAMERA_ID = 1, PREVIEW_W = 640, PREVIEW_H = 480;
    static final int ROI_X = 20, ROI_Y = 40, ROI_W = 600, ROI_H = 280;
    /** Page size in page units (those of the finger frames in finger_config.json). */
    static final int PAGE_UNITS = 1000;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final AtomicInteger SEQ = new AtomicInteger();
    private static final Map<Integer, byte[]> ZIPS = new HashMap<>();
    private static String sBaseUrl;
    private static File sDataDir;
    private static File sCatalogueDir;
    private static JsonObject sCatalogue;

    private StubServer() {
    }

    /** Starts the server once (later calls return the same base URL "http://127.0.0.1:port/"). */
    public static synchronized String start() {
        if (sBaseUrl != null || (sBaseUrl = System.getProperty("stubserver.url")) != null) {
            return sBaseUrl; // already running (also when started from another class loader, e.g. a test sandbox)
        }
        try {
            sCatalogueDir = findCatalogue();
            sCatalogue = readJson(new File(sCatalogueDir, "catalogue.json")).getAsJsonObject();
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }));
            // The server's dispatcher thread inherits daemon status from the thread that starts it.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            sBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("vtbr.client.url", sBaseUrl + "api-client/");
        System.setProperty("vtbr.brs.url", sBaseUrl + "api-brs/");
        System.setProperty("vtbr.himalaya.url", sBaseUrl + "textbook-api/");
        System.setProperty("stubserver.data", dataDir().getPath());
        System.setProperty("stubserver.url", sBaseUrl);
        System.out.println("stubserver: " + sBaseUrl + " (catalogue " + sCatalogueDir + ", data " + dataDir() + ")");
        return sBaseUrl;
    }

    /** Folder where feedback images and read records are stored. */
    public static synchronized File dataDir() {
        if (sDataDir == null) {
            try {
                String running = System.getProperty("stubserver.data");
                sDataDir = running != null ? new File(running) : Files.createTempDirectory("stubserver-data-").toFile();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return sDataDir;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- camera frames

    /** NV21 frame (grey page, U/V 128) with the page's QR code drawn large in the centre of the SDK's ROI. */
    public static byte[] pageFrameNv21(int bookId, int pageId, int width, int height) {
        return frameNv21("book=" + bookId + ";page=" + pageId, width, height, null);
    }

    /** The same frame with any text (licence codes for the scanner, which decodes the whole frame). */
    public static byte[] qrFrameNv21(String text, int width, int height) {
        return frameNv21(text, width, height, null);
    }

    /**
     * The page frame with a finger coming from the bottom of the ROI, its tip at (pageX, pageY) in page units
     * (0..1000; the code fills the middle half of the page, so the finger must point beside it).
     */
    public static byte[] fingerFrameNv21(int bookId, int pageId, int pageX, int pageY, int width, int height) {
        return frameNv21("book=" + bookId + ";page=" + pageId, width, height, new int[] {pageX, pageY});
    }

    private static byte[] frameNv21(String text, int w, int h, int[] finger) {
        int roiX = ROI_X * w / PREVIEW_W, roiY = ROI_Y * h / PREVIEW_H;
        int roiW = ROI_W * w / PREVIEW_W, roiH = ROI_H * h / PREVIEW_H;
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        // The grey of the page depends on its code, so the detector sees another page as a new page.
        Arrays.fill(nv21, 0, w * h, (byte) (100 + 30 * Math.floorMod(text.hashCode(), 4)));
        int size = Math.min(roiW, roiH) * 9 / 10;
        BitMatrix m;
        try {
            m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, Map.of(EncodeHintType.MARGIN, 2));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        int x0 = roiX + (roiW - m.getWidth()) / 2, y0 = roiY + (roiH - m.getHeight()) / 2;
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                nv21[(y0 + y) * w + x0 + x] = (byte) (m.get(x, y) ? 16 : 235);
            }
        }
        if (finger != null) {
            int[] code = m.getEnclosingRectangle(); // left, top, width, height of the code's modules
            int tipX = Math.round(x0 + code[0] + code[2] * (finger[0] / (float) PAGE_UNITS * 2 - 0.5f));
            int tipY = Math.round(y0 + code[1] + code[3] * (finger[1] / (float) PAGE_UNITS * 2 - 0.5f));
            int half = Math.max(4, code[2] / 20);
            for (int y = Math.max(tipY, roiY); y < roiY + roiH; y++) {
                for (int x = Math.max(tipX - half, roiX); x <= Math.min(tipX + half, roiX + roiW - 1); x++) {
                    nv21[y * w + x] = 40;
                }
            }
        }
        return nv21;
    }

    // ---------------------------------------------------------------- dispatch

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/api-client/")) {
                client(ex, path.substring("/api-client/".length()), q);
            } else if (path.equals("/api-brs/recognize")) {
                recognize(ex);
            } else if (path.equals("/textbook-api/api/audio/getAudioByPage")) {
                String url = providerAudioUrl(q.get("albumId"), q.get("name"));
                json(ex, url == null ? entity(4004, "no audio for album " + q.get("albumId") + " / " + q.get("name"), null)
                        : map("code", 0, "msg", "", "info", map("audioUrl", url)));
            } else if (path.startsWith("/files/")) {
                file(ex, path.substring("/files/".length()));
            } else if (path.startsWith("/readrecord")) {
                String[] records = new File(dataDir(), "records").list();
                String html = "<html><body><h1>Read record</h1><p>openId " + q.get("openId") + ": "
                        + (records == null ? 0 : records.length) + " records</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", ("no such endpoint: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void client(HttpExchange ex, String api, Map<String, String> q) throws IOException {
        if (api.equals("app/getLicense")) {
            JsonElement mark = sCatalogue.getAsJsonObject("licenceCodes").get(String.valueOf(q.get("QRCodeId")));
            String kind = mark == null ? "" : mark.getAsString();
            json(ex, kind.equals("limit") ? entity(70002, "licence code used up", null)
                    : kind.equals("failed") ? entity(70003, "licence failed", null)
                    : entity(70001, "unknown licence code", null));
        } else if (api.equals("login/license")) {
            json(ex, entity(2001, "licence refused", null));
        } else if (api.equals("logout")) {
            json(ex, entity(0, "", null));
        } else if (api.equals("device/deviceConfigParameters")) {
            Map<String, Object> project = map("cameraId", CAMERA_ID, "isFinger", true,
                    "previewSize", map("width", PREVIEW_W, "height", PREVIEW_H));
            Map<String, Object> edge = map("roi", map("x", ROI_X, "y", ROI_Y, "width", ROI_W, "height", ROI_H));
            String params = "{\"cartoon\":1,\"guideCancellation\":1,\"cssr\":1,\"guideMedical\":1,\"ifUpdate\":1}";
            json(ex, entity(0, "", map("projectParams", GSON.toJson(project), "edgeAlgParam", GSON.toJson(edge),
                    "fixAlgParam", "{}", "cloudParam", "{\"rotate\":0,\"flip_type\":0}",
                    "imageConfigParam", List.of(map("id", 22, "name", "cartoon-zk-3", "parameters", params),
                            map("id", 22, "name", "cartoon-zk-2", "parameters", params)))));
        } else if (api.equals("device/edgeconfig")) {
            json(ex, entity(0, "", map("huibenUrl", sBaseUrl + "readrecord?openId=" + q.getOrDefault("openId", ""))));
        } else if (api.startsWith("book/query/")) {
            JsonObject book = book(api.substring("book/query/".length()));
            json(ex, book == null ? entity(3001, "book not found", null) : entity(0, "", map(
                    "bookId", book.get("bookId").getAsInt(), "name", book.get("name").getAsString(),
                    "timestamp", timestamp(book), "resourceDownloadURL", sBaseUrl + "files/" + book.get("bookId") + ".zip")));
        } else if (api.equals("app/version/check")) {
            String latest = latestVersion();
            json(ex, compareVersions(latest, q.getOrDefault("version", "0")) > 0
                    ? entity(0, "", map("hasNewVersion", true, "downloadUrl", sBaseUrl + "files/apk/huiben-" + latest + ".apk"))
                    : entity(1, "already the latest version", map("hasNewVersion", false)));
        } else if (api.equals("record/book")) {
            store("records", "record", ".json", ex.getRequestBody().readAllBytes());
            json(ex, entity(0, "", null));
        } else if (api.equals("userFeedBack")) {
            Map<String, byte[]> parts = multipart(ex);
            String n = store("feedback", "feedback", ".jpg", parts.getOrDefault("image", new byte[0]));
            Map<String, String> fields = new LinkedHashMap<>();
            for (String key : List.of("deviceType", "userDeviceId", "feedBackType", "content")) {
                fields.put(key, text(parts, key));
            }
            Files.write(new File(new File(dataDir(), "feedback"), n.replace(".jpg", ".json")).toPath(),
                    GSON.toJson(fields).getBytes(StandardCharsets.UTF_8));
            json(ex, entity(0, "", null));
        } else {
            send(ex, 404, "text/plain", ("no such client api: " + api).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- recognition

    private static final Pattern PAGE_CODE = Pattern.compile("book=(\\d+);page=(\\d+)");

    private static void recognize(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = multipart(ex);
        BufferedImage img = parts.containsKey("image") ? ImageIO.read(new ByteArrayInputStream(parts.get("image"))) : null;
        int[] grey = img == null ? null : grey(img);
        Code code = img == null ? null : readCode(grey, img.getWidth(), img.getHeight());
        String text = code == null ? null : code.text;
        if ("device=logout".equals(text)) {
            json(ex, entity(1002, "device logged out", null));
            return;
        }
        Matcher m = text == null ? null : PAGE_CODE.matcher(text);
        JsonObject book = m != null && m.matches() ? book(m.group(1)) : null;
        JsonObject page = book == null ? null : page(book, Integer.parseInt(m.group(2)));
        Map<String, Object> answer = new LinkedHashMap<>();
        if (!"2".equals(text(parts, "index"))) { // index 2 = finger only
            answer.put("brs", page == null ? map("code", 2001, "msg", text == null ? "no page recognised"
                    : "unknown page code: " + text) : map("code", 0, "msg", "", "data", brsData(book, page, code)));
        }
        if ("true".equals(text(parts, "doLocation"))) {
            int[] tip = code == null ? null : fingertip(grey, img.getWidth(), code.quad); // no page, no finger
            answer.put("fds", tip == null ? map("code", 200, "msg", "no finger", "state", 0)
                    : map("code", 200, "msg", "success", "state", 1, "device", text(parts, "device"),
                    "prediction", map("x", tip[0], "y", tip[1])));
        }
        json(ex, entity(0, "", answer));
    }

    /** A code read from the uploaded image: its text and its corners TL, TR, BR, BL in image pixels. */
    private static final class Code {
        String text;
        float[] quad;
    }

    /** The image's luma 0..255 as grey RGB pixels (the samples as stored, for a one-component JPEG). */
    private static int[] grey(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = img.getRaster().getNumBands() == 1 ? img.getRaster().getSamples(0, 0, w, h, 0, new int[w * h])
                : img.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < px.length; i++) {
            int v = img.getRaster().getNumBands() == 1 ? px[i] : ((px[i] >> 16 & 0xFF) + 2 * (px[i] >> 8 & 0xFF) + (px[i] & 0xFF)) / 4;
            px[i] = v * 0x010101;
        }
        return px;
    }

    private static Code readCode(int[] grey, int w, int h) {
        try {
            BitMatrix black = new HybridBinarizer(new RGBLuminanceSource(w, h, grey)).getBlackMatrix();
            Map<DecodeHintType, Object> hints = Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            DetectorResult det = new Detector(black).detect(hints);
            Code code = new Code();
            code.text = new Decoder().decode(det.getBits(), hints).getText();
            ResultPoint[] p = det.getPoints(); // finder centres bottom-left, top-left, top-right: 3.5 modules in
            int n = det.getBits().getWidth() - 7;
            float ux = (p[2].getX() - p[1].getX()) / n, uy = (p[2].getY() - p[1].getY()) / n;
            float vx = (p[0].getX() - p[1].getX()) / n, vy = (p[0].getY() - p[1].getY()) / n;
            float x0 = p[1].getX() - 3.5f * (ux + vx), y0 = p[1].getY() - 3.5f * (uy + vy);
            n += 7;
            code.quad = new float[] {x0, y0, x0 + n * ux, y0 + n * uy, x0 + n * (ux + vx), y0 + n * (uy + vy),
                    x0 + n * vx, y0 + n * vy};
            return code;
        } catch (Exception e) {
            return null;
        }
    }

    /** Fingertip: the topmost dark pixels (a finger comes from below) outside the code and its quiet zone. */
    private static int[] fingertip(int[] grey, int w, float[] q) {
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < 8; i += 2) {
            minX = Math.min(minX, q[i]);
            maxX = Math.max(maxX, q[i]);
            minY = Math.min(minY, q[i + 1]);
            maxY = Math.max(maxY, q[i + 1]);
        }
        float pad = (maxX - minX) / 8;
        for (int y = 0; y < grey.length / w; y++) {
            int sum = 0, count = 0;
            for (int x = 0; x < w; x++) {
                boolean inCode = x >= minX - pad && x <= maxX + pad && y >= minY - pad && y <= maxY + pad;
                if (!inCode && (grey[y * w + x] & 0xFF) < 72) {
                    sum += x;
                    count++;
                }
            }
            if (count >= 3) {
                return new int[] {sum / count, y};
            }
        }
        return null;
    }

    private static Map<String, Object> brsData(JsonObject book, JsonObject page, Code code) {
        int bookId = book.get("bookId").getAsInt(), pageId = page.get("pageId").getAsInt();
        Map<String, Object> audios = new LinkedHashMap<>();
        for (String kind : List.of("bgMusic", "voice", "effectSound")) {
            List<Map<String, Object>> list = new ArrayList<>();
            if (page.has(kind)) {
                page.getAsJsonArray(kind).forEach(a -> list.add(map("fileName", sBaseUrl + "files/" + bookId + "/"
                        + a.getAsJsonObject().get("fileName").getAsString(), "loop", a.getAsJsonObject().has("loop")
                        ? a.getAsJsonObject().get("loop").getAsInt() : 0)));
            }
            audios.put(kind, list);
        }
        JsonObject pageExtra = book.has("pageExtraData") ? book.getAsJsonObject("pageExtraData") : new JsonObject();
        return map("recType", 0,
                "book", map("bookId", bookId, "bookName", book.get("name").getAsString(), "mainPage", 1,
                        "author", book.get("author").getAsString(), "isbn", "", "description", "",
                        "publisher", book.get("publisher").getAsString(), "securityId", String.valueOf(bookId),
                        "seriesTitle", "", "thumbnailCoverImage", sBaseUrl + "files/cover/" + bookId + ".png",
                        "totalPage", audioConfig(bookId).getAsJsonArray("pages").size(),
                        "extraData", book.has("extraData") ? GSON.toJson(book.get("extraData")) : "", "resourceType", 0),
                "page", map("bookId", bookId, "pageId", pageId, "physicalIndex", pageId, "modelId", 0,
                        "type", page.get("type").getAsInt(), "pagination", pageId, "imageId", bookId + "-" + pageId,
                        "audios", audios, "extraData", pageExtra.has("" + pageId) ? GSON.toJson(pageExtra.get("" + pageId)) : ""),
                "LocationData", locationData(code), "LocationSuccess", true,
                "imageId", bookId + "-" + pageId, "similarBooks", List.of());
    }

    /**
     * Where the page lies in the uploaded image: the code is printed in the middle
     * of the page and spans half of it, so the page's corners are the code's corners doubled about its centre.
     */
    private static String locationData(Code code) {
        float[] q = code.quad, page = new float[8];
        for (int i = 0; i < 8; i++) {
            page[i] = 2 * q[i] - (i % 2 == 0 ? q[0] + q[4] : q[1] + q[5]) / 2;
        }
        String json = GSON.toJson(map("pageWidth", PAGE_UNITS, "pageHeight", PAGE_UNITS, "quad", page));
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- files

    private static void file(HttpExchange ex, String name) throws IOException {
        String[] p = name.split("/");
        byte[] bytes = null;
        String type = "audio/mpeg";
        if (p.length == 1 && name.endsWith(".zip") && book(name.replace(".zip", "")) != null) {
            bytes = zip(Integer.parseInt(name.replace(".zip", "")));
            type = "application/zip";
        } else if (p.length == 2 && book(p[0]) != null && fileNames(Integer.parseInt(p[0])).contains(p[1])) {
            bytes = silentMp3();
        } else if (p.length == 3 && p[0].equals("provider") && p[2].endsWith(".mp3")
                && providerAudioUrl(p[1], p[2].replace(".mp3", "")) != null) {
            bytes = silentMp3();
        } else if (p.length == 2 && p[0].equals("cover") && book(p[1].replace(".png", "")) != null) {
            bytes = cover(Integer.parseInt(p[1].replace(".png", "")));
            type = "image/png";
        } else if (p.length == 2 && p[0].equals("apk") && p[1].equals("huiben-" + latestVersion() + ".apk")) {
            bytes = ("Stand-in APK of the picture-book app, version " + latestVersion()).getBytes(StandardCharsets.UTF_8);
            type = "application/vnd.android.package-archive";
        }
        if (bytes == null) {
            send(ex, 404, "text/plain", ("no such file: " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Range "bytes=a-b" (NewDownloader's workers; b may pass the end) gives 206 with Content-Range.
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher r = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        if (r != null && r.matches() && !r.group(1).isEmpty()) {
            int from = Integer.parseInt(r.group(1));
            int to = r.group(2).isEmpty() ? bytes.length - 1 : (int) Math.min(Long.parseLong(r.group(2)), bytes.length - 1);
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                send(ex, 416, type, new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            send(ex, 206, type, Arrays.copyOfRange(bytes, from, to + 1));
        } else {
            send(ex, 200, type, bytes);
        }
    }

    /** Audio pack: entries <id>/audio_config.json, <id>/finger_config.json and <id>/<fileName> for every file named. */
    private static synchronized byte[] zip(int bookId) throws IOException {
        if (!ZIPS.containsKey(bookId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                List<String> names = new ArrayList<>(List.of("audio_config.json", "finger_config.json"));
                names.addAll(fileNames(bookId));
                for (String n : names) {
                    File f = new File(new File(sCatalogueDir, "" + bookId), n);
                    if (n.endsWith(".json") && !f.exists()) {
                        continue;
                    }
                    ZipEntry entry = new ZipEntry(bookId + "/" + n);
                    entry.setTime(0L);
                    zip.putNextEntry(entry);
                    zip.write(n.endsWith(".json") ? Files.readAllBytes(f.toPath()) : silentMp3());
                    zip.closeEntry();
                }
            }
            ZIPS.put(bookId, out.toByteArray());
        }
        return ZIPS.get(bookId);
    }

    /** Silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each): about 2 s, so a page can be paused. */
    private static byte[] silentMp3() {
        byte[] mp3 = new byte[417 * 80];
        for (int i = 0; i < mp3.length; i += 417) {
            mp3[i] = (byte) 0xFF;
            mp3[i + 1] = (byte) 0xFB;
            mp3[i + 2] = (byte) 0x90;
            mp3[i + 3] = (byte) 0x64;
        }
        return mp3;
    }

    /** Cover picture: the book's cover QR code on a coloured card. */
    private static byte[] cover(int bookId) throws IOException {
        byte[] frame = pageFrameNv21(bookId, 1, 160, 120);
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 160 * 120; i++) {
            int y = frame[i] & 0xFF;
            img.setRGB(i % 160, i / 160, y == 128 ? 0x3060A0 + (bookId % 7) * 0x200000 : y * 0x010101);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- catalogue

    private static File findCatalogue() {
        String prop = System.getProperty("stubserver.catalogue");
        if (prop != null) {
            return new File(prop);
        }
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File c = new File(dir, "stubs/catalogue");
            if (new File(c, "catalogue.json").exists()) {
                return c;
            }
        }
        throw new IllegalStateException("stubs/catalogue not found (set -Dstubserver.catalogue)");
    }

    private static JsonObject book(String id) {
        for (JsonElement b : sCatalogue.getAsJsonArray("books")) {
            if (b.getAsJsonObject().get("bookId").getAsString().equals(id)) {
                return b.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject page(JsonObject book, int pageId) {
        for (JsonElement p : audioConfig(book.get("bookId").getAsInt()).getAsJsonArray("pages")) {
            if (p.getAsJsonObject().get("pageId").getAsInt() == pageId) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject audioConfig(int bookId) {
        return readJson(new File(new File(sCatalogueDir, "" + bookId), "audio_config.json")).getAsJsonObject();
    }

    private static long timestamp(JsonObject book) {
        return audioConfig(book.get("bookId").getAsInt()).get("timestame").getAsLong();
    }

    /** Every "fileName" named in the book's audio and finger configs. */
    private static List<String> fileNames(int bookId) {
        List<String> names = new ArrayList<>();
        for (String config : List.of("audio_config.json", "finger_config.json")) {
            File f = new File(new File(sCatalogueDir, "" + bookId), config);
            if (f.exists()) {
                collectFileNames(readJson(f), names);
            }
        }
        return names;
    }

    private static void collectFileNames(JsonElement e, List<String> names) {
        if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(c -> collectFileNames(c, names));
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> kv : e.getAsJsonObject().entrySet()) {
                if (kv.getKey().equals("fileName") && !names.contains(kv.getValue().getAsString())) {
                    names.add(kv.getValue().getAsString());
                } else {
                    collectFileNames(kv.getValue(), names);
                }
            }
        }
    }

    /** Provider audio: albumId = a book's provider bookId, name = a media tag of one of its pages. */
    private static String providerAudioUrl(String albumId, String name) {
        for (JsonElement b : sCatalogue.getAsJsonArray("books")) {
            JsonObject book = b.getAsJsonObject();
            if (!book.has("extraData") || !book.has("pageExtraData")) {
                continue;
            }
            boolean album = false;
            for (JsonElement p : book.getAsJsonObject("extraData").getAsJsonArray("providers")) {
                album |= p.getAsJsonObject().get("bookId").getAsString().equals(albumId);
            }
            for (JsonElement pageExtra : book.getAsJsonObject("pageExtraData").asMap().values()) {
                for (JsonElement p : pageExtra.getAsJsonObject().getAsJsonArray("providers")) {
                    for (JsonElement media : p.getAsJsonObject().getAsJsonArray("medias")) {
                        if (album && media.getAsJsonObject().get("tag").getAsString().equals(name)) {
                            return sBaseUrl + "files/provider/" + albumId + "/" + name + ".mp3";
                        }
                    }
                }
            }
        }
        return null;
    }

    private static String latestVersion() {
        return System.getProperty("stubserver.latest.version", sCatalogue.get("latestVersion").getAsString());
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- HTTP helpers

    private static Map<String, Object> entity(int code, String msg, Object data) {
        return map("code", code, "msg", msg, "data", data);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static JsonElement readJson(File f) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String store(String folder, String prefix, String suffix, byte[] bytes) throws IOException {
        File dir = new File(dataDir(), folder);
        dir.mkdirs();
        String name = prefix + "-" + System.currentTimeMillis() + "-" + SEQ.incrementAndGet() + suffix;
        Files.write(new File(dir, name).toPath(), bytes);
        return name;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    /** multipart/form-data parts by name (bytes kept as sent). */
    private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundary = type.substring(b + 9).split(";")[0].replace("\"", "").trim();
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (name.find()) {
                String content = part.substring(head + 4);
                content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
                parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static String text(Map<String, byte[]> parts, String name) {
        return parts.containsKey(name) ? new String(parts.get(name), StandardCharsets.UTF_8) : null;
    }

    private static void json(HttpExchange ex, Object body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", "" + body.length);
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        }
    }
}
