// Part of the stand-in for the app's backend server (not the real service): the JSON endpoints,
// one method per path, answering with the shapes the app's callers read.
package cc.garmenix.yunfan.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Iterator;

class Api {
    private final BackendServer server;
    private final Store store;
    private final JSONObject conf;
    private KeyPair signKey;

    Api(BackendServer server, Store store, JSONObject conf) {
        this.server = server;
        this.store = store;
        this.conf = conf;
    }

    /** The device info: the body itself, or its "userdeviceinfo". */
    static JSONObject device(JSONObject body) {
        JSONObject d = body.optJSONObject("userdeviceinfo");
        return d != null ? d : body;
    }

    private JSONObject user(JSONObject body) {
        return store.user(device(body).optString("username", null));
    }

    private static JSONObject copy(JSONObject from, JSONObject to) throws JSONException {
        if (from != null) {
            for (Iterator<String> it = from.keys(); it.hasNext(); ) {
                String k = it.next();
                to.put(k, from.get(k));
            }
        }
        return to;
    }

    /** A rich dialog object with every key VpnDialog.createRichDialog requires. */
    static JSONObject richDialog(JSONObject spec) throws JSONException {
        JSONObject d = new JSONObject().put("dialog_title", "").put("dialog_pic_url", "no").put("dialog_pic_name", "no")
                .put("dialog_content", "no").put("dialog_button_type", 1).put("dialog_button_text", "OK")
                .put("dialog_left_button_text", "").put("dialog_right_button_text", "").put("dialog_button_url", "no")
                .put("dialog_left_button_url", "no").put("dialog_right_button_url", "no").put("dialog_button_action", 1)
                .put("dialog_left_button_action", 1).put("dialog_right_button_action", 1).put("dialog_backgroud_type", 0);
        return copy(spec, d);
    }

    private JSONObject dialog(String name) throws JSONException {
        return richDialog(conf.getJSONObject("dialogs").getJSONObject(name));
    }

    private static JSONObject result(boolean ok) throws JSONException {
        return new JSONObject().put("result", ok);
    }

    /** Answers one path; null when the path is not known. */
    Object call(String path, JSONObject b) throws Exception {
        JSONObject delays = conf.optJSONObject("reply_delay_ms");
        if (delays != null) Thread.sleep(delays.optLong(path));
        switch (path) {
            case "getsession": return session(new JSONObject());
            case "register": return register(b);
            case "switchAccount": return switchAccount(b);
            case "updatepassword": return updatePassword(b);
            case "bindemail": return bindEmail(b);
            case "getPassword": return findPassword(b);
            case "saveRegisterFailedMail": return saveFailedMail(b);
            case "getGeneral": return general(b);
            case "checkupdate": return updateInfo();
            case "getnotice": case "getmarqueenotice": case "getpostnotice": return notice(path);
            case "getsplashimage": return splash();
            case "getshareimage": return new JSONObject().put("image_url", server.baseUrl() + "files/share.png");
            case "getcontrol": return control();
            case "gettunnel": return new JSONObject().put("url", server.baseUrl() + "files/tunnel").put("md5", server.tunnelMd5());
            case "getconfig3": return groups(b);
            case "getpingconfig": return pingConfig();
            case "preauth3": return preauth(b);
            case "postauth": return new JSONObject().put("result", user(b) != null);
            case "getUserExpiredTime": return expiredTime(b);
            case "userSign": case "getSignResult": return sign(path, b);
            case "getUserRechargeRecord": return rechargeRecords(b);
            case "getPlanTimeYunfanList": return plans();
            case "getUserFeedback": return feedbackList(b);
            case "getUserFeedbackUnReaded": return unread(b);
            case "getUserFeedbackDetail": return feedbackDetail(b);
            case "submitFeedback2": case "submitFeedbackDetail": case "deleteFeedback": return feedbackPost(path, b);
            case "createWxPreOrder": case "createRoyalWechatOrder": case "createRoyalAliSDKOrder": case "getAliSign":
            case "createShoppingOrder": case "createPayPalOrder": case "createJDOrder": case "createQQOrder":
            case "createRoyalAliOrder": case "createYohntlOrder": return createOrder(path, b);
            case "payPalVerify": return payPalVerify(b);
            case "verifyGooglePayOrder": return verifyGoogle(b);
            default: return null;
        }
    }

    // ---- accounts ----

    private JSONObject session(JSONObject r) throws JSONException {
        return r.put("session_url", server.baseUrl()).put("fileserver_port", String.valueOf(server.getPort()));
    }

    private JSONObject register(JSONObject b) throws JSONException {
        JSONObject u = store.login(b.optString("username"), b.optString("password"));
        String refusal = conf.optString("register_refusal");
        if (u == null && !refusal.isEmpty()) return session(result(false)).put("error_message", refusal);
        if (u == null) u = store.register(conf.optLong("trial_hours"));
        return session(result(true)).put("username", u.getString("username")).put("password", u.getString("password"));
    }

    private JSONObject switchAccount(JSONObject b) throws JSONException {
        JSONObject d = device(b);
        JSONObject u = store.login(d.optString("username"), d.optString("password"));
        if (u == null) return new JSONObject().put("reply", "Wrong user name or password.");
        return new JSONObject().put("reply", "ok").put("signcontinuousdays", u.optInt("signdays"));
    }

    private JSONObject updatePassword(JSONObject b) throws JSONException {
        JSONObject u = store.user(b.optString("username"));
        String password = b.optString("password");
        if (u == null || password.isEmpty()) return result(false);
        store.setPassword(u, password);
        return result(true);
    }

    private JSONObject bindEmail(JSONObject b) throws JSONException {
        JSONObject u = store.user(b.optString("username"));
        String error = u == null ? "This account is not known." : store.bindEmail(u, b.optString("email").trim());
        return error == null ? result(true) : result(false).put("errormessage", error);
    }

    private JSONObject findPassword(JSONObject b) throws JSONException {
        JSONObject u = store.userByEmail(b.optString("emailaddress").trim());
        if (u != null) {
            store.mail(u.getString("email"), "Your password", "User " + u.getString("username") + ", password " + u.getString("password"));
        }
        return result(u != null);
    }

    private JSONObject saveFailedMail(JSONObject b) throws JSONException {
        String mail = b.optString("emailaddress").trim();
        boolean ok = mail.contains("@");
        if (ok) store.mail(mail, "Registration", "We will send your account as soon as registration works again.");
        return result(ok);
    }

    // ---- general, start-up ----

    private JSONObject general(JSONObject b) throws JSONException {
        JSONObject u = user(b);
        String base = server.baseUrl();
        JSONObject r = copy(conf.getJSONObject("general"), new JSONObject());
        return r.put("emailvalidate", u != null && !u.optString("email").isEmpty() ? "1" : "0")
                .put("emailusername", u != null ? u.getString("username") : "unknown")
                .put("share_url", base + "share").put("help_url", base + "help")
                .put("recommend_content_web_format_address", base + "getRechargeList");
    }

    private JSONObject updateInfo() throws JSONException {
        return copy(conf.getJSONObject("update"), new JSONObject()).put("updateurl", server.baseUrl() + "files/update.apk");
    }

    private JSONObject notice(String path) throws JSONException {
        JSONObject n = conf.getJSONObject("notices").optJSONObject(path);
        return n == null ? new JSONObject() : richDialog(n);
    }

    private JSONObject splash() throws JSONException {
        return copy(conf.getJSONObject("splash"), new JSONObject()).put("image_url", server.baseUrl() + "files/splash.jpg");
    }

    private JSONObject control() throws JSONException {
        int maxId = 0;
        JSONArray plans = conf.getJSONArray("plans");
        for (int i = 0; i < plans.length(); i++) maxId = Math.max(maxId, plans.getJSONObject(i).getInt("id"));
        JSONObject c = conf.getJSONObject("control");
        return new JSONObject().put("recharge_flags", c.optInt("recharge_flags")).put("max_plan_time_id", maxId)
                .put("down_push", c.optString("down_push"));
    }

    // ---- servers and connection ----

    private JSONArray groupList() throws JSONException {
        return server.groups().getJSONArray("groups");
    }

    private JSONArray groups(JSONObject b) throws JSONException {
        JSONObject u = user(b);
        JSONArray out = new JSONArray(), list = groupList();
        for (int i = 0; i < list.length(); i++) {
            JSONObject g = list.getJSONObject(i), item = new JSONObject();
            for (String k : new String[]{"id", "name", "type", "level", "country", "countryname", "defaultserver", "ip"}) {
                item.put(k, g.get(k));
            }
            out.put(item);
        }
        if (out.length() > 0) {
            out.getJSONObject(0).put("dispatchmd5", server.groupsMd5()).put("traffic_usedupdialog", new JSONObject()
                    .put("trafficusedup_dialogshow", u == null || Store.expired(u)).put("dialog", dialog("usedup")));
        }
        return out;
    }

    private JSONArray pingConfig() throws JSONException {
        JSONArray out = new JSONArray(), list = groupList();
        for (int i = 0; i < list.length(); i++) {
            JSONObject g = list.getJSONObject(i);
            JSONObject item = new JSONObject().put("groupid", g.getInt("id")).put("type", g.getInt("type"))
                    .put("ip", g.getString("ip")).put("port", g.getString("port"));
            out.put(i == 0 ? copy(conf.getJSONObject("ping"), item) : item);
        }
        return out;
    }

    /** The group asked for, else the fastest one the client pinged, else the default one. */
    private JSONObject pickGroup(JSONObject b) throws JSONException {
        JSONArray list = groupList();
        JSONObject info = b.optJSONObject("openvpninfo");
        int wanted = info != null ? info.optInt("dispatch_id", -1) : -1;
        JSONArray pings = b.optJSONArray("pingarray");
        int best = -1, bestAvg = Integer.MAX_VALUE;
        for (int i = 0; pings != null && i < pings.length(); i++) {
            JSONObject p = pings.optJSONObject(i);
            if (p != null && p.optInt("avg") > 0 && p.optInt("avg") < bestAvg && !"100%".equals(p.optString("loss"))) {
                bestAvg = p.optInt("avg");
                best = p.optInt("groupid");
            }
        }
        JSONObject fallback = list.getJSONObject(0), fastest = null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject g = list.getJSONObject(i);
            if (g.getInt("id") == wanted) return g;
            if (g.getInt("id") == best) fastest = g;
            if (g.optInt("defaultserver") == 1) fallback = g;
        }
        return fastest != null ? fastest : fallback;
    }

    private JSONObject vpnConfig(JSONObject g) throws JSONException {
        JSONObject c = copy(server.groups().getJSONObject("vpn"), new JSONObject());
        c.remove("ssserver_port");
        for (String k : new String[]{"proxy_socks_server_address", "proxy_socks_server_port", "vpn_server_address", "vpn_server_port"}) {
            if (g.has(k)) c.put(k, g.get(k));
        }
        c.put("cfg_name", g.getString("name")).put("obfs_method_md5", server.tunnelMd5())
                .put("customJsonStr", new JSONObject().put("country", g.getInt("country")).toString())
                .put("isdirect", false).put("isselectopenvpn", true).put("groupid", g.getInt("id"))
                .put("grouptype", g.getInt("type")).put("groupname", g.getString("name"));
        // the setting "bridges" ({socks_port, multigroup}) offers bridge entries, backed by the
        // same group reached directly
        JSONObject bridges = conf.optJSONObject("bridges");
        if (bridges != null) {
            c.put("proxy_socks_server_port", bridges.getString("socks_port"));
            c.put("backupconfig", copy(c, new JSONObject())).put("multigroup", new JSONObject().put("multigroup", bridges.get("multigroup")));
        }
        return c;
    }

    private JSONObject preauth(JSONObject b) throws JSONException {
        JSONObject u = user(b);
        String base = server.baseUrl();
        JSONObject up = updateInfo();
        JSONObject r = new JSONObject().put("ssserver_port", server.groups().getJSONObject("vpn").optInt("ssserver_port", 443))
                .put("nginx0", base).put("nginx0_2", base).put("needupdate", up.getBoolean("needupdate") ? "1" : "0")
                .put("updateurl", up.get("updateurl")).put("description", up.get("description"))
                .put("updatetitle", up.get("updatetitle")).put("updateaction", String.valueOf(up.get("updateaction")));
        if (u == null) {
            return r.put("reply_message", "unknown user").put("message_code", "ERROR_INVALIDE").put("message_title", "Account unknown")
                    .put("message_content", "<p>This account is not known.</p>").put("invalidate_dialog", dialog("invalid"));
        }
        r.put("username", u.getString("username"));
        if (Store.expired(u)) {
            return r.put("reply_message", "expired").put("message_code", "ERROR_EXPIRED").put("message_title", "Time used up")
                    .put("message_content", "<p>Your time ran out at " + Store.time(u.optLong("expired"))
                            + ". Recharge, or sign in daily for free time.</p>");
        }
        return r.put("vpnconfigdispatch", vpnConfig(pickGroup(b))).put("reply_message", "ok").put("message_code", "OK")
                .put("message_title", "").put("message_content", "");
    }

    // ---- expiry and sign-in ----

    private JSONObject expiredTime(JSONObject b) throws JSONException {
        JSONObject u = user(b);
        long now = System.currentTimeMillis();
        return new JSONObject().put("expiredtime", Store.time(u != null ? u.optLong("expired") : now))
                .put("now", Store.time(now)).put("dialog", dialog("signed"));
    }

    private JSONObject sign(String path, JSONObject b) throws JSONException {
        JSONObject u = user(b);
        boolean signed = u != null && store.sign(u, conf.optLong("sign_bonus_hours"));
        if (path.equals("userSign")) {
            JSONObject r = expiredTime(b).put("sign_result", signed);
            r.remove("dialog");
            return r;
        }
        String message = u == null ? "Register first to sign in."
                : signed ? "You got " + conf.optLong("sign_bonus_hours") + " hours. Your time now ends at " + Store.time(u.optLong("expired")) + "."
                : "You have signed in today. Come back tomorrow.";
        return new JSONObject().put("sign_result", signed).put("sign_continous_days", String.valueOf(u != null ? u.optInt("signdays") : 0))
                .put("sign_alert_title", signed ? "Signed in" : "Sign-in").put("sign_alert_message", "<p>" + message + "</p>");
    }

    // ---- plans, orders, records ----

    private JSONObject plans() throws JSONException {
        JSONObject r = copy(conf.getJSONObject("pay"), new JSONObject());
        r.put("unionpayurl", server.baseUrl() + "unionpay").put("otherpayurl", server.baseUrl() + "otherpay");
        JSONArray discount = new JSONArray(), normal = new JSONArray(), list = conf.getJSONArray("plans");
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = copy(list.getJSONObject(i), new JSONObject());
            boolean isDiscount = p.optBoolean("discount");
            p.remove("discount");
            (isDiscount ? discount : normal).put(p);
        }
        return r.put("planarraydiscount", discount).put("planarray", normal);
    }

    JSONObject plan(int id, String name) throws JSONException {
        JSONArray list = conf.getJSONArray("plans");
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            if (p.getInt("id") == id || p.getString("name").equals(name)) return p;
        }
        return null;
    }

    static String fee(JSONObject plan) {
        return plan.optInt("adjust") == 1 ? plan.optString("adjustedprice") : plan.optString("price");
    }

    /** Creates an unpaid order; the reply carries what the pay method's caller reads. */
    private JSONObject createOrder(String path, JSONObject b) throws Exception {
        JSONObject u = user(b);
        JSONObject o = b.optJSONObject("order");
        JSONObject plan = o == null ? null : plan(o.optInt("id"), o.optString("name"));
        if (u == null || plan == null) {
            return result(false).put("error_message", u == null ? "Register first." : "This plan is not on offer.");
        }
        String method = path.startsWith("create") ? path.substring(6, path.length() - 5) : "AliSign";
        JSONObject order = store.newOrder(u.getString("username"), method, plan, fee(plan));
        return payReply(path, order, b);
    }

    JSONObject payReply(String path, JSONObject order, JSONObject b) throws Exception {
        String tradeNo = order.getString("tradeno"), base = server.baseUrl();
        JSONObject pay = conf.getJSONObject("pay");
        JSONObject r = result(true).put("outtradeno", tradeNo);
        switch (path) {
            case "createWxPreOrder": case "createRoyalWechatOrder": {
                String appId = pay.getString("googleplay".equals(device(b).optString("channel")) ? "gpweixinappid" : "nogpweixinappid");
                JSONObject p = new JSONObject().put("appid", appId).put("partnerid", pay.getString("alipay_partner"))
                        .put("prepayid", "wx" + tradeNo).put("noncestr", Long.toHexString(System.nanoTime()))
                        .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000)).put("package", "Sign=WXPay");
                p.put("sign", sign(p.toString()));
                return path.equals("createWxPreOrder") ? copy(p, r) : r.put("payparam", p);
            }
            case "getAliSign": case "createRoyalAliSDKOrder": {
                String content = "partner=\"" + pay.getString("alipay_partner") + "\"&out_trade_no=\"" + tradeNo
                        + "\"&subject=\"" + order.getString("planname") + "\"&body=\"" + order.getString("planname")
                        + "\"&total_fee=\"" + order.getString("fee") + "\"";
                if (path.equals("createRoyalAliSDKOrder")) {
                    return r.put("payparam", content + "&sign=\"" + sign(content) + "\"&sign_type=\"RSA\"");
                }
                return r.put("content", content).put("sign", sign(content)).put("sign_type", "RSA");
            }
            case "createShoppingOrder":
                return r.put("codeurl", base + "paycode?tradeno=" + tradeNo + "&width=" + b.optInt("width", 200)
                        + "&height=" + b.optInt("height", 200));
            case "createPayPalOrder":
                return r.put("currency", pay.getString("currency")).put("paypal_rate", pay.getString("paypal_rate"));
            default:
                return r.put("payurl", base + "paypage?tradeno=" + tradeNo);
        }
    }

    /** An RSA signature (SHA1withRSA, base64) with a key made when the server starts. */
    private synchronized String sign(String text) throws Exception {
        if (signKey == null) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(1024);
            signKey = gen.generateKeyPair();
        }
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(signKey.getPrivate());
        s.update(text.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    private JSONObject payPalVerify(JSONObject b) throws JSONException {
        JSONObject o = store.order("tradeno", b.optString("outtradeno"));
        if (o != null && o.optBoolean("paid")) return result(true);
        return result(false).put("error_message", o == null ? "Order not found." : "The payment has not been received.");
    }

    private JSONObject verifyGoogle(JSONObject b) throws JSONException {
        JSONObject o = store.order("googleorder", b.optString("orderId"));
        if (o == null && user(b) != null) {
            JSONObject plan = null;
            JSONArray list = conf.getJSONArray("plans");
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).optString("googlesku").equals(b.optString("gpPayproductId"))) plan = list.getJSONObject(i);
            }
            if (plan != null) {
                o = store.newOrder(user(b).getString("username"), "GooglePay", plan, fee(plan));
                store.setOrderField(o, "googleorder", b.optString("orderId"));
            }
        }
        return new JSONObject().put("verifyResult", o != null && o.optBoolean("paid"));
    }

    private JSONArray rechargeRecords(JSONObject b) throws JSONException {
        JSONObject u = user(b);
        JSONArray out = new JSONArray(), paid = u == null ? new JSONArray() : store.paidOrders(u.getString("username"));
        for (int i = 0; i < paid.length(); i++) {
            JSONObject o = paid.getJSONObject(i);
            String t = Store.time(o.getLong("paidtime"));
            out.put(new JSONObject().put("date", t.substring(0, 10)).put("time", t.substring(11)).put("price", o.getString("fee"))
                    .put("rechargetype", o.getString("method")).put("planname", o.getString("planname")));
        }
        return out;
    }

    // ---- feedback ----

    private JSONObject feedbackList(JSONObject b) throws JSONException {
        JSONArray out = new JSONArray(), mine = store.cases(device(b).optString("username"));
        for (int i = 0; i < mine.length(); i++) {
            JSONObject c = mine.getJSONObject(i);
            out.put(new JSONObject().put("title", c.getString("title")).put("caseid", c.getInt("caseid"))
                    .put("createtime", c.getString("createtime")));
        }
        return new JSONObject().put("feedback", out);
    }

    private JSONObject unread(JSONObject b) throws JSONException {
        StringBuilder ids = new StringBuilder();
        JSONArray mine = store.cases(device(b).optString("username"));
        for (int i = 0; i < mine.length(); i++) {
            if (mine.getJSONObject(i).optBoolean("unread")) {
                ids.append(ids.length() > 0 ? "," : "").append(mine.getJSONObject(i).getInt("caseid"));
            }
        }
        return new JSONObject().put("unreaded_caseids", ids.toString());
    }

    private JSONObject feedbackDetail(JSONObject b) throws JSONException {
        JSONObject c = store.findCase(device(b).optString("username"), b.optInt("caseid"));
        if (c == null) return new JSONObject().put("feedbackdetail", new JSONArray());
        store.markRead(c);
        return new JSONObject().put("feedbackdetail", c.getJSONArray("messages"));
    }

    private JSONObject feedbackPost(String path, JSONObject b) throws JSONException {
        String user = device(b).optString("username");
        String message = b.optString("message").trim();
        JSONObject r;
        if (store.user(user) == null) {
            r = result(false).put("reply_message", "<p>Register first to send feedback.</p>");
        } else if (path.equals("submitFeedback2")) {
            if (message.isEmpty()) {
                r = result(false).put("reply_message", "<p>The message is empty.</p>");
            } else {
                JSONObject c = store.openCase(user, message, conf.optString("feedback_auto_reply"));
                r = result(true).put("caseid", c.getInt("caseid")).put("createtime", c.getString("createtime"))
                        .put("reply_message", "<p>Your message is case " + c.getInt("caseid") + ".</p>");
            }
        } else {
            JSONObject c = store.findCase(user, b.optInt("caseid"));
            if (c == null) {
                r = result(false).put("reply_message", "<p>This case does not exist.</p>");
            } else if (path.equals("deleteFeedback")) {
                store.deleteCase(c);
                r = result(true).put("reply_message", "<p>The case is deleted.</p>");
            } else if (message.isEmpty()) {
                r = result(false).put("reply_message", "<p>The message is empty.</p>");
            } else {
                store.addMessage(c, 0, message);
                r = result(true).put("reply_message", "<p>Your message is added to case " + c.getInt("caseid") + ".</p>");
            }
        }
        return r.put("reply_message_title", r.getBoolean("result") ? "Feedback" : "Feedback failed").put("use_server_info", true);
    }
}
