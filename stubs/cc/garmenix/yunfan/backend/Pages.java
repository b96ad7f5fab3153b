// Part of the stand-in for the app's backend server (not the real service): the small HTML pages
// the app opens (web recharge list talking to the "HostApp" bridge, pay pages, FAQ, share) and
// the images it serves (start screen, share image, pay codes), drawn without fonts.
package cc.garmenix.yunfan.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the HTML pages and PNG images the server returns when Api has no reply for a path,
 * drawing on Api's plan list and on Store's users and orders; its images are black and white grids
 * made from a hash, not drawn text. writeDefaultFiles runs at start and creates only the files
 * that are missing, so files already in the data folder are kept.
 */
class Pages {
    /** The getPayConfig string: these keys joined by "&", in the order PayJsBridge reads them. */
    private static final String[] PAY_CONFIG = {"paysuccesstext", "payfailedtext", "supportweixinpay", "supportpaypal",
            "supportunionpay", "unionpayurl", "unionpaytitle", "supportalipay", "paypalclientid", "nogpweixinappid",
            "gpweixinappid", "nopaymethodalert", "supportyohntlpay", "supportshoppingpay", "supportjdpay", "supportqqpay",
            "supportotherpay", "otherpayurl", "supportroyalpayalipay", "supportroyalpayalisdkpay", "supportroyalpaywechat",
            "supportgooglepay"};
    private final BackendServer server;
    private final Api api;
    private final Store store;
    private final JSONObject conf;

    Pages(BackendServer server, Api api, Store store, JSONObject conf) {
        this.server = server;
        this.api = api;
        this.store = store;
        this.conf = conf;
    }

    /** An HTML page (String), a PNG (byte[]) or null for an unknown path. */
    Object page(String path, JSONObject body, String rawQuery) throws Exception {
        Map<String, String> q = query(rawQuery);
        switch (path) {
            case "getRechargeList": return rechargeList(body.length() > 0, store.user(Api.device(body).optString("username", null)));
            case "help": return faq();
            case "share": return html("Share", "<p><img src=\"files/share.png\" width=\"200\" alt=\"share\"></p>"
                    + "<p><a href=\"files/update.apk\">Download the app</a></p>");
            case "unionpay": return html("Bank transfer", "<p>" + esc(conf.getString("unionpay_text")) + "</p>");
            case "otherpay": return otherPay(q);
            case "paypage": return orderPage(store.order("tradeno", q.getOrDefault("tradeno", "")));
            case "paycode": return png(pattern(q.getOrDefault("tradeno", ""), size(q.get("width")), size(q.get("height"))));
            default: return null;
        }
    }

    private static int size(String v) {
        try {
            return Math.max(21, Math.min(1000, Integer.parseInt(v)));
        } catch (NumberFormatException e) {
            return 200;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String js(String s) {
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c") + "'";
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    /**
     * The web recharge list; it hands the pay settings and the chosen plan to the app's bridge. A
     * plain GET carries no device info, so only a posted unknown user is told to register.
     */
    private String rechargeList(boolean posted, JSONObject user) throws Exception {
        JSONObject plans = (JSONObject) api.call("getPlanTimeYunfanList", new JSONObject());
        StringBuilder config = new StringBuilder(), skus = new StringBuilder(), rows = new StringBuilder();
        for (String k : PAY_CONFIG) config.append(config.length() > 0 ? "&" : "").append(plans.getString(k));
        for (String list : new String[]{"planarraydiscount", "planarray"}) {
            JSONArray a = plans.getJSONArray(list);
            for (int i = 0; i < a.length(); i++) {
                JSONObject p = a.getJSONObject(i);
                String sku = p.optString("googlesku");
                skus.append(skus.length() > 0 && !sku.isEmpty() ? "," : "").append(sku);
                String param = p.getString("name") + "," + p.getInt("id") + "," + Api.fee(p) + "," + p.getInt("plantype")
                        + (sku.isEmpty() ? "" : "," + sku);
                rows.append("<li><b>").append(esc(p.getString("name"))).append("</b> ").append(esc(p.getString("des")))
                        .append(" &mdash; ").append(esc(Api.fee(p))).append(" <button onclick=\"buy(").append(esc(js(param)))
                        .append(")\">Buy</button></li>");
            }
        }
        String who = user == null ? "" : "User " + user.getString("username") + ", time until "
                + Store.time(user.optLong("expired")) + ".";
        String script = "<script>function host(f){if(window.HostApp)f();else setTimeout(function(){host(f);},300);}"
                + "window.onload=function(){host(function(){HostApp.getPayConfig(" + js(config.toString()) + ");"
                + ("1".equals(plans.getString("supportgooglepay")) ? "HostApp.initGooglePay(" + js(skus.toString()) + ");" : "")
                + "});};function buy(p){host(function(){" + (posted && user == null ? "HostApp.alert('Register first.');"
                : "HostApp.toast('Choose how to pay');HostApp.paymentOrder(p);") + "});}</script>";
        return html("Recharge", script + "<p>" + esc(who) + "</p><ul>" + rows + "</ul>"
                + "<p><button onclick=\"host(function(){HostApp.goBack();})\">Back</button></p>");
    }

    private String faq() throws JSONException {
        StringBuilder sb = new StringBuilder();
        JSONArray faq = conf.getJSONArray("faq");
        for (int i = 0; i < faq.length(); i++) {
            sb.append("<h4>").append(esc(faq.getJSONArray(i).getString(0))).append("</h4><p>")
                    .append(esc(faq.getJSONArray(i).getString(1))).append("</p>");
        }
        return html("Questions", sb.toString());
    }

    /** The "other" pay method opens this in a browser: it records an unpaid order. */
    private String otherPay(Map<String, String> q) throws Exception {
        JSONObject user = store.user(q.get("username"));
        JSONObject plan = api.plan(parse(q.get("id")), q.getOrDefault("name", ""));
        if (user == null || plan == null) {
            return html("Order", "<p>" + (user == null ? "Register first." : "This plan is not on offer.") + "</p>");
        }
        return orderPage(store.newOrder(user.getString("username"), "Other", plan, Api.fee(plan)));
    }

    private static int parse(String v) {
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    private String orderPage(JSONObject o) throws JSONException {
        if (o == null) return html("Order", "<p>Order not found.</p>");
        return html("Order " + o.getString("tradeno"), "<p>Plan: " + esc(o.getString("planname")) + "</p><p>Amount: "
                + esc(o.getString("fee")) + "</p><p>Method: " + esc(o.getString("method")) + "</p><p>Status: "
                + (o.optBoolean("paid") ? "paid" : "waiting for payment") + "</p>");
    }

    // ---- images and default files ----

    void writeDefaultFiles(File dir, File tunnel) throws IOException {
        File splash = new File(dir, "splash.jpg"), share = new File(dir, "share.png"), update = new File(dir, "update.apk");
        if (!splash.exists()) {
            BufferedImage img = new BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 640; y++) {
                for (int x = 0; x < 360; x++) img.setRGB(x, y, (20 + y / 8) << 8 | (120 + y / 6));
            }
            ImageIO.write(img, "jpg", splash);
        }
        if (!share.exists()) Files.write(share.toPath(), png(pattern("share", 210, 210)));
        if (!update.exists()) Files.write(update.toPath(), "Update file of the backend stand-in.\n".getBytes(StandardCharsets.UTF_8));
        if (tunnel.getParentFile().equals(dir) && !tunnel.exists()) {
            Files.write(tunnel.toPath(), "#!/bin/sh\n# Default tunnel program file of the backend stand-in.\nexit 0\n"
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A 21x21 code-like pattern of the seed's digest (not a real QR code). */
    static BufferedImage pattern(String seed, int w, int h) {
        byte[] bits;
        try {
            bits = MessageDigest.getInstance("SHA-512").digest(seed.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int n = y * 21 / h * 21 + x * 21 / w;
                img.setRGB(x, y, (bits[n / 8] >> (n % 8) & 1) == 1 ? 0 : 0xffffff);
            }
        }
        return img;
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
