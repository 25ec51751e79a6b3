// Stands in for the game's web servers (login, account, payment, customer-service and page hosts) in
// the tests and the example: one small in-memory HTTPS server on 127.0.0.1:443 that answers the paths
// the SDK calls from what it was sent (accounts, tokens, linked ids, orders, questions, pictures, login
// logs, per-game settings). Every host of stubs/hosts reaches it; the path alone decides the answer.
// It speaks HTTP/1.1 itself on a TLS server socket and takes the request target as sent, because the
// app's payment verify request carries raw JSON ({ } " \) in its query string.
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class GameServer {
    public static final class Account {
        /** The login type that made it: 0 guest, 4 Facebook, 7 phone, 10 Google. */
        public int kind;
        public String uid, guid, accId, recoveryId, password, token, email, createDate, lastLogin;
    }

    public static final class Order {
        public String orderId, uid, gameId, serverId, facPayId, chaName, createDate, facToken;
        public boolean paid;
    }

    private static final class Question {
        String nid, uid, gameId, subject, sort, sortName, createDate, status = "0";
        boolean rePass;
        final List<Map<String, Object>> messages = new ArrayList<>();
    }

    private static final String[] SORT_NAMES = {"其他", "儲值", "活動獎勵", "帳號相關", "遊戲問題", "BUG", "檢舉"};
    private static final String[] FLAGS = {"Float_Acc", "Float_Order", "Float_Service", "Float_Fans",
            "Float_News", "Float_Award", "Float_Award_Hami"};
    private static final SecureRandom RANDOM = new SecureRandom();

    private static SSLServerSocket server;
    private static final List<Account> accounts = new ArrayList<>();
    private static final List<Order> orders = new ArrayList<>();
    private static final List<Question> questions = new ArrayList<>();
    private static final List<Map<String, String>> loginLog = new ArrayList<>();
    private static final Map<String, Wire.Part> pictures = new HashMap<>();
    private static final Set<String> games = new HashSet<>();
    private static final Map<String, String> gameKeys = new HashMap<>();
    private static final Map<String, String> fansUrls = new HashMap<>();
    private static final Map<String, String> versionCodes = new HashMap<>();
    private static final Map<String, Map<String, String>> serverLists = new HashMap<>();
    private static final Map<String, String> serials = new HashMap<>();
    private static final Map<String, String> floatFlags = new LinkedHashMap<>();
    private static int lastUid;
    private static boolean down;

    static {
        reset();
    }

    private GameServer() {
    }

    /** Starts the server once (later calls do nothing); key store from -Dstandin.keystore, password "standin". */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        SSLServerSocket socket = (SSLServerSocket) tls.getServerSocketFactory()
                .createServerSocket(443, 50, InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1")));
        server = socket;
        daemon(() -> {
            while (true) {
                try {
                    Socket connection = socket.accept();
                    daemon(() -> serve(connection));
                } catch (IOException e) {
                    // a failed accept leaves the server as it was
                }
            }
        });
    }

    /** Daemon threads only, so the server never keeps the JVM up. */
    private static void daemon(Runnable run) {
        Thread t = new Thread(run, "game-server stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** Answers the requests of one connection, kept open until the client closes it or asks to. */
    private static void serve(Socket connection) {
        try (connection) {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            OutputStream out = connection.getOutputStream();
            String line;
            while ((line = readLine(in)) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                // The request line is split at its first and last space, so a target that contains
                // spaces stays whole. For example, "GET /a?x={"k": 1} HTTP/1.1" gives the target
                // /a?x={"k": 1}. An HTTP/1.1 server would reject such a line as malformed.
                int first = line.indexOf(' ');
                int last = line.lastIndexOf(' ');
                if (first < 0 || last <= first) {
                    out.write(Wire.reply(400, "text/plain", "bad request line".getBytes(StandardCharsets.UTF_8)));
                    return;
                }
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                    int colon = h.indexOf(':');
                    if (colon > 0) {
                        headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
                    }
                }
                // Ion sends every body (form and multipart) with a Content-Length, never chunked.
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
                out.write(handle(line.substring(first + 1, last), headers.get("Content-Type"), body));
                out.flush();
                // An HTTP/1.0 request always ends the connection after one answer, even if it sent
                // Connection: keep-alive, which HTTP servers may honour. An HTTP/1.1 connection
                // stays open until Connection: close arrives.
                if ("close".equalsIgnoreCase(headers.get("Connection")) || line.endsWith("HTTP/1.0")) {
                    return;
                }
            }
        } catch (Exception e) {
            // the client went away or sent something unreadable: drop the connection
        }
    }

    /** One line without its CR LF (as UTF-8), or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return null;
            }
            line.write(c);
        }
        String s = line.toString(StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /** Forgets every account, order, question, log and setting. */
    public static synchronized void reset() {
        accounts.clear();
        orders.clear();
        questions.clear();
        loginLog.clear();
        pictures.clear();
        games.clear();
        gameKeys.clear();
        fansUrls.clear();
        versionCodes.clear();
        serverLists.clear();
        serials.clear();
        for (String flag : FLAGS) {
            floatFlags.put(flag, "1");
        }
        lastUid = 0;
        down = false;
    }

    /** While down, every request is answered with a 503 error page instead of JSON. */
    public static synchronized void setDown(boolean isDown) {
        down = isDown;
    }

    /** The latest version code the server answers for the game; null makes it refuse (auth 0). */
    public static synchronized void setVersionCode(String gameId, String versionCode) {
        versionCodes.put(gameId, versionCode);
    }

    /** The game's servers, ServerID to ServerName in the order given. */
    public static synchronized void setServers(String gameId, Map<String, String> servers) {
        serverLists.put(gameId, new LinkedHashMap<>(servers));
    }

    public static synchronized void setFansUrl(String gameId, String url) {
        fansUrls.put(gameId, url);
    }

    /** The Float_* flag (for example "Float_Order") every later login answers. */
    public static synchronized void setFloatFlag(String name, String value) {
        floatFlags.put(name, value);
    }

    /** Adds the customer service's reply (Flag "1") to question nid. */
    public static synchronized void addReply(String nid, String content) {
        question(nid).messages.add(message("1", content, new ArrayList<>()));
    }

    public static synchronized void closeQuestion(String nid) {
        question(nid).status = "1";
    }

    /** Lets the player ask again in question nid (re_pass) although it is closed or asked three times. */
    public static synchronized void allowReask(String nid) {
        question(nid).rePass = true;
    }

    /** The game_loginlog records, each the fields as posted (Guid, GameID, ServerID, timecall, sign). */
    public static synchronized List<Map<String, String>> loginLog() {
        return new ArrayList<>(loginLog);
    }

    public static synchronized List<Order> orders() {
        return new ArrayList<>(orders);
    }

    public static synchronized Account account(String uid) {
        for (Account a : accounts) {
            if (a.uid.equals(uid)) {
                return a;
            }
        }
        return null;
    }

    /** The answer to one request; target is the request target as sent (path and raw query string). */
    private static byte[] handle(String target, String type, byte[] body) {
        try {
            int question = target.indexOf('?');
            String path = question < 0 ? target : target.substring(0, question);
            if (path.startsWith("/service_img/")) {
                Wire.Part picture;
                synchronized (GameServer.class) {
                    picture = pictures.get(path.substring(13));
                }
                return picture == null ? Wire.reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8))
                        : Wire.reply(200, picture.type, picture.data);
            }
            Wire request = new Wire(question < 0 ? null : target.substring(question + 1), type, body);
            Object answer;
            synchronized (GameServer.class) {
                if (down) {
                    return Wire.reply(503, "text/html", "<h1>503 Service Unavailable</h1>".getBytes(StandardCharsets.UTF_8));
                }
                answer = answer(path.endsWith("/") ? path.substring(0, path.length() - 1) : path, request);
            }
            if (answer == null) {
                return Wire.reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof String) {
                return Wire.reply(200, "text/html; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
            }
            return Wire.reply(200, "application/json; charset=utf-8", Wire.json(answer).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            return Wire.reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The JSON answer (a Map), an HTML page (a String), or null for an unknown path. */
    private static Object answer(String path, Wire r) {
        String rest;
        if (path.equals("/auth_login/auth_game")) {
            return login(r);
        } else if ((rest = after(path, "/auth_sdk/change_Pwd/")) != null) {
            return changePassword(r);
        } else if ((rest = after(path, "/auth_sdk/FansUrl/")) != null) {
            if (!games.contains(rest)) {
                return fail("查無粉絲團資訊");
            }
            return ok(fansUrls.getOrDefault(rest, "https://fans.example/" + rest));
        } else if ((rest = after(path, "/fac_service/ServerList/")) != null) {
            String[] gameAndGuid = rest.split("/", 2);
            return serverList(gameAndGuid[0], gameAndGuid.length > 1 ? gameAndGuid[1] : "");
        } else if ((rest = after(path, "/api_service/Get_GameNo/Android/")) != null) {
            String code = versionCodes.getOrDefault(rest, "1");
            return code == null ? fail("查無遊戲版本") : ok(code);
        } else if (path.equals("/auth_sdk/game_loginlog")) {
            loginLog.add(new LinkedHashMap<>(r.fields));
            return ok("OK");
        } else if (path.equals("/mobile_main/api_askpay")) {
            return askPay(r);
        } else if (path.equals("/pay/google/key")) {
            String gameId = r.get("GameID");
            return games.contains(gameId) ? ok(gameKey(gameId)) : fail("查無遊戲金鑰");
        } else if (path.equals("/pay/google/verify")) {
            return verify(r);
        } else if ((rest = after(path, "/auth_sdk/service_new/")) != null) {
            return rest.equals("-1") ? newQuestion(r) : addMessage(rest, r);
        } else if (path.equals("/auth_sdk/service_query")) {
            return serviceQuery(r);
        } else if (path.equals("/auth_sdk/service_list")) {
            return serviceList(r);
        } else if (path.equals("/mobile_main/order_list")) {
            return orderList(r);
        } else if (path.equals("/auth_sdk/reward_serial")) {
            return rewardSerial(r);
        } else if ((rest = after(path, "/news/")) != null) {
            return page("最新消息", Wire.object("GameID", rest));
        } else if (path.equals("/mobile_main/web_pay")) {
            return page("儲值", r.fields);
        }
        return null;
    }

    private static Map<String, Object> login(Wire r) {
        String type = r.get("LoginType");
        String id = r.get("AccID");
        String password = Wire.decode(r.get("Pwd"));
        String gameId = r.get("GameID");
        Account a;
        if (type.equals("0")) {
            a = newAccount(0, null);
            a.recoveryId = randomText("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 8);
            a.accId = "G" + a.uid;
            a.password = a.recoveryId;
        } else if (type.equals("3")) {
            a = find(id);
            if (a == null || a.token == null || !a.token.equals(password)) {
                return fail("登入憑證已失效，請重新登入");
            }
        } else if (type.equals("6")) {
            a = find(id);
            if (a == null || a.password == null || !a.password.equals(password)) {
                return fail("帳號或密碼錯誤");
            }
        } else if (type.equals("4") || type.equals("7") || type.equals("10")) {
            int kind = Integer.parseInt(type);
            a = linked(kind, id);
            if (a == null) {
                a = newAccount(kind, id);
                a.password = kind == 7 ? password : null;
            } else if (kind == 7 && !password.equals(a.password)) {
                return fail("帳號或密碼錯誤");
            }
            if (!r.get("Email").isEmpty()) {
                a.email = r.get("Email");
            }
        } else {
            return fail("登入方式錯誤");
        }
        games.add(gameId);
        a.token = randomText("0123456789abcdef", 32);
        a.lastLogin = now();
        String partner = a.kind == 4 ? "FaceBook" : a.kind == 7 ? "MobilePhone" : a.kind == 10 ? "Google" : "Dordetor";
        Map<String, Object> desc = Wire.object("PartnerID", partner,
                "SocialLoginStatus", Wire.json(Wire.object("4", a.kind == 4 ? "1" : "0")),
                "Uid", a.uid, "Guid", a.guid, "AccID", a.accId, "SGAccID", "",
                "RecoveryID", a.recoveryId == null ? "" : a.recoveryId, "Token", a.token, "ProjectID", gameId,
                "CreateDate", a.createDate, "LastLogin", a.lastLogin, "AccWSGFlag", "0", "PartnerName", partner);
        desc.putAll(floatFlags);
        return ok(desc);
    }

    private static Map<String, Object> changePassword(Wire r) {
        Account a = byToken(r);
        String password = r.get("New_pwd");
        if (a == null) {
            return fail("登入憑證已失效，請重新登入");
        } else if (!password.equals(r.get("Re_pwd"))) {
            return fail("兩次輸入的新密碼不一致");
        } else if (password.length() < 6 || password.length() > 12) {
            return fail("密碼長度須為6-12個字元");
        }
        a.password = password;
        return ok("密碼修改成功");
    }

    private static Map<String, Object> serverList(String gameId, String guid) {
        Map<String, String> servers = serverLists.get(gameId);
        if (servers == null) {
            servers = new LinkedHashMap<>();
            for (String n : new String[] {"1", "2", "3"}) {
                servers.put(n, "伺服器" + n);
            }
        }
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, String> s : servers.entrySet()) {
            boolean played = false;
            for (Map<String, String> log : loginLog) {
                played |= guid.equals(log.get("Guid")) && gameId.equals(log.get("GameID"))
                        && s.getKey().equals(log.get("ServerID"));
            }
            list.add(Wire.object("ServerID", s.getKey(), "ServerName", s.getValue(), "Played", played ? "1" : "0"));
        }
        return ok(list);
    }

    private static Map<String, Object> askPay(Wire r) {
        if (account(r.get("Uid")) == null) {
            return fail("查無此帳號");
        }
        Order o = new Order();
        o.orderId = String.format("OD%s%04d", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")),
                orders.size() + 1);
        o.uid = r.get("Uid");
        o.gameId = r.get("GameID");
        o.serverId = r.get("ServerID");
        o.facPayId = r.get("CardPayID");
        o.chaName = r.get("chaname");
        o.createDate = now();
        orders.add(o);
        return ok(Wire.object("OrderID", o.orderId, "FacPayID", o.facPayId, "Uid", o.uid,
                "GoogleKey", gameKey(o.gameId)));
    }

    private static Map<String, Object> verify(Wire r) {
        Map<String, String> desc = Wire.parseObject(r.get("Desc"));
        String token = desc.getOrDefault("FacToken", "");
        String payId = desc.getOrDefault("FacPayID", "");
        String orderId = r.get("OrderID");
        boolean oldestUnpaid = orderId.isEmpty() || orderId.equals("null");
        Order order = null;
        for (Order o : orders) {
            if (o.paid && token.equals(o.facToken)) {
                return fail("訂單不存在或已完成");
            }
            if (order == null && o.uid.equals(r.get("Uid")) && o.facPayId.equals(payId)
                    && (oldestUnpaid ? !o.paid : o.orderId.equals(orderId))) {
                order = o;
            }
        }
        if (order == null || order.paid || token.isEmpty()) {
            return fail("訂單不存在或已完成");
        }
        order.paid = true;
        order.facToken = token;
        return ok("儲值成功");
    }

    private static Map<String, Object> newQuestion(Wire r) {
        Account a = byToken(r);
        if (a == null) {
            return fail("登入憑證已失效，請重新登入");
        }
        Question q = new Question();
        q.nid = String.valueOf(questions.size() + 1);
        q.uid = a.uid;
        q.gameId = r.get("GameID");
        q.subject = r.get("Subject");
        q.sort = r.get("Sort");
        int sort = q.sort.matches("\\d") ? Integer.parseInt(q.sort) : 0;
        q.sortName = SORT_NAMES[sort < SORT_NAMES.length ? sort : 0];
        q.createDate = now();
        q.messages.add(message("0", r.get("Content"), storePictures(r)));
        questions.add(q);
        return ok("您的問題已送出");
    }

    private static Map<String, Object> addMessage(String nid, Wire r) {
        Account a = byToken(r);
        Question q = questions.stream().filter(x -> x.nid.equals(nid)).findFirst().orElse(null);
        if (a == null || q == null || !q.uid.equals(a.uid)) {
            return fail("查無此問題或登入憑證已失效");
        }
        q.messages.add(message("0", r.get("Content"), storePictures(r)));
        return ok("您的回覆已送出");
    }

    private static Map<String, Object> serviceQuery(Wire r) {
        Account a = byToken(r);
        Question q = questions.stream().filter(x -> x.nid.equals(r.get("nid"))).findFirst().orElse(null);
        if (a == null || q == null || !q.uid.equals(a.uid)) {
            return fail("查無此問題或登入憑證已失效");
        }
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> m : q.messages) {
            List<?> urls = (List<?>) m.get("ImgUrl");
            list.add(Wire.object("Subject", q.subject, "Flag", m.get("Flag"), "Content", m.get("Content"),
                    "CreateDate", m.get("CreateDate"), "Sort", q.sort, "SortName", q.sortName,
                    "ImgUrl", urls.isEmpty() ? "" : Wire.json(urls)));
        }
        Map<String, Object> answer = ok(list);
        answer.put("re_pass", q.rePass);
        return answer;
    }

    private static Map<String, Object> serviceList(Wire r) {
        Account a = byToken(r);
        if (a == null) {
            return fail("登入憑證已失效，請重新登入");
        }
        List<Object> list = new ArrayList<>();
        for (Question q : questions) {
            if (q.uid.equals(a.uid) && q.gameId.equals(r.get("GameID"))) {
                list.add(Wire.object("nid", q.nid, "Subject", q.subject, "SortName", q.sortName,
                        "CreateDate", q.createDate, "Status", q.status));
            }
        }
        Collections.reverse(list);
        return ok(list);
    }

    private static Map<String, Object> orderList(Wire r) {
        if (account(r.get("Uid")) == null) {
            return fail("查無此帳號");
        }
        List<Object> list = new ArrayList<>();
        for (Order o : orders) {
            if (o.uid.equals(r.get("Uid")) && o.gameId.equals(r.get("GameID"))) {
                list.add(Wire.object("OrderID", o.orderId, "FacPayID", o.facPayId, "ServerID", o.serverId,
                        "CreateDate", o.createDate, "Status", o.paid ? "1" : "0"));
            }
        }
        Collections.reverse(list);
        return ok(list);
    }

    private static Map<String, Object> rewardSerial(Wire r) {
        if (account(r.get("Uid")) == null) {
            return fail("查無此帳號");
        }
        String serial = serials.computeIfAbsent(r.get("Uid") + "/" + r.get("GameID") + "/" + r.get("ServerID"),
                k -> randomText("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 12));
        Map<String, Object> answer = ok("序號領取成功");
        answer.put("SerNum", serial);
        return answer;
    }

    private static String page(String title, Map<String, ?> fields) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(title).append("</title></head><body><h1>").append(title).append("</h1>");
        for (Map.Entry<String, ?> field : fields.entrySet()) {
            html.append("<p>").append(Wire.html(field.getKey())).append(": ")
                    .append(Wire.html(String.valueOf(field.getValue()))).append("</p>");
        }
        return html.append("</body></html>").toString();
    }

    private static List<String> storePictures(Wire r) {
        List<String> urls = new ArrayList<>();
        for (Wire.Part file : r.files) {
            boolean png = file.type.equals("image/png") || file.fileName.toLowerCase().endsWith(".png");
            String name = (pictures.size() + 1) + (png ? ".png" : ".jpg");
            pictures.put(name, new Wire.Part(png ? "image/png" : "image/jpeg", file.fileName, file.data));
            urls.add("https://api.example/service_img/" + name);
        }
        return urls;
    }

    private static Map<String, Object> message(String flag, String content, List<String> pictureUrls) {
        return Wire.object("Flag", flag, "Content", content, "CreateDate", now(), "ImgUrl", pictureUrls);
    }

    private static Question question(String nid) {
        return questions.stream().filter(q -> q.nid.equals(nid)).findFirst().orElseThrow();
    }

    private static Account newAccount(int kind, String accId) {
        Account a = new Account();
        a.kind = kind;
        a.uid = String.valueOf(1000000 + (++lastUid));
        a.guid = randomText("0123456789abcdef", 32);
        a.accId = accId;
        a.createDate = now();
        accounts.add(a);
        return a;
    }

    /** The account whose AccID or Uid is id (as sent, or URL-decoded once). */
    private static Account find(String id) {
        String decoded = Wire.decode(id);
        for (Account a : accounts) {
            if (a.accId.equals(id) || a.accId.equals(decoded) || a.uid.equals(decoded)) {
                return a;
            }
        }
        return null;
    }

    /** The Facebook (4), phone (7) or Google (10) account of that id. */
    private static Account linked(int kind, String id) {
        for (Account a : accounts) {
            if (a.kind == kind && (a.accId.equals(id) || a.accId.equals(Wire.decode(id)))) {
                return a;
            }
        }
        return null;
    }

    /** The account named by Uid (or else AccID) whose current Token was sent. */
    private static Account byToken(Wire r) {
        Account a = r.get("Uid").isEmpty() ? find(r.get("AccID")) : account(r.get("Uid"));
        return a != null && a.token != null && a.token.equals(r.get("Token")) ? a : null;
    }

    private static String gameKey(String gameId) {
        return gameKeys.computeIfAbsent(gameId, g -> randomText("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", 40));
    }

    private static String after(String path, String prefix) {
        return path.startsWith(prefix) ? path.substring(prefix.length()) : null;
    }

    private static Map<String, Object> ok(Object desc) {
        return Wire.object("auth", "1", "desc", desc);
    }

    private static Map<String, Object> fail(String reason) {
        return Wire.object("auth", "0", "desc", reason);
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static String randomText(String alphabet, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            s.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return s.toString();
    }
}
