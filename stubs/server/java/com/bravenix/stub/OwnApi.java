// Part of the stub server: the app's own JSON API on server.example (users, sessions, routes, runs,
// comments, joins, marks, notifications, IM pushes) plus its static hosts, all on in-memory state.
package com.bravenix.stub;

import com.bravenix.stub.StubServer.Req;
import com.bravenix.stub.StubServer.Res;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OwnApi {
    static final String S = "http://server.example";
    static final String ACT = "com.bravenix.xrun.activity.";
    static final long DAY = 86400000L;
    static final int PAGE = 10;
    /** Calls that answer {"status":"fail","msg":"nosession"} without a session cookie. */
    static final Set<String> SESSION = Set.of("/user/run_summary", "/user/notify_config", "/user/editinfo", "/user/stats",
        "/user/mark", "/user/unmark", "/user/location/update_and_nearby", "/user/get_users", "/tour/put",
        "/tour/put_street_pic", "/tour/comment", "/tour/follow");

    public static class User {
        public final String name;
        public String nickname = "", header = "", gender = "", height = "", weight = "", birthday = "";
        String deviceId = "", phone = "";
        public final JSONObject flags = new JSONObject();
        double lat, lng;
        long seen;
        int unread;

        User(String name) {
            this.name = name;
            for (String f : new String[] {"notify_flag", "comment_flag", "follow_flag", "mark_flag", "sound_flag", "vel_flag"}) {
                put(flags, f, "on");
            }
            put(flags, "night_flag", "off");
        }
    }

    public static class Tour {
        public final String id, owner;
        public String name = "";
        public JSONObject json;
        public boolean recommend;
        public long modify;
        String copyOf, pic, streetstats;

        Tour(String id, String owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    static class Note {
        String tour, user, text;
        long time;
    }

    static class Event {
        int type, workindex;
        String actor, target, tour, text;
        long time;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Tour> tours = new LinkedHashMap<>();
    public final Map<String, String> sessions = new HashMap<>();
    final Map<String, Set<String>> marks = new HashMap<>();
    final List<Note> comments = new ArrayList<>();
    /** Joins: text is the id of the joiner's copy. */
    final List<Note> joins = new ArrayList<>();
    final List<Event> events = new ArrayList<>();
    /** Survey answers, device reports, UI events and push bindings, in arrival order. */
    public final List<JSONObject> logs = new ArrayList<>();
    final Map<String, List<JSONObject>> im = new HashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    public final Map<String, byte[]> uploads = new LinkedHashMap<>();
    final JSONArray items = new JSONArray();
    private int seq = 1000;

    OwnApi() {
        String[][] shop = {{"跑步鞋", "299.00", "d04030"}, {"运动手环", "149.00", "3070c0"},
            {"速干T恤", "79.00", "30a050"}, {"运动水壶", "39.00", "e0a020"}};
        for (int i = 0; i < shop.length; i++) {
            String n = "item" + (i + 1) + ".png";
            images.put(n, Res.image(solid(300, 300, Integer.parseInt(shop[i][2], 16)), n).body);
            JSONObject it = new JSONObject();
            put(it, "num_iid", String.valueOf(520000 + i));
            put(it, "price", shop[i][1]);
            put(it, "pic_url", S + "/img/" + n);
            put(it, "displaytitle", shop[i][0]);
            put(it, "taoke", "");
            items.put(it);
        }
    }

    static JSONObject put(JSONObject o, String k, Object v) {
        try {
            return o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject parse(Object o) {
        if (o instanceof JSONObject) return (JSONObject) o;
        try {
            return new JSONObject(String.valueOf(o));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static Res ok(Object... kv) {
        JSONObject o = obj(kv);
        put(o, "status", "ok");
        return Res.json(o);
    }

    static Res fail(String msg) {
        return Res.json(obj("status", "fail", "msg", msg));
    }

    static String km(double m) {
        return String.format(Locale.US, "%.2fkm", m / 1000);
    }

    static String imName(String user) {
        int a = user.lastIndexOf('@');
        return a < 0 ? user : user.substring(0, a) + "_" + user.substring(a + 1);
    }

    static BufferedImage solid(int w, int h, int rgb) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return im;
    }

    // ---- hosts other than server.example: splash pictures, help page, uploads ----

    synchronized Res other(Req q) throws Exception {
        Matcher m = Pattern.compile("/html/start_pic0([1-3])_(\\d+)\\.png").matcher(q.path);
        if (q.host.equals("images.example") && m.matches()) {
            int w = Math.min(Integer.parseInt(m.group(2)), 1080);
            int[] c = {0x2a9d8f, 0xe76f51, 0x264653};
            return Res.image(solid(w, w * 16 / 9, c[m.group(1).charAt(0) - '1']), "png");
        }
        if (q.host.equals("help.example") && q.path.equals("/static/help.html")) {
            return Res.text(200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>帮助</title></head><body>"
                + "<h3>常见问题</h3><p><b>怎样跑一条路线？</b> 在首页选一条路线，点“开始”，按自己的速度跑，街景随之前进。</p>"
                + "<p><b>跑步记录保存在哪里？</b> 结束时点“保存”，记录和路线保存在你的账号下，在“我的路线”里查看。</p>"
                + "<p><b>怎样关注跑友？</b> 在跑友的主页或路线详情里点“关注”。</p></body></html>");
        }
        if (q.path.equals("/tour/upload") && q.method.equals("POST")) return upload(q);
        return Res.notFound();
    }

    /** Stores a multipart/form-data part "file" (or the raw body) under its file name. */
    private Res upload(Req q) {
        String name = q.s("name");
        byte[] data = q.body;
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(q.type);
        if (q.type.startsWith("multipart") && bm.find()) {
            String all = new String(q.body, StandardCharsets.ISO_8859_1);
            for (String part : all.split("--" + Pattern.quote(bm.group(1)))) {
                int e = part.indexOf("\r\n\r\n");
                if (e < 0 || !part.substring(0, e).matches("(?s).*name=\"file\".*")) continue;
                Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, e));
                if (fn.find()) name = fn.group(1);
                String c = part.substring(e + 4);
                data = c.substring(0, c.endsWith("\r\n") ? c.length() - 2 : c.length()).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (name.isEmpty()) name = "upload" + (++seq);
        uploads.put(name, data);
        return ok("name", name, "size", data.length);
    }

    // ---- server.example ----

    synchronized Res handle(Req q) throws Exception {
        String p = q.path;
        if (p.startsWith("/thumb/")) return thumb(p.substring(7));
        if (p.startsWith("/img/")) {
            byte[] b = images.get(p.substring(5));
            return b == null ? Res.notFound() : Res.bytes(p.endsWith("jpg") ? "image/jpeg" : "image/png", b);
        }
        if (p.equals("/html/googlesv.html")) return Res.text(200, "text/html; charset=UTF-8", SV_PAGE);
        if (p.equals("/im/poll")) {
            List<JSONObject> l = im.remove(q.s("user"));
            return Res.text(200, "application/json; charset=UTF-8", new JSONArray(l == null ? new ArrayList<>() : l).toString());
        }
        User me = q.sid == null ? null : users.get(sessions.get(q.sid));
        switch (p) {
            case "/user/login":
                return login(q);
            case "/user/logout":
                if (q.sid != null) sessions.remove(q.sid);
                return ok();
            case "/user/put_stats":
            case "/client_stats":
            case "/event_stats":
            case "/baidu_user":
                logs.add(put(new JSONObject(q.p.toString()), "path", p));
                return ok();
            case "/route/home":
                return home(q, me);
            case "/route/list":
                return routeList(q, me);
            case "/tour/get": {
                Tour t = tours.get(q.s("tour_id"));
                return t == null ? fail("notour") : ok("result", obj("tour", t.json, "tour_id", t.id, "tour_name", t.name));
            }
            case "/tour/detail":
                return detail(q, me);
            case "/tour/get_comments":
            case "/tour/get_follows": {
                List<JSONObject> l = notes(p.endsWith("comments") ? comments : joins, q.s("tour_id"), p.endsWith("comments"));
                return page(l, q);
            }
            case "/user/getfriends":
                return friends(q, me);
            case "/user/getmarks":
                return users(q, me, u -> marksOf(q.s("username")).contains(u.name));
            case "/user/getfans":
                return users(q, me, u -> marksOf(u.name).contains(q.s("username")));
            case "/user/addbynick":
                return users(q, me, u -> u.nickname.toLowerCase().contains(q.s("username").trim().toLowerCase()));
            case "/user/check_users": {
                JSONArray ids = q.arr("ids"), r = new JSONArray();
                String pf = q.s("platform").isEmpty() ? "Weibo" : q.s("platform");
                for (int i = 0; i < ids.length(); i++) {
                    User u = users.get(ids.optString(i) + "@" + pf);
                    if (u != null) r.put(userItem(u, me));
                }
                return ok("result", r);
            }
            case "/user/getdistancerank":
                if (me == null && !q.s("scope").equals("all")) return nosession();
                return rank(q, me);
            case "/notify/getmessage":
                if (me == null && q.s("username").isEmpty()) return nosession();
                return messages(q, me);
            case "/item/getitems":
                return ok("result", q.i("page", 1) <= 1 ? items : new JSONArray());
            case "/voice/get":
                return voice(q);
            default:
        }
        if (!SESSION.contains(p)) return Res.notFound();
        if (me == null) return nosession();
        switch (p) {
            case "/user/run_summary":
                return ok("result", summary(me));
            case "/user/notify_config": {
                JSONObject c = q.obj("configs");
                for (Iterator<String> i = c == null ? new JSONObject().keys() : c.keys(); i.hasNext(); ) {
                    String k = i.next();
                    put(me.flags, k, "on".equals(c.optString(k)) ? "on" : "off");
                }
                return ok("result", me.flags);
            }
            case "/user/editinfo":
                return editInfo(q, me);
            case "/user/stats":
                return stats(q, me);
            case "/user/mark":
            case "/user/unmark": {
                String t = q.s("username");
                if (!users.containsKey(t) || t.equals(me.name)) return fail("nouser");
                Set<String> s = marks.computeIfAbsent(me.name, k -> new LinkedHashSet<>());
                if (p.endsWith("/mark") && s.add(t)) event(2, me, t, null, null, 0);
                if (p.endsWith("unmark")) s.remove(t);
                return ok();
            }
            case "/user/location/update_and_nearby": {
                me.lat = q.d("lat");
                me.lng = q.d("lng");
                me.seen = now();
                JSONArray r = new JSONArray();
                for (User u : users.values()) {
                    if (u != me && u.seen > now() - 300000 && Services.dist(me.lat, me.lng, u.lat, u.lng) < 2000) {
                        r.put(obj("username", u.name, "loc", new JSONArray().put(u.lng).put(u.lat), "header", u.header, "nickname", u.nickname));
                    }
                }
                return ok("result", r);
            }
            case "/user/get_users": {
                JSONArray a = q.arr("meet_persons"), r = new JSONArray();
                for (int i = 0; i < a.length(); i++) {
                    User u = users.get(parse(a.opt(i)).optString("username"));
                    if (u != null) r.put(userItem(u, me));
                }
                return ok("result", r);
            }
            case "/tour/put":
                return putTour(q, me);
            case "/tour/put_street_pic": {
                String n = "sv" + (++seq) + ".png";
                images.put(n, Base64.getMimeDecoder().decode(q.s("pic_str")));
                Tour t = tours.get(q.s("tour_id"));
                if (t != null && t.owner.equals(me.name)) t.pic = n;
                return ok("result", obj("name", n));
            }
            case "/tour/comment": {
                Tour t = tours.get(q.s("tourid"));
                if (t == null || q.s("comment").trim().isEmpty()) return fail("nocomment");
                comments.add(note(t.id, me.name, q.s("comment")));
                event(4, me, t.owner, t, q.s("comment"), Math.max(0, runs(t).size() - 1));
                return ok("commentnum", notes(comments, t.id, true).size());
            }
            case "/tour/follow":
                return follow(q, me);
            default:
                return Res.notFound();
        }
    }

    private static Res nosession() {
        return fail("nosession");
    }

    private Res login(Req q) {
        String openid = q.s("openid"), pf = q.s("platForm");
        if (openid.isEmpty() || pf.isEmpty()) return fail("nouser");
        User u = users.computeIfAbsent(openid + "@" + pf, User::new);
        if (!q.s("username").isEmpty()) u.nickname = q.s("username");
        String h = q.s("header").isEmpty() ? q.s("profile") : q.s("header");
        if (!h.isEmpty() && (u.header.isEmpty() || !u.header.startsWith(S))) u.header = h;
        if (!q.s("gender").isEmpty()) u.gender = q.s("gender");
        if (!q.s("deviceId").isEmpty()) u.deviceId = q.s("deviceId");
        if (!q.s("phoneNum").isEmpty()) u.phone = q.s("phoneNum");
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, u.name);
        Res r = ok("result", obj("username", u.name, "nickname", u.nickname, "header", u.header, "gender", u.gender,
            "height", u.height, "weight", u.weight, "birthday", u.birthday, "markcount", String.valueOf(marksOf(u.name).size()),
            "fancount", String.valueOf(fans(u.name)), "notifycount", String.valueOf(u.unread), "summary", summary(u)));
        r.cookie = "sid=" + sid + "; Path=/";
        return r;
    }

    private Res editInfo(Req q, User me) {
        String k = q.s("key"), v = q.s("value");
        switch (k) {
            case "header":
                String n = "h" + (++seq) + ".png";
                images.put(n, Base64.getMimeDecoder().decode(v));
                v = me.header = S + "/img/" + n;
                break;
            case "nickname":
                me.nickname = v;
                break;
            case "gender":
                me.gender = v;
                break;
            case "height":
                me.height = v;
                break;
            case "weight":
                me.weight = v;
                break;
            case "birthday":
                me.birthday = v;
                break;
            default:
                return fail("badkey");
        }
        return ok("result", obj(k, v));
    }

    // ---- runs ----

    /** The work units of a tour as objects (each stored as JSON text or an object). */
    static List<JSONObject> runs(Tour t) {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = t.json.optJSONArray("workunits");
        for (int i = 0; a != null && i < a.length(); i++) l.add(parse(a.opt(i)));
        return l;
    }

    static long start(JSONObject r, Tour t) {
        return r.optLong("startTime", r.optLong("endTime", t.modify));
    }

    static double total(Tour t, String k) {
        double s = 0;
        for (JSONObject r : runs(t)) s += r.optDouble(k, 0);
        return s;
    }

    static double remaining(Tour t) {
        return Math.max(0, t.json.optDouble("distance", 0) - total(t, "distance"));
    }

    private List<Tour> toursOf(String user) {
        List<Tour> l = new ArrayList<>();
        for (Tour t : tours.values()) if (t.owner.equals(user)) l.add(t);
        return l;
    }

    private JSONObject summary(User u) {
        double d = 0, s = 0, c = 0;
        for (Tour t : toursOf(u.name)) {
            d += total(t, "distance");
            s += total(t, "duration");
            c += total(t, "cost");
        }
        return obj("distance", d, "spendtime", s, "cost", c);
    }

    private Res putTour(Req q, User me) {
        JSONObject tj = q.obj("tour");
        if (tj == null) return fail("notour");
        Tour t = tours.get(q.s("tour_id"));
        if (t == null || !t.owner.equals(me.name)) {
            t = new Tour(String.valueOf(++seq), me.name);
            tours.put(t.id, t);
        }
        put(tj, "tourID", t.id);
        t.json = tj;
        t.name = q.s("tour_name").isEmpty() ? tj.optString("name") : q.s("tour_name");
        t.modify = now();
        if (!q.s("streetstats").isEmpty()) t.streetstats = q.s("streetstats");
        for (JSONObject r : runs(t)) if (images.containsKey(r.optString("streetView"))) t.pic = r.optString("streetView");
        return ok("run_summary", summary(me), "tour_id", t.id, "result", obj("tour_id", t.id));
    }

    private Res follow(Req q, User me) {
        Tour t = tours.get(q.s("tourid"));
        if (t == null || t.owner.equals(me.name)) return fail("notour");
        for (Note j : joins) {
            if (j.tour.equals(t.id) && j.user.equals(me.name)) return ok("result", obj("follownum", -1, "tourid", j.text));
        }
        Tour c = new Tour(String.valueOf(++seq), me.name);
        c.json = parse(t.json.toString());
        put(c.json, "workunits", new JSONArray());
        put(c.json, "tourID", c.id);
        c.name = t.name;
        c.copyOf = t.id;
        c.modify = now();
        tours.put(c.id, c);
        Note j = note(t.id, me.name, c.id);
        joins.add(j);
        event(6, me, t.owner, t, null, 0);
        return ok("result", obj("follownum", notes(joins, t.id, false).size(), "tourid", c.id));
    }

    private Note note(String tour, String user, String text) {
        Note n = new Note();
        n.tour = tour;
        n.user = user;
        n.text = text;
        n.time = now();
        return n;
    }

    /** Comment or join rows of a tour, newest first. */
    private List<JSONObject> notes(List<Note> from, String tour, boolean comment) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = from.size() - 1; i >= 0; i--) {
            Note n = from.get(i);
            User u = users.get(n.user);
            if (!n.tour.equals(tour) || u == null) continue;
            JSONObject o = obj("username", u.name, "nickname", u.nickname, "header", u.header, "time", n.time);
            l.add(comment ? put(o, "comment", n.text) : o);
        }
        return l;
    }

    private Note joinOf(Tour t, User u) {
        for (Note j : joins) if (u != null && j.tour.equals(t.id) && j.user.equals(u.name)) return j;
        return null;
    }

    // ---- lists ----

    private Set<String> marksOf(String user) {
        Set<String> s = marks.get(user);
        return s == null ? new LinkedHashSet<>() : s;
    }

    private int fans(String user) {
        int n = 0;
        for (Set<String> s : marks.values()) if (s.contains(user)) n++;
        return n;
    }

    JSONObject userItem(User u, User viewer) {
        int acts = 0;
        for (Event e : events) if (e.actor.equals(u.name)) acts++;
        return obj("username", u.name, "nickname", u.nickname, "header", u.header, "gender", "男".equals(u.gender),
            "marked", viewer != null && marksOf(viewer.name).contains(u.name), "fancount", fans(u.name),
            "markcount", marksOf(u.name).size(), "notifycount", viewer == u ? u.unread : acts);
    }

    /** A route row; run figures (distance, time, speed) when runs is set, else the route's own. */
    private JSONObject routeItem(Tour t, User viewer, boolean runs) {
        double d = total(t, "distance"), s = total(t, "duration");
        Note j = joinOf(t, viewer);
        User owner = users.get(t.owner);
        return obj("tourid", t.id, "tourname", t.name, "thumb", t.id + "_",
            "distance", km(runs ? d : t.json.optDouble("distance", 0)), "time", (int) s,
            "speed", String.format(Locale.US, "%.1fkm/h", s > 0 ? d * 3.6 / s : 0), "lasttime", t.modify,
            "times", runs(t).size(), "routeless", km(remaining(t)),
            "userinfo", owner == null ? new JSONObject() : userItem(owner, viewer),
            "followed", j != null, "followedid", j == null ? "" : j.text,
            "follow", notes(joins, t.id, false).size(), "comments", notes(comments, t.id, true).size());
    }

    private static Res page(List<JSONObject> all, Req q) {
        return Res.json(pageOf(all, q));
    }

    private static JSONObject pageOf(List<JSONObject> all, Req q) {
        int from = (Math.max(1, q.i("page", 1)) - 1) * PAGE;
        return obj("status", "ok", "result", new JSONArray(all.subList(Math.min(from, all.size()), Math.min(from + PAGE, all.size()))));
    }

    private List<Tour> newest(Predicate<Tour> f) {
        List<Tour> l = new ArrayList<>();
        for (Tour t : tours.values()) if (f.test(t)) l.add(t);
        l.sort(Comparator.comparingLong((Tour t) -> -t.modify));
        return l;
    }

    private Res users(Req q, User me, Predicate<User> f) {
        List<JSONObject> l = new ArrayList<>();
        for (User u : users.values()) if (f.test(u)) l.add(userItem(u, me));
        return page(l, q);
    }

    private Res friends(Req q, User me) throws JSONException {
        boolean feed = !q.s("isruncicle").equals("false");
        User who = feed ? me : users.get(q.s("username"));
        if (who == null) return feed ? nosession() : fail("nouser");
        Set<String> people = new LinkedHashSet<>(feed ? marksOf(me.name) : new LinkedHashSet<>());
        people.add(who.name);
        List<JSONObject> l = new ArrayList<>();
        for (Tour t : newest(t -> people.contains(t.owner) && (!feed || !runs(t).isEmpty()))) l.add(routeItem(t, me, true));
        return Res.json(pageOf(l, q).put("userrelation", userItem(who, me)));
    }

    private Res home(Req q, User me) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (Tour t : newest(t -> t.copyOf == null)) {
            JSONArray pts = t.json.optJSONArray("points");
            String[] p0 = pts == null ? new String[0] : pts.optString(0).split(",");
            l.add(obj("recommend", t.recommend, "tourID", t.id, "tour_name", t.name, "modify_time", t.modify,
                "summary", obj("distance", t.json.optDouble("distance", 0), "cost", (int) total(t, "cost")),
                "pic_name", t.pic != null ? S + "/img/" + t.pic : S + "/thumb/" + t.id + "_720x399.jpg",
                "location", p0.length == 2 ? Services.cell(Double.parseDouble(p0[0]), Double.parseDouble(p0[1]), 2) : ""));
        }
        JSONObject r = pageOf(l, q);
        if (me != null && q.i("page", 1) <= 1) {
            for (Tour t : newest(t -> t.owner.equals(me.name) && !runs(t).isEmpty() && remaining(t) > 0)) {
                return Res.json(r.put("userrelation", obj("tour_id", t.id, "tour_name", t.name, "remaining", (int) remaining(t))));
            }
        }
        return Res.json(r);
    }

    private Res routeList(Req q, User me) {
        List<Tour> l;
        if (q.s("isrecommend").equals("true")) {
            l = newest(t -> t.recommend);
        } else if (q.s("issimilar").equals("true")) {
            l = newest(t -> t.copyOf == null && (me == null || !t.owner.equals(me.name)));
            List<Tour> mine = me == null ? new ArrayList<>() : newest(t -> t.owner.equals(me.name));
            if (!mine.isEmpty()) {
                double d = mine.get(0).json.optDouble("distance", 0);
                l.sort(Comparator.comparingDouble((Tour t) -> Math.abs(t.json.optDouble("distance", 0) - d)));
            }
        } else {
            User u = me != null ? me : users.get(q.s("username"));
            if (u == null) return nosession();
            boolean runned = q.s("runned").equals("true");
            l = newest(t -> t.owner.equals(u.name) && (runned ? !runs(t).isEmpty() : remaining(t) > 0));
        }
        List<JSONObject> r = new ArrayList<>();
        for (Tour t : l) r.add(routeItem(t, me, false));
        return page(r, q);
    }

    private Res detail(Req q, User me) {
        Tour t = tours.get(q.s("tour_id"));
        if (t == null) return fail("notour");
        JSONObject r = routeItem(t, me, false);
        List<JSONObject> cs = notes(comments, t.id, true), fs = notes(joins, t.id, false);
        JSONArray meet = new JSONArray();
        Set<String> seen = new LinkedHashSet<>();
        for (JSONObject run : runs(t)) {
            JSONArray f = run.optJSONArray("friends");
            for (int i = 0; f != null && i < f.length(); i++) {
                User u = users.get(parse(f.opt(i)).optString("username"));
                if (u != null && seen.add(u.name)) {
                    meet.put(obj("username", u.name, "nickname", u.nickname, "header", u.header,
                        "marked", me != null && marksOf(me.name).contains(u.name)));
                }
            }
        }
        put(r, "tour_name", t.name);
        put(r, "tour", t.json);
        put(r, "modify_time", t.modify);
        put(r, "follow_count", fs.size());
        put(r, "comments_count", cs.size());
        put(r, "comments", new JSONArray(cs.subList(0, Math.min(PAGE, cs.size()))));
        put(r, "follow", new JSONArray(fs.subList(0, Math.min(PAGE, fs.size()))));
        put(r, "meet_persons", meet);
        return ok("result", r);
    }

    private Res rank(Req q, User me) {
        boolean all = q.s("scope").equals("all");
        long from = now() - (q.s("time").equals("month") ? 30 : q.s("time").equals("week") ? 7 : 1) * DAY;
        List<JSONObject> l = new ArrayList<>();
        for (User u : users.values()) {
            if (!all && u != me && !marksOf(me.name).contains(u.name)) continue;
            double d = 0;
            for (Tour t : toursOf(u.name)) {
                for (JSONObject r : runs(t)) if (start(r, t) >= from) d += r.optDouble("distance", 0);
            }
            l.add(obj("username", u.name, "nickname", u.nickname, "header", u.header, "d", d,
                "distance", String.format(Locale.US, "%.2f", d / 1000), "own", u == me,
                "marked", me != null && marksOf(me.name).contains(u.name)));
        }
        l.sort(Comparator.comparingDouble((JSONObject o) -> -o.optDouble("d")));
        for (JSONObject o : l) o.remove("d");
        return page(l, q);
    }

    private Res stats(Req q, User me) {
        String scope = q.s("scope");
        int n = scope.equals("month") ? 30 : scope.equals("quarter") ? 13 : 7;
        long span = scope.equals("quarter") ? 7 * DAY : DAY;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long first = c.getTimeInMillis() + DAY - n * span;
        double[][] v = new double[3][n];
        for (Tour t : toursOf(me.name)) {
            for (JSONObject r : runs(t)) {
                int b = (int) Math.floorDiv(start(r, t) - first, span);
                if (b < 0 || b >= n) continue;
                v[0][b] += r.optDouble("distance", 0);
                v[1][b] += r.optDouble("duration", 0);
                v[2][b] += r.optDouble("cost", 0);
            }
        }
        JSONArray result = new JSONArray(), labels = new JSONArray();
        JSONObject coe = obj("labels", labels);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        for (int i = 0; i < n; i++) labels.put(f.format(first + i * span));
        for (String type : q.s("types").split(",")) {
            if (type.isEmpty()) continue;
            JSONArray vals = new JSONArray();
            double max = 0;
            for (int i = 0; i < n; i++) {
                double x;
                switch (type) {
                    case "distance": x = v[0][i] / 1000; break;
                    case "spendtime": x = v[1][i] / 60; break;
                    case "cost": x = v[2][i]; break;
                    case "speed": x = v[1][i] > 0 ? v[0][i] * 3.6 / v[1][i] : 0; break;
                    case "weight": x = me.weight.matches("[0-9.]+") ? Double.parseDouble(me.weight) : 0; break;
                    default: x = 0;
                }
                x = Math.round(x * 100) / 100.0;
                vals.put(Double.valueOf(x));
                max = Math.max(max, x);
            }
            result.put(new JSONArray().put(type).put(vals));
            // the factor the chart page multiplies the values by: each type's largest value becomes 100
            put(coe, type, max > 0 ? 100 / max : 1);
        }
        return ok("result", result, "coe", coe);
    }

    private Res messages(Req q, User me) {
        String who = q.s("username");
        List<JSONObject> l = new ArrayList<>();
        for (int i = events.size() - 1; i >= 0; i--) {
            Event e = events.get(i);
            if (!(who.isEmpty() ? e.target.equals(me.name) : e.actor.equals(who))) continue;
            User o = users.get(who.isEmpty() ? e.actor : e.target);
            Tour t = e.tour == null ? null : tours.get(e.tour);
            JSONObject content = new JSONObject();
            if (t != null) {
                List<JSONObject> rs = runs(t);
                JSONObject last = rs.isEmpty() ? new JSONObject() : rs.get(rs.size() - 1);
                content = obj("tourid", t.id, "tourInfo", obj("tour_name", t.name, "duration", last.optInt("duration"),
                    "distance", (int) t.json.optDouble("distance", 0), "start_time", start(last, t), "thumb", t.id + "_"));
                if (e.type == 4) put(put(content, "comment", e.text), "workindex", e.workindex);
            }
            l.add(obj("type", e.type, "time", e.time, "content", content, "targetInfo", obj("username", o.name,
                "nickname", o.nickname, "header", o.header, "marked", me != null && marksOf(me.name).contains(o.name))));
        }
        if (who.isEmpty() && q.i("page", 1) <= 1) me.unread = 0;
        return page(l, q);
    }

    /** Records an event for target and queues its IM push (type 2 mark, 4 comment, 6 join). */
    private void event(int type, User actor, String target, Tour t, String text, int workindex) {
        User to = users.get(target);
        if (to == null || to == actor) return;
        Event e = new Event();
        e.type = type;
        e.actor = actor.name;
        e.target = target;
        e.tour = t == null ? null : t.id;
        e.text = text;
        e.workindex = workindex;
        e.time = now();
        events.add(e);
        to.unread++;
        String flag = type == 2 ? "mark_flag" : type == 4 ? "comment_flag" : "follow_flag";
        if (!"on".equals(to.flags.optString("notify_flag")) || !"on".equals(to.flags.optString(flag))) return;
        String msg = type == 2 ? actor.nickname + " 关注了你" : type == 4 ? actor.nickname + " 评论了你的路线《" + t.name + "》：" + text
            : actor.nickname + " 收藏了你的路线《" + t.name + "》";
        JSONObject extra = type == 2 ? obj("username", actor.name) : obj("tourID", t.id);
        if (type == 4 && workindex > 0) put(extra, "workUnitIndex", workindex);
        // Keys besides msgId/from/to/body/time are the message's string attributes, which route the tap.
        im.computeIfAbsent(imName(target), k -> new ArrayList<>()).add(obj("msgId", "m" + (++seq), "from", "xrun",
            "to", imName(target), "body", msg, "time", e.time, "activity", ACT + (type == 2 ? "UserInfoListActivity" : "RouteDetailActivity"),
            "activity_extra", extra.toString()));
    }

    /** Narration texts, one per named level of the place asked, paged by page_no/page_size. */
    private Res voice(Req q) {
        String[][] lv = {{"province", "欢迎来到%s。"}, {"city", "现在进入%s。"}, {"district", "你正跑过%s。"},
            {"township", "这里是%s。"}, {"neighborhood", "经过%s，继续加油！"}, {"building", "你的身边是%s。"}};
        List<JSONObject> l = new ArrayList<>();
        for (String[] x : lv) {
            String v = q.s(x[0]).trim();
            if (!v.isEmpty() && !v.equals("null")) {
                l.add(obj("id", x[0] + ":" + v, "text", String.format(x[1], v), "pics", new JSONArray()));
            }
        }
        int size = Math.max(1, q.i("page_size", 5)), from = (Math.max(1, q.i("page_no", 1)) - 1) * size;
        return ok("result", new JSONArray(l.subList(Math.min(from, l.size()), Math.min(from + size, l.size()))));
    }

    /** /thumb/&lt;tour id&gt;_&lt;w&gt;x&lt;h&gt;.jpg: the tour's street picture, else its route drawn on a plain map. */
    private Res thumb(String rest) {
        Tour t = tours.get(rest.split("_")[0]);
        if (t != null && t.pic != null) return Res.bytes("image/png", images.get(t.pic));
        Matcher m = Pattern.compile("(\\d+)x(\\d+)").matcher(rest);
        boolean sized = m.find();
        int w = sized ? Math.min(Integer.parseInt(m.group(1)), 1080) : 540, h = sized ? Math.min(Integer.parseInt(m.group(2)), 1080) : 300;
        BufferedImage im = solid(w, h, 0xebe8e1);
        List<double[]> pts = new ArrayList<>();
        JSONArray paths = t == null ? null : t.json.optJSONArray("pathes");
        for (int i = 0; paths != null && i < paths.length(); i++) {
            JSONArray steps = paths.optJSONObject(i) == null ? null : paths.optJSONObject(i).optJSONArray("steps");
            for (int j = 0; steps != null && j < steps.length(); j++) {
                JSONArray ps = steps.optJSONObject(j) == null ? null : steps.optJSONObject(j).optJSONArray("points");
                for (int k = 0; ps != null && k < ps.length(); k++) {
                    String[] ll = ps.optString(k).split(",");
                    if (ll.length == 2) pts.add(new double[] {Double.parseDouble(ll[0]), Double.parseDouble(ll[1])});
                }
            }
        }
        if (pts.size() > 1) {
            double a = 90, b = -90, c = 180, d = -180;
            for (double[] p : pts) {
                a = Math.min(a, p[0]);
                b = Math.max(b, p[0]);
                c = Math.min(c, p[1]);
                d = Math.max(d, p[1]);
            }
            double s = Math.min((w - 20) / Math.max(d - c, 1e-6), (h - 20) / Math.max(b - a, 1e-6));
            Graphics2D g = im.createGraphics();
            g.setColor(new Color(0xd0402a));
            g.setStroke(new BasicStroke(3));
            for (int i = 1; i < pts.size(); i++) {
                g.drawLine((int) (w / 2 + (pts.get(i - 1)[1] - (c + d) / 2) * s), (int) (h / 2 - (pts.get(i - 1)[0] - (a + b) / 2) * s),
                    (int) (w / 2 + (pts.get(i)[1] - (c + d) / 2) * s), (int) (h / 2 - (pts.get(i)[0] - (a + b) / 2) * s));
            }
            g.dispose();
        }
        return Res.image(im, "jpg");
    }

    /** Street-view viewer page for the app's WebView: position(w,h) sizes it, go(lat,lng,heading) shows a view. */
    static final String SV_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><style>body{margin:0}</style></head><body>"
        + "<img id=\"sv\" style=\"width:100%;height:100%\"><script>var w=640,h=480;"
        + "function position(a,b){w=parseInt(a);h=parseInt(b);var i=document.getElementById('sv');i.style.width=a;i.style.height=b;}"
        + "function go(lat,lng,hd){document.getElementById('sv').src='http://apis.map.qq.com/ws/streetview/v1/image?size='+w+'x'+h"
        + "+'&location='+lat+','+lng+'&heading='+hd;}</script></body></html>";
}
