/*
 * Store: the state and the actions of the stub server, a stand-in for the app's server, which
 * can't be had.
 *
 * Holds the worker, the orders, the service records and steps, the relation names and the
 * version info loaded from the seed, plus what the run adds: sessions (token -> userId), the
 * six-digit codes drawn per phone, uploaded images, ratings and suggestions. Every action answers
 * {"status":..,"message":..,"response":..}: "1" success, "2" no data, "99" session lost (the
 * token and userId headers are not a known session), "0" any other failure with its message. An
 * action it does not serve answers {"result":"failure"}. StubServer calls handle() under a lock.
 */
package stubserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {

    /** Files are named by the address the app uses; the app rewrites host and port to the stub's. */
    static final String FILES_URL = "https://203.0.113.10:7001/yyrhpt/files/";

    private static final Set<String> OPEN_ACTIONS = Set.of(
            "rest/users/clientLogin.action",
            "rest/users/userLoginAction!usersYzm.action",
            "rest/users/userLoginAction!forgetCommit.action",
            "client/version/versionInfo.action");

    private static final Set<String> SESSION_ACTIONS = Set.of(
            "rest/users/orderAction!currentOrder.action",
            "rest/users/orderAction!cancelOrder.action",
            "rest/order/orderApplyInfoAction!findOrderExecInfo.action",
            "rest/order/execDemo.action",
            "rest/admin/order/comment.action",
            "rest/users/currentLoginInfo.action",
            "rest/users/gxInfo.action",
            "rest/users/clientUpdate.action",
            "rest/order/phoneAction!getIOSPhotos.action",
            "rest/users/userLoginAction!psdModify.action",
            "rest/users/userLoginAction!newYzm.action",
            "rest/users/phoneConfirm.action",
            "rest/users/suggest.action");

    private final List<JSONObject> workers = new ArrayList<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private final JSONObject execRecords;
    private final JSONObject execDemos;
    private final JSONArray relations;
    private final JSONObject version;

    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<JSONObject> ratings = new ArrayList<>();
    private final List<JSONObject> suggestions = new ArrayList<>();
    private final Random random = new Random();

    Store(String seedText) throws JSONException {
        JSONObject seed = new JSONObject(seedText);
        JSONArray w = seed.getJSONArray("workers");
        for (int i = 0; i < w.length(); i++) {
            workers.add(w.getJSONObject(i));
        }
        JSONArray o = seed.getJSONArray("orders");
        for (int i = 0; i < o.length(); i++) {
            orders.add(o.getJSONObject(i));
        }
        execRecords = seed.getJSONObject("execRecords");
        execDemos = seed.getJSONObject("execDemos");
        relations = seed.getJSONArray("relations");
        version = seed.getJSONObject("version");
    }

    JSONObject handle(StubServer.Request r) throws JSONException {
        if (OPEN_ACTIONS.contains(r.action)) {
            switch (r.action) {
                case "rest/users/clientLogin.action": return login(r);
                case "rest/users/userLoginAction!usersYzm.action": return usersYzm(r);
                case "rest/users/userLoginAction!forgetCommit.action": return forgetCommit(r);
                default: return ok("查询成功", copy(version));
            }
        }
        if (!SESSION_ACTIONS.contains(r.action)) {
            return new JSONObject().put("result", "failure");
        }
        JSONObject me = sessionWorker(r);
        if (me == null) {
            return reply("99", "登录已失效，请重新登录", "");
        }
        switch (r.action) {
            case "rest/users/orderAction!currentOrder.action": return currentOrder(me, r);
            case "rest/users/orderAction!cancelOrder.action": return cancelOrder(me, r);
            case "rest/order/orderApplyInfoAction!findOrderExecInfo.action": return findOrderExecInfo(me, r);
            case "rest/order/execDemo.action": return execDemo(r);
            case "rest/admin/order/comment.action": return comment(me, r);
            case "rest/users/currentLoginInfo.action": return ok("查询成功", record(me, r.token));
            case "rest/users/gxInfo.action": return ok("查询成功", new JSONArray(relations.toString()));
            case "rest/users/clientUpdate.action": return clientUpdate(me, r);
            case "rest/order/phoneAction!getIOSPhotos.action": return uploadPhoto(me, r);
            case "rest/users/userLoginAction!psdModify.action": return psdModify(me, r);
            case "rest/users/userLoginAction!newYzm.action": return newYzm(r);
            case "rest/users/phoneConfirm.action": return phoneConfirm(me, r);
            default: return suggest(me, r);
        }
    }

    byte[] uploaded(String name) {
        return uploads.get(name);
    }

    // ---- login, codes, passwords ----

    private JSONObject login(StubServer.Request r) throws JSONException {
        String account = r.param("userName");
        JSONObject w = null;
        for (JSONObject each : workers) {
            if (account.equalsIgnoreCase(each.optString("idNo")) || account.equals(each.optString("mobilePhone"))) {
                w = each;
            }
        }
        if (account.isEmpty() || w == null) {
            return fail("账号不存在");
        }
        if (!r.param("password").equalsIgnoreCase(w.optString("password"))) {
            return fail("密码错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, w.optString("userId"));
        return ok("登录成功", record(w, token));
    }

    private JSONObject usersYzm(StubServer.Request r) throws JSONException {
        String phone = r.param("phoneNo");
        if (workerByPhone(phone) == null) {
            return fail("该手机号未注册");
        }
        return ok("验证码已发送", drawCode(phone));
    }

    private JSONObject newYzm(StubServer.Request r) throws JSONException {
        String phone = r.param("phoneNo");
        if (!phone.matches("1\\d{10}")) {
            return fail("手机号码格式不正确");
        }
        if (workerByPhone(phone) != null) {
            return fail("该手机号已被绑定");
        }
        return ok("验证码已发送", drawCode(phone));
    }

    private JSONObject forgetCommit(StubServer.Request r) throws JSONException {
        String phone = r.param("phoneNo");
        JSONObject w = workerByPhone(phone);
        if (w == null) {
            return fail("该手机号未注册");
        }
        if (!codeMatches(phone, r.param("confirmCode"))) {
            return fail("验证码错误");
        }
        if (r.param("password").isEmpty()) {
            return fail("新密码不能为空");
        }
        w.put("password", r.param("password").toLowerCase());
        codes.remove(phone);
        return ok("密码修改成功", "");
    }

    private JSONObject psdModify(JSONObject me, StubServer.Request r) throws JSONException {
        if (!r.param("oldPsd").equalsIgnoreCase(me.optString("password"))) {
            return fail("原密码不正确");
        }
        if (r.param("newPsd").isEmpty()) {
            return fail("新密码不能为空");
        }
        me.put("password", r.param("newPsd").toLowerCase());
        return ok("密码修改成功", "");
    }

    private JSONObject phoneConfirm(JSONObject me, StubServer.Request r) throws JSONException {
        String oldPhone = r.param("oldsj");
        String newPhone = r.param("newsj");
        if (!oldPhone.equals(me.optString("mobilePhone"))) {
            return fail("原手机号不是当前绑定的手机号");
        }
        if (!codeMatches(oldPhone, r.param("oldyzm"))) {
            return fail("原手机验证码错误");
        }
        if (!newPhone.matches("1\\d{10}") || workerByPhone(newPhone) != null) {
            return fail("新手机号不可用");
        }
        if (!codeMatches(newPhone, r.param("newyzm"))) {
            return fail("新手机验证码错误");
        }
        me.put("mobilePhone", newPhone);
        codes.remove(oldPhone);
        codes.remove(newPhone);
        return ok("修改电话成功", "");
    }

    private String drawCode(String phone) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone, code);
        return code;
    }

    /** The code drawn for that phone, given plain or as its MD5 hex in either case. */
    private boolean codeMatches(String phone, String given) {
        String code = codes.get(phone);
        return code != null && !given.isEmpty() && (given.equals(code) || given.equalsIgnoreCase(md5(code)));
    }

    // ---- orders ----

    private JSONObject currentOrder(JSONObject me, StubServer.Request r) throws JSONException {
        Set<String> types = new HashSet<>();
        for (String t : r.param("type").split(",")) {
            if (!t.trim().isEmpty()) {
                types.add(t.trim());
            }
        }
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject o : orders) {
            if (o.optString("userId").equals(me.optString("userId"))
                    && (types.isEmpty() || types.contains(o.optString("status")))) {
                mine.add(o);
            }
        }
        int pageIndex = Math.max(toInt(r.param("pageIndex"), 0), 0);
        int pageSize = toInt(r.param("pageSize"), 10);
        if (pageSize <= 0) {
            pageSize = 10;
        }
        long from = (long) pageIndex * pageSize;
        if (from >= mine.size()) {
            return reply("2", "暂无数据", "").put("isEnd", "1");
        }
        int to = (int) Math.min(from + pageSize, mine.size());
        JSONArray page = new JSONArray();
        for (JSONObject o : mine.subList((int) from, to)) {
            page.put(copy(o));
        }
        return ok("查询成功", page).put("isEnd", to >= mine.size() ? "1" : "0");
    }

    private JSONObject cancelOrder(JSONObject me, StubServer.Request r) throws JSONException {
        JSONObject order = null;
        for (JSONObject o : orders) {
            if (o.optString("id").equals(r.param("orderNo")) && o.optString("userId").equals(me.optString("userId"))) {
                order = o;
            }
        }
        if (order == null) {
            return fail("订单不存在");
        }
        String status = order.optString("status");
        if (!status.equals("0") && !status.equals("1")) {
            return fail("该订单当前状态不能撤销");
        }
        setStatus(order, "9");
        return ok("订单已撤销", "");
    }

    private JSONObject findOrderExecInfo(JSONObject me, StubServer.Request r) throws JSONException {
        JSONObject[] found = findWorkOrder(me, r.param("workOrderNo"));
        if (found == null) {
            return fail("工单不存在");
        }
        JSONObject work = found[1];
        JSONArray record = execRecords.optJSONArray(work.optString("id"));
        if (record != null) {
            return ok("查询成功", new JSONArray(record.toString()));
        }
        // Nothing done yet: every item of each step of the service unmarked.
        JSONArray steps = execDemos.optJSONArray(work.optString("fwnrid"));
        if (steps == null) {
            return reply("2", "暂无服务记录", "");
        }
        JSONArray blank = new JSONArray();
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            int items = step.getJSONArray("execresult").length();
            blank.put(new JSONObject().put("xh", step.optInt("xh")).put("execresult", "0".repeat(items)).put("execmemo", ""));
        }
        return ok("查询成功", blank);
    }

    private JSONObject execDemo(StubServer.Request r) throws JSONException {
        JSONArray steps = execDemos.optJSONArray(r.param("fwnrid"));
        if (steps == null) {
            return reply("2", "暂无该服务的流程", "");
        }
        return ok("查询成功", new JSONArray(steps.toString()));
    }

    private JSONObject comment(JSONObject me, StubServer.Request r) throws JSONException {
        JSONObject[] found = findWorkOrder(me, r.param("workOrderNo"));
        if (found == null) {
            return fail("工单不存在");
        }
        JSONObject order = found[0];
        JSONObject work = found[1];
        if (!order.optString("status").equals("3")) {
            return fail("该订单不在待评价状态");
        }
        if (!work.optString("memo").isEmpty()) {
            return fail("该工单已评价");
        }
        int stars = toInt(r.param("starNum"), 0);
        if (stars < 1 || stars > 5) {
            return fail("星级不可为空");
        }
        String content = r.param("content");
        if (content.isEmpty()) {
            return fail("评论不可为空");
        }
        work.put("memo", content);
        work.put("starNum", String.valueOf(stars));
        ratings.add(new JSONObject().put("workOrderNo", work.optString("id")).put("starNum", stars).put("content", content));
        boolean allRated = true;
        JSONArray subs = order.getJSONArray("orderList");
        for (int i = 0; i < subs.length(); i++) {
            allRated &= !subs.getJSONObject(i).optString("memo").isEmpty();
        }
        if (allRated) {
            setStatus(order, "4");
        }
        return ok("评论成功", "");
    }

    /** {order, work order} of the worker's orders with that work order number, or null. */
    private JSONObject[] findWorkOrder(JSONObject me, String workOrderNo) throws JSONException {
        for (JSONObject o : orders) {
            if (!o.optString("userId").equals(me.optString("userId"))) {
                continue;
            }
            JSONArray subs = o.getJSONArray("orderList");
            for (int i = 0; i < subs.length(); i++) {
                if (subs.getJSONObject(i).optString("id").equals(workOrderNo)) {
                    return new JSONObject[] {o, subs.getJSONObject(i)};
                }
            }
        }
        return null;
    }

    private static void setStatus(JSONObject order, String status) throws JSONException {
        order.put("status", status);
        JSONArray subs = order.getJSONArray("orderList");
        for (int i = 0; i < subs.length(); i++) {
            subs.getJSONObject(i).put("status", status);
        }
    }

    // ---- the worker's profile ----

    private JSONObject clientUpdate(JSONObject me, StubServer.Request r) throws JSONException {
        boolean any = false;
        String[][] fields = {{"keeperName", "监护人姓名"}, {"keeperPhone", "监护人电话"}, {"keeperRelation", "监护人关系"}};
        for (String[] field : fields) {
            String key = field[0];
            if (r.params.containsKey(key)) {
                if (r.param(key).isEmpty()) {
                    return fail(field[1] + "不能为空");
                }
                me.put(key, r.param(key));
                any = true;
            }
        }
        return any ? ok("修改成功", record(me, r.token)) : fail("没有要修改的内容");
    }

    private JSONObject uploadPhoto(JSONObject me, StubServer.Request r) throws JSONException {
        if (r.upload == null || r.upload.bytes.length == 0) {
            return fail("没有收到图片");
        }
        String ext = ".jpg";
        String lower = r.upload.fileName.toLowerCase();
        if (lower.endsWith(".png") || r.upload.contentType.equalsIgnoreCase("image/png")) {
            ext = ".png";
        }
        String name = "photo_" + me.optString("userId") + "_" + (uploads.size() + 1) + ext;
        uploads.put(name, r.upload.bytes);
        String url = FILES_URL + "upload/" + name;
        if (r.param("fileType").equals("02")) { // 02: the worker's head icon
            me.put("headIcon", url);
        }
        return ok("上传成功", url);
    }

    private JSONObject suggest(JSONObject me, StubServer.Request r) throws JSONException {
        if (r.param("content").isEmpty()) {
            return fail("意见不能为空");
        }
        suggestions.add(new JSONObject().put("userId", me.optString("userId")).put("content", r.param("content"))
                .put("phone", r.param("phone")).put("source", r.param("source")));
        return ok("提交成功", "");
    }

    // ---- helpers ----

    private JSONObject sessionWorker(StubServer.Request r) {
        String userId = r.token == null ? null : sessions.get(r.token);
        if (userId == null || !userId.equals(r.userId)) {
            return null;
        }
        for (JSONObject w : workers) {
            if (w.optString("userId").equals(userId)) {
                return w;
            }
        }
        return null;
    }

    private JSONObject workerByPhone(String phone) {
        for (JSONObject w : workers) {
            if (!phone.isEmpty() && phone.equals(w.optString("mobilePhone"))) {
                return w;
            }
        }
        return null;
    }

    /** The worker's record as the app reads it: no password; the session's token when given. */
    private static JSONObject record(JSONObject w, String token) throws JSONException {
        JSONObject o = copy(w);
        o.remove("password");
        if (token != null) {
            o.put("token", token);
        }
        return o;
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject reply(String status, String message, Object response) throws JSONException {
        return new JSONObject().put("status", status).put("message", message).put("response", response);
    }

    private static JSONObject ok(String message, Object response) throws JSONException {
        return reply("1", message, response);
    }

    private static JSONObject fail(String message) throws JSONException {
        return reply("0", message, "");
    }
}
