/*
 * The smaller servers the app calls, answered so that its code runs:
 *   tts.maps.example/tts            speech by Debian's espeak-ng (WAV, which MediaPlayer plays)
 *   tiles.example/NativeV6/getColors traffic colours per TRAFFIC id from recent speed reports
 *                                    (the binary form tools/CompactMapReader reads); map tiles: 404,
 *                                    so the renderer falls back to the parent tile
 *   maps.example                     images: stored error images, a generated avatar, badge or camera frame
 *   map.city.example/ZurichMobileV10/getPlugin  the plugins this server can build: the offline bus router's
 *                                    database (RoutingPlugin), served as /plugins/routing.zip
 *   update.example/karaj/version.json  the offered version: the app's own (18), so no update, unless a
 *                                    test offers a newer one (offerVersion); karaj.apk is that version's
 *                                    placeholder package (text, not an installable APK), md5 in version.json
 *   bugs.crashreports.example        crash reports kept
 *   map.example/mobile_login         sign-in page stand-in: a name form that gives the player a login
 *                                    token and hands it to the app's JSInterface.setToken
 */
package org.zenvevex.neshan.stub.server;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;

public class StandIns implements ReplacementServer.Handler {

    /** minutes a speed report counts for the traffic colours */
    static final int TRAFFIC_MINUTES = 15;
    /** colour of a fast segment, and of one without recent speed reports */
    static final int FREE_FLOW = 0xFF43A047;

    private final CityStore store;
    private final RoutingPlugin routing;
    private volatile int offeredVersion = 18;

    public StandIns(CityStore store) {
        this.store = store;
        routing = new RoutingPlugin(store);
    }

    @Override
    public ReplacementServer.Reply handle(ReplacementServer.Request r) throws Exception {
        switch (r.host) {
            case "tts.maps.example":
                return r.path.equals("/tts") ? speak(r.param("string"), r.param("voice")) : ReplacementServer.Reply.notFound();
            case "tiles.example":
                return r.path.endsWith("/getColors") ? trafficColours() : ReplacementServer.Reply.notFound();
            case "maps.example":
                return image(r);
            case "map.city.example":
                if (r.path.endsWith("/getPlugin"))
                    return ReplacementServer.Reply.json(routing.list());
                return r.path.equals("/plugins/routing.zip") ? new ReplacementServer.Reply(200, "application/zip", routing.zip())
                        : ReplacementServer.Reply.notFound();
            case "update.example":
                if (r.path.equals("/karaj/version.json"))
                    return ReplacementServer.Reply.json(new JSONObject().put("version", offeredVersion).put("target", 18).put("type", "normal")
                            .put("md5", md5(updatePackage())).put("url", "http://update.example/karaj/karaj.apk"));
                if (r.path.equals("/karaj/karaj.apk"))
                    return new ReplacementServer.Reply(200, "application/vnd.android.package-archive", updatePackage());
                return ReplacementServer.Reply.notFound();
            case "bugs.crashreports.example":
                store.keep("crash", 0, new JSONObject(r.params).toString());
                return ReplacementServer.Reply.text(200, "ok");
            case "map.example":
                return r.path.equals("/mobile_login") ? login(r) : ReplacementServer.Reply.notFound();
            default:
                return ReplacementServer.Reply.notFound();
        }
    }

    /** Test-only: the version update.example offers from now on. */
    public void offerVersion(int version) {
        offeredVersion = version;
    }

    private byte[] updatePackage() {
        return ("karaj " + offeredVersion).getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] bytes) throws java.security.NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(bytes))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** espeak-ng: voice "ava" is the female one, any other the male one; Persian */
    private ReplacementServer.Reply speak(String text, String voice) throws IOException, InterruptedException {
        if (text == null || text.isEmpty())
            return ReplacementServer.Reply.text(400, "no text");
        Process process = new ProcessBuilder("espeak-ng", "-v", "ava".equalsIgnoreCase(voice) ? "fa+f3" : "fa", "--stdout", text)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] wav = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0 || wav.length == 0)
            return ReplacementServer.Reply.text(503, "espeak-ng failed");
        return new ReplacementServer.Reply(200, "audio/wav", wav);
    }

    /**
     * int32 header (the default colour, TrafficLayer's for segments without a run: the free-flow one),
     * uint8 run count, then per colour: int32 ARGB, the count and the ascending ids as deltas, each
     * number a tag byte (1, 2 or 4) and that many bytes.
     */
    private ReplacementServer.Reply trafficColours() throws Exception {
        long since = System.currentTimeMillis() - TRAFFIC_MINUTES * 60_000L;
        List<Map<String, Object>> speeds = store.query("SELECT X, Y, SPEED FROM SRV_SPEEDS WHERE TIME > ?", since);
        GeometryFactory factory = new GeometryFactory();
        Map<Integer, List<Integer>> byColour = new TreeMap<>();
        for (Map<String, Object> segment : store.query("SELECT ID, DATA1 FROM TRAFFIC ORDER BY ID")) {
            Geometry line = (Geometry) segment.get("DATA1");
            int sum = 0, count = 0;
            for (Map<String, Object> speed : speeds) {
                double x = ((Number) speed.get("X")).doubleValue(), y = ((Number) speed.get("Y")).doubleValue();
                if (line.distance(factory.createPoint(new com.vividsolutions.jts.geom.Coordinate(x, y))) < 50) {
                    sum += ((Number) speed.get("SPEED")).intValue();
                    count++;
                }
            }
            if (count == 0)
                continue;
            int average = sum / count;
            int colour = average < 15 ? 0xFFE53935 : average < 35 ? 0xFFFB8C00 : FREE_FLOW;
            byColour.computeIfAbsent(colour, k -> new ArrayList<>()).add(((Number) segment.get("ID")).intValue());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(FREE_FLOW);
        out.writeByte(byColour.size());
        for (Map.Entry<Integer, List<Integer>> run : byColour.entrySet()) {
            out.writeInt(run.getKey());
            writeNumber(out, run.getValue().size());
            int last = 0;
            for (int id : run.getValue()) {
                writeNumber(out, id - last);
                last = id;
            }
        }
        return new ReplacementServer.Reply(200, "application/octet-stream", bytes.toByteArray());
    }

    private static void writeNumber(DataOutputStream out, int value) throws IOException {
        if (value >= 0 && value < 256) {
            out.writeByte(1);
            out.writeByte(value);
        } else if (value >= 0 && value < 65536) {
            out.writeByte(2);
            out.writeShort(value);
        } else {
            out.writeByte(4);
            out.writeInt(value);
        }
    }

    private ReplacementServer.Reply image(ReplacementServer.Request r) throws Exception {
        String[] p = r.path.split("/");
        if (r.path.startsWith("/neshan/Image/") && p.length >= 4) {
            Map<String, Object> row = store.first("SELECT IMAGE FROM SRV_POINT_ERRORS WHERE ID=?", Integer.parseInt(p[3]));
            if (row == null || row.get("IMAGE") == null || String.valueOf(row.get("IMAGE")).isEmpty())
                return ReplacementServer.Reply.notFound();
            return new ReplacementServer.Reply(200, "image/png", Base64.getMimeDecoder().decode(String.valueOf(row.get("IMAGE"))));
        }
        if (r.path.startsWith("/avatar/")) {
            int player = Integer.parseInt(r.path.substring("/avatar/".length()).replace(".png", ""));
            return png(Color.getHSBColor((player * 0.137f) % 1f, 0.5f, 0.8f), null);
        }
        if (r.path.startsWith("/badge/") && CityStore.badge(Integer.parseInt(r.path.substring("/badge/".length()).replace(".png", ""))) != null)
            return png(Color.ORANGE, null);
        if ("getCameraImage".equals(r.param("method")))
            return png(Color.DARK_GRAY, "camera " + r.param("id") + " " + new SimpleDateFormat("HH:mm:ss").format(new Date()));
        return ReplacementServer.Reply.notFound();
    }

    private static ReplacementServer.Reply png(Color colour, String caption) throws IOException {
        BufferedImage image = new BufferedImage(caption == null ? 64 : 320, caption == null ? 64 : 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(colour);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        if (caption != null) {
            graphics.setColor(Color.WHITE);
            graphics.drawString(caption, 10, 90);
        }
        graphics.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return new ReplacementServer.Reply(200, "image/png", bytes.toByteArray());
    }

    /** GET: a name form; POST: the player of that name (new if unknown) gets a fresh login token and counts as signed in */
    private ReplacementServer.Reply login(ReplacementServer.Request r) throws Exception {
        String page;
        if ("POST".equals(r.method) && r.param("name") != null && !r.param("name").trim().isEmpty()) {
            String name = r.param("name").trim();
            Map<String, Object> player = store.first("SELECT ID FROM PLAYERS WHERE NAME=?", name);
            String token = UUID.randomUUID().toString().replace("-", "");
            int id = store.playerFor(token);
            if (player != null) {
                store.update("DELETE FROM PLAYERS WHERE ID=?", id);
                id = ((Number) player.get("ID")).intValue();
                store.bindToken(token, id);
            } else {
                store.update("UPDATE PLAYERS SET NAME=? WHERE ID=?", name, id);
            }
            store.keep("login", id, token);
            page = "<script>JSInterface.setToken('" + token + "');</script>";
        } else {
            page = "<form id='f' method='post' action='/mobile_login'><input name='name'>"
                    + "<input type='hidden' name='token' value='" + String.valueOf(r.param("token")).replaceAll("[^\\w-]", "") + "'>"
                    + "<button id='b' disabled>ورود</button></form>"
                    + "<script>function enable(){document.getElementById('b').disabled=false;}"
                    + "function fireSubmit(){document.getElementById('f').submit();}function okFile(){}</script>";
        }
        return new ReplacementServer.Reply(200, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
