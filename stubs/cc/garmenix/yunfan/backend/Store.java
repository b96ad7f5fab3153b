// Part of the stand-in for the app's backend server (not the real service): the state it keeps
// (users, feedback cases, orders, mails), held in memory and saved to state.json in its folder.
package cc.garmenix.yunfan.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Keeps all state in one JSONObject loaded from state.json, with users keyed by name and mails,
 * cases and orders held as arrays, and writes the whole object back after every change. Every
 * method that touches the state is synchronized on the Store. Apart from orders(), which returns a
 * copy, the methods hand out the live JSON objects, so a change is saved only when it goes through
 * one of these methods. The trial, the sign-in bonus, the paid days and the one-minute repeat
 * checks all use the clock at the moment of each call.
 */
class Store {
    static final long HOUR = 3600_000L;
    private final File file;
    private final JSONObject state;
    private final SecureRandom random = new SecureRandom();

    Store(File dir) throws IOException, JSONException {
        file = new File(dir, "state.json");
        state = file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        for (String key : new String[]{"users", "mails"}) {
            if (!state.has(key)) state.put(key, key.equals("users") ? new JSONObject() : new JSONArray());
        }
        for (String key : new String[]{"cases", "orders"}) {
            if (!state.has(key)) state.put(key, new JSONArray());
        }
    }

    static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    static String day(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms));
    }

    synchronized void save() {
        try {
            Files.write(file.toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomText(String chars, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    // ---- users ----

    synchronized JSONObject user(String name) {
        return name == null ? null : state.optJSONObject("users").optJSONObject(name);
    }

    synchronized JSONObject login(String name, String password) {
        JSONObject u = user(name);
        return u != null && u.optString("password").equals(password) ? u : null;
    }

    synchronized JSONObject register(long trialHours) throws JSONException {
        JSONObject users = state.getJSONObject("users");
        String name;
        do {
            name = "yf" + randomText("0123456789", 7);
        } while (users.has(name));
        long now = System.currentTimeMillis();
        JSONObject u = new JSONObject().put("username", name)
                .put("password", randomText("abcdefghijkmnpqrstuvwxyz23456789", 8))
                .put("email", "").put("created", now).put("expired", now + trialHours * HOUR)
                .put("signdays", 0).put("lastsign", "");
        users.put(name, u);
        save();
        return u;
    }

    synchronized void setPassword(JSONObject u, String password) throws JSONException {
        u.put("password", password);
        save();
    }

    synchronized JSONObject userByEmail(String email) {
        JSONObject users = state.optJSONObject("users");
        for (java.util.Iterator<String> it = users.keys(); it.hasNext(); ) {
            JSONObject u = users.optJSONObject(it.next());
            if (!email.isEmpty() && email.equalsIgnoreCase(u.optString("email"))) return u;
        }
        return null;
    }

    /** Binds the mail, or gives the reason it cannot be bound. */
    synchronized String bindEmail(JSONObject u, String email) throws JSONException {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "This is not a valid mail address.";
        JSONObject other = userByEmail(email);
        if (other != null && other != u) return "This mail address is bound to another account.";
        u.put("email", email);
        save();
        return null;
    }

    synchronized void mail(String to, String subject, String text) throws JSONException {
        state.getJSONArray("mails").put(new JSONObject().put("to", to).put("subject", subject)
                .put("text", text).put("time", time(System.currentTimeMillis())));
        save();
    }

    /** Daily sign-in: false when already signed today, else extends the expiry. */
    synchronized boolean sign(JSONObject u, long bonusHours) throws JSONException {
        long now = System.currentTimeMillis();
        String today = day(now);
        if (today.equals(u.optString("lastsign"))) return false;
        boolean streak = day(now - 24 * HOUR).equals(u.optString("lastsign"));
        u.put("signdays", streak ? u.optInt("signdays") + 1 : 1).put("lastsign", today);
        u.put("expired", Math.max(u.optLong("expired"), now) + bonusHours * HOUR);
        save();
        return true;
    }

    static boolean expired(JSONObject u) {
        return u.optLong("expired") <= System.currentTimeMillis();
    }

    // ---- feedback ----

    synchronized JSONArray cases(String user) {
        JSONArray all = state.optJSONArray("cases"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).optString("user").equals(user)) out.put(all.optJSONObject(i));
        }
        return out;
    }

    synchronized JSONObject findCase(String user, int caseId) {
        JSONArray mine = cases(user);
        for (int i = 0; i < mine.length(); i++) {
            if (mine.optJSONObject(i).optInt("caseid") == caseId) return mine.optJSONObject(i);
        }
        return null;
    }

    /** Opens a case; a repeated post of the same text within a minute returns the first case. */
    synchronized JSONObject openCase(String user, String message, String autoReply) throws JSONException {
        long now = System.currentTimeMillis();
        JSONArray mine = cases(user);
        for (int i = 0; i < mine.length(); i++) {
            JSONObject c = mine.optJSONObject(i);
            if (c.optString("title").equals(message) && now - c.optLong("created") < 60_000) return c;
        }
        int id = state.optInt("nextcase", 1);
        state.put("nextcase", id + 1);
        JSONObject c = new JSONObject().put("caseid", id).put("user", user).put("title", message)
                .put("created", now).put("createtime", time(now)).put("unread", false).put("messages", new JSONArray());
        state.getJSONArray("cases").put(c);
        addMessage(c, 0, message);
        if (autoReply != null && !autoReply.isEmpty()) addMessage(c, 1, autoReply);
        return c;
    }

    /** Adds a message; owner 0 is the user, 1 the staff, whose messages mark the case unread. */
    synchronized String addMessage(JSONObject c, int owner, String content) throws JSONException {
        String now = time(System.currentTimeMillis());
        c.getJSONArray("messages").put(new JSONObject().put("owner", owner).put("content", content)
                .put("caseid", c.getInt("caseid")).put("createtime", now));
        if (owner != 0) c.put("unread", true);
        save();
        return now;
    }

    synchronized void markRead(JSONObject c) throws JSONException {
        c.put("unread", false);
        save();
    }

    synchronized void deleteCase(JSONObject c) {
        JSONArray all = state.optJSONArray("cases");
        for (int i = 0; i < all.length(); i++) {
            if (all.opt(i) == c) {
                all.remove(i);
                break;
            }
        }
        save();
    }

    // ---- orders ----

    /** A new unpaid order; a repeated post within a minute returns the same order. */
    synchronized JSONObject newOrder(String user, String method, JSONObject plan, String fee) throws JSONException {
        long now = System.currentTimeMillis();
        JSONArray all = state.optJSONArray("orders");
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o.optString("user").equals(user) && o.optString("method").equals(method) && !o.optBoolean("paid")
                    && o.optInt("planid") == plan.optInt("id") && now - o.optLong("created") < 60_000) return o;
        }
        int n = state.optInt("nextorder", 1);
        state.put("nextorder", n + 1);
        JSONObject o = new JSONObject().put("tradeno", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(now)) + n)
                .put("user", user).put("method", method).put("planid", plan.optInt("id"))
                .put("planname", plan.optString("name")).put("days", plan.optInt("time")).put("fee", fee)
                .put("created", now).put("paid", false);
        state.getJSONArray("orders").put(o);
        save();
        return o;
    }

    synchronized JSONObject order(String key, String value) {
        JSONArray all = state.optJSONArray("orders");
        for (int i = 0; i < all.length(); i++) {
            if (!value.isEmpty() && all.optJSONObject(i).optString(key).equals(value)) return all.optJSONObject(i);
        }
        return null;
    }

    synchronized void setOrderField(JSONObject o, String key, String value) throws JSONException {
        o.put(key, value);
        save();
    }

    synchronized JSONArray orders() throws JSONException {
        return new JSONArray(state.optJSONArray("orders").toString());
    }

    synchronized JSONArray paidOrders(String user) {
        JSONArray all = state.optJSONArray("orders"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o.optBoolean("paid") && o.optString("user").equals(user)) out.put(o);
        }
        return out;
    }

    /** Marks an order (trade number or Google order id) paid and adds its plan time to the user. */
    synchronized boolean markPaid(String tradeNo) throws JSONException {
        JSONObject o = order("tradeno", tradeNo);
        if (o == null) o = order("googleorder", tradeNo);
        JSONObject u = o == null ? null : user(o.optString("user"));
        if (u == null || o.optBoolean("paid")) return false;
        long now = System.currentTimeMillis();
        o.put("paid", true).put("paidtime", now);
        u.put("expired", Math.max(u.optLong("expired"), now) + o.optInt("days") * 24 * HOUR);
        save();
        return true;
    }
}
