/*
 * Stand-in for the app's server (stubs/), written from what the app's code sends and reads. It
 * keeps users, rooms, messages and files in memory and serves them over HTTPS on port 443 with a
 * self-signed certificate made at its start. The SMS gateway is a sign-in service, so codes are
 * printed here instead of texted. The app's JVM reaches it through the hosts file stubs/hosts
 * (-Djdk.net.hosts.file) and the trust store written beside the keystore
 * (-Djavax.net.ssl.trustStore=<dir>/trust.p12, password "changeit").
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=stubs.StubServer
 *        -Dexec.classpathScope=test -Dexec.args="target/stub stubs/seed.txt"
 * Console: "say <room> <name> <text>" posts as another member, "qr <png>" makes a pending web
 * sign-in and writes its QR image, "release <code> <name>" offers a new app version.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * handle routes each request under the object's lock, while an event stream holds its connection
 * open outside the lock and is registered in streams. Sending, deleting and marking read all fan
 * out to those streams through broadcast.
 */
public final class StubServer {
  static final class User {
    String id, phone = "", nickname = "", staffName = "", password = "";
    final Map<String, Long> lastRead = new HashMap<>();
    final Map<String, String> readAt = new HashMap<>();
    boolean isStaff() { return !staffName.isEmpty(); }
    String name() { return isStaff() ? staffName : nickname; }
  }

  static final class Room {
    String token, name;
    final List<User> members = new ArrayList<>();
    final List<JsonObject> messages = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
  }

  static final class Qr { String id, status = "pending"; User actor; long expiresAt; }

  private static final SecureRandom RANDOM = new SecureRandom();
  private final Map<String, User> sessions = new HashMap<>();
  private final List<User> users = new ArrayList<>();
  private final Map<String, Room> rooms = new LinkedHashMap<>();
  private final Map<String, String[]> smsCodes = new HashMap<>(); // phone -> code, sent-at, expires
  private final Map<String, Qr> qrs = new HashMap<>();
  private final Map<OutputStream, User> streams = new HashMap<>();
  private long nextMessageId = 1;
  private final JsonObject latestVersion = new JsonObject();

  public static void main(String[] args) throws Exception {
    StubServer stub = start(new File(args.length > 0 ? args[0] : "target/stub"),
        args.length > 1 ? new File(args[1]) : new File("stubs/seed.txt"));
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      String[] p = line.trim().split("\\s+", 4);
      if (p[0].equals("say") && p.length == 4) {
        System.out.println(stub.say(p[1], p[2], p[3]) ? "sent" : "no such room");
      } else if (p[0].equals("qr") && p.length == 2) {
        System.out.println("QR payload: " + stub.createQrLogin(new File(p[1])) + " -> " + p[1]);
      } else if (p[0].equals("release") && p.length == 3) {
        stub.release(Integer.parseInt(p[1]), p[2]);
      }
    }
    Thread.currentThread().join();
  }

  /** Binds port 443 first, then makes the certificate, so a second start in one JVM fails early. */
  public static StubServer start(File dir, File seed) throws Exception {
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
    dir.mkdirs();
    File keyStore = new File(dir, "stub.p12");
    File cert = new File(dir, "stub.cer");
    File trust = new File(dir, "trust.p12");
    keyStore.delete();
    cert.delete();
    trust.delete();
    String keytool = System.getProperty("java.home") + "/bin/keytool";
    run(keytool, "-genkeypair", "-keystore", keyStore.getPath(), "-storepass", "changeit",
        "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
        "-dname", "CN=app-server.example",
        "-ext", "SAN=dns:app-server.example,dns:app.example,dns:chat.app.example,dns:chat.fenritec.cn");
    run(keytool, "-exportcert", "-keystore", keyStore.getPath(), "-storepass", "changeit",
        "-alias", "stub", "-file", cert.getPath());
    run(keytool, "-importcert", "-noprompt", "-keystore", trust.getPath(), "-storepass", "changeit",
        "-storetype", "PKCS12", "-alias", "stub", "-file", cert.getPath());
    HttpsURLConnection.setDefaultSSLSocketFactory(
        new CuttableSockets(HttpsURLConnection.getDefaultSSLSocketFactory()));
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(keyStore)) {
      ks.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "changeit".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    StubServer stub = new StubServer();
    stub.seed(Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8));
    server.createContext("/", stub::handle);
    server.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "stub-server");
      t.setDaemon(true);
      return t;
    }));
    server.start();
    System.out.println("Stub server on https://127.0.0.1:443, trust store " + trust.getPath());
    return stub;
  }

  private static void run(String... command) throws Exception {
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (p.waitFor() != 0) throw new IllegalStateException(out);
  }

  /** Lines: "room <token> <name>", "staff <name> <password> [<phone>]", "user <phone> <nickname>", "version <code> <name>". */
  private synchronized void seed(List<String> lines) {
    for (String line : lines) {
      String[] p = line.trim().split("\\s+", 3);
      if (p.length < 3 || p[0].startsWith("#")) continue;
      if (p[0].equals("version")) {
        release(Integer.parseInt(p[1]), p[2]);
      } else if (p[0].equals("room")) {
        Room room = new Room();
        room.token = p[1];
        room.name = p[2];
        rooms.put(room.token, room);
        room.members.addAll(users);
      } else {
        User u = newUser(p[0].equals("user") ? p[1] : "");
        if (p[0].equals("staff")) {
          String[] rest = p[2].split("\\s+");
          u.staffName = p[1];
          u.password = rest[0];
          u.phone = rest.length > 1 ? rest[1] : "";
        } else {
          u.nickname = p[2];
        }
      }
    }
  }

  private User newUser(String phone) {
    User u = new User();
    u.id = "u" + (users.size() + 1);
    u.phone = phone;
    users.add(u);
    for (Room room : rooms.values()) room.members.add(u);
    return u;
  }

  /** Another member posts a text, as the web client of that person would. */
  public synchronized boolean say(String roomToken, String name, String text) {
    Room room = rooms.get(roomToken);
    if (room == null) return false;
    User sender = null;
    for (User u : room.members) if (u.name().equals(name)) sender = u;
    if (sender == null) {
      sender = newUser("");
      sender.nickname = name;
    }
    JsonObject m = newMessage(room, sender, "text", false);
    m.addProperty("content", text);
    publish(room, m);
    return true;
  }

  /** A web page's pending QR sign-in: returns its payload and writes it as a QR PNG. */
  public synchronized String createQrLogin(File png) throws Exception {
    Qr qr = new Qr();
    qr.id = randomToken(16);
    qr.expiresAt = System.currentTimeMillis() + 300_000;
    qrs.put(qr.id, qr);
    String payload = "jianqiao://qr-login?id=" + qr.id;
    MatrixToImageWriter.writeToPath(
        new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 300, 300), "PNG", png.toPath());
    return payload;
  }

  /** Publishes a new app version for the update check. */
  public synchronized void release(int versionCode, String versionName) {
    latestVersion.addProperty("version_code", versionCode);
    latestVersion.addProperty("version_name", versionName);
  }

  /** What the stub printed last for this phone, for tests that sign in. */
  public synchronized String lastSmsCode(String phone) {
    String[] sent = smsCodes.get(phone);
    return sent != null ? sent[0] : "";
  }

  private void handle(HttpExchange ex) {
    try {
      String path = ex.getRequestURI().getRawPath();
      if (path.endsWith("/events")) {
        events(ex);
        return;
      }
      byte[] body = ex.getRequestBody().readAllBytes();
      Object[] reply;
      synchronized (this) {
        reply = route(ex, path, body);
      }
      if (reply[1] instanceof byte[]) {
        ex.getResponseHeaders().set("Content-Type", (String) reply[2]);
        send(ex, (Integer) reply[0], (byte[]) reply[1]);
      } else {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, (Integer) reply[0], reply[1].toString().getBytes(StandardCharsets.UTF_8));
      }
    } catch (Exception e) {
      try {
        send(ex, 500, error("SERVER_ERROR", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8));
      } catch (Exception ignored) {
      }
    }
  }

  private static void send(HttpExchange ex, int code, byte[] bytes) throws Exception {
    ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  private Object[] route(HttpExchange ex, String path, byte[] raw) throws Exception {
    String method = ex.getRequestMethod();
    String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
    JsonObject in = type.startsWith("application/json") && raw.length > 0
        ? JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject()
        : new JsonObject();
    User me = currentUser(ex);
    switch (method + " " + path) {
      case "POST /api/users/sms/send": return smsSend(str(in, "phone"));
      case "POST /api/users/sms/login": return smsLogin(ex, in);
      case "POST /api/admin/login": return adminLogin(ex, in);
      case "POST /api/users/logout":
      case "POST /api/admin/logout":
        sessions.values().removeIf(u -> u == me);
        return ok(new JsonObject());
      case "POST /api/auth/qr/scan": return qrScan(me, in);
      case "POST /api/auth/qr/confirm": return qrConfirm(me, in);
      case "GET /api/app/version": return ok(latestVersion.deepCopy());
      default:
    }
    boolean adminPath = path.startsWith("/api/admin/");
    if (me == null || (adminPath != me.isStaff() && !path.startsWith("/api/rooms/"))) {
      JsonObject out = error("UNAUTHORIZED", "登录状态已过期，请重新登录");
      out.addProperty("authenticated", false);
      return new Object[] {401, out};
    }
    switch (method + " " + path) {
      case "GET /api/users/me": {
        JsonObject out = userJson(me);
        out.addProperty("authenticated", true);
        out.add("rooms", roomsJson(me));
        return new Object[] {200, out};
      }
      case "GET /api/admin/me": {
        JsonObject out = new JsonObject();
        out.addProperty("authenticated", true);
        out.addProperty("staff_name", me.staffName);
        return new Object[] {200, out};
      }
      case "GET /api/admin/rooms": {
        JsonObject out = new JsonObject();
        out.add("rooms", roomsJson(me));
        return new Object[] {200, out};
      }
      case "POST /api/users/nickname": {
        String nickname = str(in, "nickname").trim();
        if (nickname.isEmpty() || nickname.length() > 20) {
          return new Object[] {400, error("INVALID_NICKNAME", "昵称需为 1-20 个字符")};
        }
        me.nickname = nickname;
        return ok(userJson(me));
      }
      case "POST /api/users/rooms/read":
      case "POST /api/admin/rooms/read": return markRead(me, in);
      default:
    }
    Matcher m = Pattern.compile("/api/rooms/([^/]+)(/[a-z]+)?(?:/(\\d+|[A-Za-z0-9]+))?(?:/.*)?").matcher(path);
    Room room = m.matches() ? rooms.get(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8)) : null;
    if (room == null || !(me.isStaff() || room.members.contains(me))) {
      return new Object[] {404, error("ROOM_NOT_FOUND", "房间不存在")};
    }
    String sub = m.group(2) == null ? "" : m.group(2);
    switch (method + " " + sub) {
      case "GET ": {
        JsonObject out = new JsonObject();
        out.add("room", roomJson(room, me));
        return new Object[] {200, out};
      }
      case "GET /members": return new Object[] {200, membersJson(room, me)};
      case "GET /messages": return new Object[] {200, messagesPage(room, me, query(ex))};
      case "POST /messages": return postMessage(room, me, in, type, raw);
      case "DELETE /messages": return deleteMessage(room, me, Long.parseLong(m.group(3)));
      case "GET /attachments": {
        byte[] bytes = room.files.get(m.group(3));
        if (bytes == null) return new Object[] {404, error("NOT_FOUND", "附件不存在")};
        for (JsonObject msg : room.messages) {
          if (m.group(3).equals(str(msg, "attachment_id"))) {
            return new Object[] {200, bytes, str(msg, "attachment_mime")};
          }
        }
        return new Object[] {404, error("NOT_FOUND", "附件不存在")};
      }
      default: return new Object[] {404, error("NOT_FOUND", "接口不存在")};
    }
  }

  private Object[] smsSend(String phone) {
    if (!phone.trim().matches("1\\d{10}")) {
      return new Object[] {400, error("INVALID_PHONE", "手机号格式不正确")};
    }
    phone = phone.trim();
    String[] last = smsCodes.get(phone);
    long now = System.currentTimeMillis();
    if (last != null && now - Long.parseLong(last[1]) < 60_000) {
      JsonObject out = error("SMS_COOLDOWN", "发送过于频繁，请稍后再试");
      out.addProperty("retry_after", 60 - (now - Long.parseLong(last[1])) / 1000);
      return new Object[] {429, out};
    }
    String code = String.format("%06d", RANDOM.nextInt(1_000_000));
    smsCodes.put(phone, new String[] {code, String.valueOf(now), String.valueOf(now + 300_000)});
    System.out.println("[sms] " + phone + " code " + code);
    JsonObject out = new JsonObject();
    out.addProperty("cooldown_seconds", 60);
    out.addProperty("expires_in", 300);
    out.addProperty("phone_masked", mask(phone));
    return ok(out);
  }

  private Object[] smsLogin(HttpExchange ex, JsonObject in) {
    String phone = str(in, "phone").trim();
    String[] sent = smsCodes.get(phone);
    if (sent == null || !sent[0].equals(str(in, "code").trim())
        || System.currentTimeMillis() > Long.parseLong(sent[2])) {
      return new Object[] {400, error("SMS_CODE_INVALID", "验证码错误或已过期")};
    }
    smsCodes.remove(phone);
    User user = null;
    for (User u : users) if (u.phone.equals(phone)) user = u;
    boolean created = user == null;
    if (created) user = newUser(phone);
    if (user.isStaff()) {
      JsonObject out = new JsonObject();
      out.addProperty("role", "admin");
      out.addProperty("staff_name", user.staffName);
      out.addProperty("phone_masked", mask(phone));
      out.addProperty("session_token", newSession(ex, user, true));
      return ok(out);
    }
    if (!str(in, "nickname").trim().isEmpty() && user.nickname.isEmpty()) {
      user.nickname = str(in, "nickname").trim();
    }
    JsonObject out = userJson(user);
    out.addProperty("created", created);
    out.addProperty("role", "user");
    out.addProperty("session_token", newSession(ex, user, false));
    out.add("rooms", roomsJson(user));
    return ok(out);
  }

  private Object[] adminLogin(HttpExchange ex, JsonObject in) {
    for (User u : users) {
      if (u.isStaff() && u.staffName.equals(str(in, "staff_name")) && u.password.equals(str(in, "password"))) {
        JsonObject out = new JsonObject();
        out.addProperty("staff_name", u.staffName);
        out.addProperty("session_token", newSession(ex, u, true));
        return ok(out);
      }
    }
    return new Object[] {401, error("BAD_CREDENTIALS", "账号或密码错误")};
  }

  private Object[] markRead(User me, JsonObject in) {
    Room room = rooms.get(str(in, "room_token"));
    if (room == null) return new Object[] {404, error("ROOM_NOT_FOUND", "房间不存在")};
    long last = room.messages.isEmpty() ? 0 : room.messages.get(room.messages.size() - 1).get("id").getAsLong();
    long read = Math.max(me.lastRead.getOrDefault(room.token, 0L),
        Math.min(last, in.has("last_read_msg_id") ? in.get("last_read_msg_id").getAsLong() : 0));
    me.lastRead.put(room.token, read);
    me.readAt.put(room.token, Instant.now().toString());
    JsonObject out = new JsonObject();
    out.addProperty("room_token", room.token);
    out.addProperty("last_read_msg_id", read);
    out.addProperty("unread_count", unread(room, me));
    broadcast(room, u -> u == me ? "read" : null, out);
    announceRead(room, me);
    return ok(out);
  }

  /** Tells the other members how far this one has read. */
  private void announceRead(Room room, User me) {
    JsonObject receipt = new JsonObject();
    receipt.addProperty("room_token", room.token);
    receipt.addProperty("member_id", me.id);
    receipt.addProperty("role", me.isStaff() ? "staff" : "customer");
    receipt.addProperty("name", me.name());
    receipt.addProperty("last_read_msg_id", me.lastRead.get(room.token));
    receipt.addProperty("read_at", me.readAt.get(room.token));
    broadcast(room, u -> u != me ? "read_receipt" : null, receipt);
  }

  private Object[] qrScan(User me, JsonObject in) {
    if (me == null) return new Object[] {401, error("UNAUTHORIZED", "请先登录")};
    Qr qr = qrs.get(str(in, "qr_id"));
    if (qr == null || System.currentTimeMillis() > qr.expiresAt) {
      return new Object[] {410, error("QR_EXPIRED", "二维码已过期")};
    }
    if (!qr.status.equals("pending")) {
      return new Object[] {409, error("QR_ALREADY_SCANNED", "二维码已被扫描")};
    }
    qr.status = "scanned";
    qr.actor = me;
    JsonObject out = new JsonObject();
    out.addProperty("qr_id", qr.id);
    out.addProperty("client_type", "web");
    out.addProperty("device_name", "网页浏览器");
    out.addProperty("role", me.isStaff() ? "admin" : "user");
    out.addProperty("display_name", me.name());
    out.addProperty("expires_in", (qr.expiresAt - System.currentTimeMillis()) / 1000);
    return ok(out);
  }

  private Object[] qrConfirm(User me, JsonObject in) {
    if (me == null) return new Object[] {401, error("UNAUTHORIZED", "请先登录")};
    Qr qr = qrs.get(str(in, "qr_id"));
    if (qr == null || System.currentTimeMillis() > qr.expiresAt) {
      return new Object[] {410, error("QR_EXPIRED", "二维码已过期")};
    }
    if (!qr.status.equals("scanned")) return new Object[] {409, error("QR_NOT_SCANNED", "请先扫码")};
    if (qr.actor != me) return new Object[] {403, error("QR_ACTOR_MISMATCH", "扫码账号不一致")};
    boolean approve = in.has("approve") && in.get("approve").getAsBoolean();
    qr.status = approve ? "approved" : "denied";
    System.out.println("[qr] web sign-in " + qr.id + " " + qr.status + " as " + me.name());
    JsonObject out = new JsonObject();
    out.addProperty("status", qr.status);
    out.addProperty("role", me.isStaff() ? "admin" : "user");
    return ok(out);
  }

  private Object[] postMessage(Room room, User me, JsonObject in, String type, byte[] raw) {
    JsonObject m;
    if (type.startsWith("multipart/form-data")) {
      Map<String, String[]> parts = multipart(raw, type.substring(type.indexOf("boundary=") + 9));
      String[] file = parts.get("file");
      if (file == null) return new Object[] {400, error("NO_FILE", "缺少文件")};
      boolean staff = me.isStaff() && parts.containsKey("as_staff");
      m = newMessage(room, me, file[2].startsWith("image/") ? "image" : "file",
          staff && parts.containsKey("visibility"));
      String id = randomToken(12);
      byte[] bytes = file[0].getBytes(StandardCharsets.ISO_8859_1);
      room.files.put(id, bytes);
      m.addProperty("content", "");
      m.addProperty("attachment_id", id);
      m.addProperty("attachment_name", file[1]);
      m.addProperty("attachment_mime", file[2]);
      m.addProperty("attachment_size", bytes.length);
      m.addProperty("attachment_url", "/api/rooms/" + room.token + "/attachments/" + id + "/"
          + java.net.URLEncoder.encode(file[1], StandardCharsets.UTF_8).replace("+", "%20"));
    } else {
      if (str(in, "content").trim().isEmpty()) return new Object[] {400, error("EMPTY", "消息不能为空")};
      m = newMessage(room, me, "text", me.isStaff() && "admin_only".equals(str(in, "visibility")));
      m.addProperty("content", str(in, "content"));
      if (in.has("reply_to_id")) m.addProperty("reply_to_id", in.get("reply_to_id").getAsLong());
    }
    publish(room, m);
    JsonObject out = new JsonObject();
    out.add("message", m);
    return ok(out);
  }

  private Object[] deleteMessage(Room room, User me, long id) {
    for (JsonObject msg : room.messages) {
      if (msg.get("id").getAsLong() == id) {
        if (!me.isStaff() && !me.id.equals(str(msg, "sender_id"))) {
          return new Object[] {403, error("FORBIDDEN", "只能删除自己的消息")};
        }
        room.messages.remove(msg);
        room.files.remove(str(msg, "attachment_id"));
        JsonObject ev = new JsonObject();
        ev.addProperty("room_token", room.token);
        ev.addProperty("message_id", id);
        broadcast(room, u -> "message_deleted", ev);
        return ok(new JsonObject());
      }
    }
    return new Object[] {404, error("NOT_FOUND", "消息不存在")};
  }

  private JsonObject newMessage(Room room, User sender, String type, boolean adminOnly) {
    JsonObject m = new JsonObject();
    m.addProperty("id", nextMessageId++);
    m.addProperty("room_token", room.token);
    m.addProperty("sender_role", sender.isStaff() ? "staff" : "customer");
    m.addProperty("msg_type", type);
    m.addProperty("visibility", adminOnly ? "admin_only" : "public");
    m.addProperty("sender_name", sender.name());
    m.addProperty("sender_id", sender.id);
    m.addProperty("created_at", Instant.now().toString().replaceAll("\\.\\d+Z$", "Z"));
    return m;
  }

  private void publish(Room room, JsonObject m) {
    room.messages.add(m);
    User sender = null;
    for (User u : users) if (u.id.equals(str(m, "sender_id"))) sender = u;
    if (sender != null) {
      sender.lastRead.put(room.token, m.get("id").getAsLong());
      sender.readAt.put(room.token, str(m, "created_at"));
    }
    JsonObject ev = new JsonObject();
    ev.addProperty("room_token", room.token);
    ev.addProperty("room_name", room.name);
    ev.add("message", m);
    broadcast(room, u -> visible(m, u) ? "message" : null, ev);
    if (sender != null) announceRead(room, sender);
  }

  private void broadcast(Room room, java.util.function.Function<User, String> eventFor, JsonObject data) {
    for (Map.Entry<OutputStream, User> s : new ArrayList<>(streams.entrySet())) {
      User u = s.getValue();
      String event = (u.isStaff() || room.members.contains(u)) ? eventFor.apply(u) : null;
      if (event == null) continue;
      try {
        s.getKey().write(("event: " + event + "\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        s.getKey().flush();
      } catch (Exception e) {
        streams.remove(s.getKey());
      }
    }
  }

  private void events(HttpExchange ex) throws Exception {
    User me;
    synchronized (this) {
      me = currentUser(ex);
    }
    if (me == null || ex.getRequestURI().getPath().startsWith("/api/admin/") != me.isStaff()) {
      send(ex, 401, error("UNAUTHORIZED", "登录状态已过期").toString().getBytes(StandardCharsets.UTF_8));
      return;
    }
    ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
    ex.sendResponseHeaders(200, 0);
    OutputStream out = ex.getResponseBody();
    synchronized (this) {
      out.write(": connected\n\n".getBytes(StandardCharsets.UTF_8));
      out.flush();
      streams.put(out, me);
    }
    try {
      while (true) {
        Thread.sleep(25_000);
        synchronized (this) {
          if (!streams.containsKey(out)) break;
          out.write(": ping\n\n".getBytes(StandardCharsets.UTF_8));
          out.flush();
        }
      }
    } catch (Exception e) {
      synchronized (this) {
        streams.remove(out);
      }
    } finally {
      ex.close();
    }
  }

  private JsonObject messagesPage(Room room, User me, Map<String, String> q) {
    int limit = Math.max(1, Math.min(200, Integer.parseInt(q.getOrDefault("limit", "50"))));
    long before = Long.parseLong(q.getOrDefault("before_id", "0"));
    long after = Long.parseLong(q.getOrDefault("after_id", "0"));
    List<JsonObject> seen = new ArrayList<>();
    for (JsonObject msg : room.messages) {
      long id = msg.get("id").getAsLong();
      if (visible(msg, me) && (before <= 0 || id < before) && id > after) seen.add(msg);
    }
    boolean hasMore = seen.size() > limit;
    List<JsonObject> page = after > 0
        ? seen.subList(0, Math.min(limit, seen.size()))
        : seen.subList(Math.max(0, seen.size() - limit), seen.size());
    JsonArray arr = new JsonArray();
    page.forEach(arr::add);
    JsonObject out = new JsonObject();
    out.add("messages", arr);
    out.addProperty("has_more", hasMore);
    return out;
  }

  private JsonObject membersJson(Room room, User me) {
    JsonArray arr = new JsonArray();
    int online = 0;
    for (User u : room.members) {
      boolean on = streams.containsValue(u);
      online += on ? 1 : 0;
      JsonObject o = new JsonObject();
      o.addProperty("member_id", u.id);
      o.addProperty("name", u.name());
      o.addProperty("role", u.isStaff() ? "staff" : "customer");
      o.addProperty("online", on);
      o.addProperty("is_self", u == me);
      o.addProperty("last_read_msg_id", u.lastRead.getOrDefault(room.token, 0L));
      o.addProperty("read_at", u.readAt.getOrDefault(room.token, ""));
      arr.add(o);
    }
    JsonObject out = new JsonObject();
    out.addProperty("ok", true);
    out.addProperty("room_token", room.token);
    out.add("members", arr);
    out.addProperty("total_count", room.members.size());
    out.addProperty("online_count", online);
    out.addProperty("offline_count", room.members.size() - online);
    return out;
  }

  private JsonArray roomsJson(User me) {
    JsonArray arr = new JsonArray();
    for (Room room : rooms.values()) {
      if (me.isStaff() || room.members.contains(me)) arr.add(roomJson(room, me));
    }
    return arr;
  }

  private JsonObject roomJson(Room room, User me) {
    JsonObject o = new JsonObject();
    o.addProperty("token", room.token);
    o.addProperty("name", room.name);
    JsonObject last = null;
    int count = 0;
    for (JsonObject msg : room.messages) {
      if (visible(msg, me)) {
        last = msg;
        count++;
      }
    }
    if (last != null) {
      String content = str(last, "content");
      o.addProperty("last_message_preview", content.isEmpty() ? "[文件] " + str(last, "attachment_name") : content);
      o.addProperty("last_message_at", str(last, "created_at"));
      o.addProperty("last_sender_name", str(last, "sender_name"));
      o.addProperty("last_sender_role", str(last, "sender_role"));
      o.addProperty("last_sender_id", str(last, "sender_id"));
      o.addProperty("last_message_id", last.get("id").getAsLong());
    }
    o.addProperty("message_count", count);
    o.addProperty("last_read_msg_id", me.lastRead.getOrDefault(room.token, 0L));
    o.addProperty("unread_count", unread(room, me));
    int online = 0;
    for (User u : room.members) online += streams.containsValue(u) ? 1 : 0;
    o.addProperty("member_count", room.members.size());
    o.addProperty("online_count", online);
    return o;
  }

  private int unread(Room room, User me) {
    long read = me.lastRead.getOrDefault(room.token, 0L);
    int n = 0;
    for (JsonObject msg : room.messages) {
      if (msg.get("id").getAsLong() > read && visible(msg, me) && !me.id.equals(str(msg, "sender_id"))) n++;
    }
    return n;
  }

  private static boolean visible(JsonObject msg, User u) {
    return u.isStaff() || !"admin_only".equals(str(msg, "visibility"));
  }

  private JsonObject userJson(User u) {
    JsonObject user = new JsonObject();
    user.addProperty("user_id", u.id);
    user.addProperty("phone", u.phone);
    user.addProperty("phone_masked", mask(u.phone));
    user.addProperty("nickname", u.nickname);
    JsonObject out = new JsonObject();
    out.addProperty("need_nickname", u.nickname.isEmpty());
    out.add("user", user);
    return out;
  }

  private String newSession(HttpExchange ex, User u, boolean admin) {
    String token = randomToken(32);
    sessions.put(token, u);
    ex.getResponseHeaders().add("Set-Cookie",
        (admin ? "webchat_admin_session=" : "webchat_user_session=") + token + "; Path=/; HttpOnly");
    return token;
  }

  /** The session from X-Admin-Session, X-User-Session, a Bearer header or the cookies. */
  private User currentUser(HttpExchange ex) {
    List<String> tokens = new ArrayList<>();
    tokens.add(ex.getRequestHeaders().getFirst("X-Admin-Session"));
    tokens.add(ex.getRequestHeaders().getFirst("X-User-Session"));
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    if (auth != null && auth.startsWith("Bearer ")) tokens.add(auth.substring(7));
    String cookie = ex.getRequestHeaders().getFirst("Cookie");
    if (cookie != null) {
      for (String pair : cookie.split(";")) {
        String[] kv = pair.trim().split("=", 2);
        if (kv.length == 2 && kv[0].startsWith("webchat_")) tokens.add(kv[1]);
      }
    }
    for (String t : tokens) {
      if (t != null && sessions.containsKey(t.trim())) return sessions.get(t.trim());
    }
    return null;
  }

  /** Parts by name: {content as ISO-8859-1 bytes, UTF-8 file name, content type}. */
  private static Map<String, String[]> multipart(byte[] raw, String boundary) {
    Map<String, String[]> parts = new HashMap<>();
    String all = new String(raw, StandardCharsets.ISO_8859_1);
    for (String part : all.split("--" + Pattern.quote(boundary))) {
      int split = part.indexOf("\r\n\r\n");
      if (split < 0) continue;
      String head = new String(part.substring(0, split).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
      String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
      Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
      Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
      Matcher ctype = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(head);
      if (name.find()) {
        parts.put(name.group(1), new String[] {content, file.find() ? file.group(1) : "",
            ctype.find() ? ctype.group(1) : "application/octet-stream"});
      }
    }
    return parts;
  }

  private static Map<String, String> query(HttpExchange ex) {
    Map<String, String> q = new HashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    if (raw == null) return q;
    for (String pair : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      if (kv.length == 2) q.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
    }
    return q;
  }

  private static String str(JsonObject o, String key) {
    JsonElement e = o.get(key);
    return e == null || e.isJsonNull() ? "" : e.getAsString();
  }

  private static Object[] ok(JsonObject out) {
    out.addProperty("ok", true);
    return new Object[] {200, out};
  }

  private static JsonObject error(String code, String message) {
    JsonObject out = new JsonObject();
    out.addProperty("ok", false);
    out.addProperty("code", code);
    out.addProperty("error", message);
    return out;
  }

  private static String mask(String phone) {
    return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
  }

  private static String randomToken(int length) {
    String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < length; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
    return sb.toString();
  }
}
