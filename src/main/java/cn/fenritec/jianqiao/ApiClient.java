/*
 * Wraps the chat server's HTTP API for an Android client and keeps the login session in a private
 * SharedPreferences file that is mirrored into the WebView CookieManager. Each JSON request goes
 * through requestJson, and each file upload through a multipart sender. Both call applyAuthHeaders
 * to attach the cookie header and the session-token headers, then call syncCookiesFromConnection
 * to pick up Set-Cookie changes before reading the response. Admin and user session tokens are
 * stored in separate slots; the login methods clear the other role's slot before storing the new
 * token, and clearSession wipes both. A cached copy of the last confirmed identity lets
 * fetchAuthStateDetailed fall back to offline use when the online check fails and LocalSyncPolicy
 * allows it.
 */
package cn.fenritec.jianqiao;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static and the constructor is private, so no instances exist. All shared state
 * lives in the prefs file named below and in the process-wide CookieManager.
 */
public final class ApiClient {

  /**
   * Every key below is read and written in this one private prefs file. Only clearSession removes
   * the session and identity keys as a group.
   */
  private static final String PREFS_NAME = "jianqiao_native_prefs";
  private static final String KEY_COOKIE_HEADER = "cookie_header";
  private static final String KEY_USER_PHONE_MASKED = "user_phone_masked";
  private static final String KEY_USER_NICKNAME = "user_nickname";
  /**
   * Legacy unordered set of pinned room tokens. getPinnedRoomOrder still reads it alongside the
   * ordered key, and togglePinnedRoom keeps writing it so both keys stay in step.
   */
  private static final String KEY_PINNED_ROOMS = "pinned_rooms";
  private static final String KEY_PINNED_ROOMS_ORDERED = "pinned_rooms_ordered_v2";
  private static final String KEY_ADMIN_SESSION = "admin_session_token";
  private static final String KEY_USER_SESSION = "user_session_token";
  /**
   * Set true only by saveCachedAuthIdentity. loadCachedAuthIdentity refuses to build a cached
   * identity unless this flag is set, and clearSession removes it.
   */
  private static final String KEY_CACHED_AUTH_VALID = "cached_auth_valid_v1";
  private static final String KEY_CACHED_AUTH_IS_ADMIN = "cached_auth_is_admin_v1";
  private static final String KEY_CACHED_AUTH_STAFF_NAME = "cached_auth_staff_name_v1";
  private static final String KEY_CACHED_AUTH_USER_ID = "cached_auth_user_id_v1";
  private static final String KEY_CACHED_AUTH_NICKNAME = "cached_auth_nickname_v1";
  private static final String KEY_CACHED_AUTH_PHONE_MASKED = "cached_auth_phone_masked_v1";
  private static final String KEY_CACHED_AUTH_NEED_NICKNAME = "cached_auth_need_nickname_v1";
  private static final String USER_AGENT = "WebChatAndroid/2.0";

  /**
   * The auth-check timeouts (6 s connect, 8 s read) are shorter than requestJson's default of 12 s
   * and 20 s. This lets the startup identity check give up sooner and reach the offline fallback.
   */
  private static final int AUTH_CHECK_CONNECT_TIMEOUT_MS = 6000;
  private static final int AUTH_CHECK_READ_TIMEOUT_MS = 8000;
  private static final int TEXT_SEND_CONNECT_TIMEOUT_MS = 8000;
  private static final int TEXT_SEND_READ_TIMEOUT_MS = 12000;

  /**
   * Session tokens are sent under these cookie names and also under the matching X- headers below.
   * This means the names must match what the server sets in Set-Cookie.
   */
  public static final String COOKIE_ADMIN_SESSION = "webchat_admin_session";
  public static final String COOKIE_USER_SESSION = "webchat_user_session";
  public static final String HEADER_ADMIN_SESSION = "X-Admin-Session";
  public static final String HEADER_USER_SESSION = "X-User-Session";

  private ApiClient() {}

  /**
   * Status code and text of one response. A code of 0 means requestJson caught an exception before
   * any HTTP status was read. The body is never null, because null becomes "".
   */
  public static final class HttpResult {
    public final int code;
    public final String body;

    public HttpResult(int code, String body) {
      this.code = code;
      this.body = body != null ? body : "";
    }

    /**
     * Only 2xx counts as success, so the network-failure code 0 and any redirect code are both
     * treated as failures.
     */
    public boolean isOk() {
      return code >= 200 && code < 300;
    }

    /**
     * Uses the server's "error" field if present, else "message". The fallback text with the code
     * appended is returned when the body is not a JSON object or the chosen field is empty. For
     * example, a 500 with an HTML body and fallback "加载消息失败" gives "加载消息失败 (HTTP 500)".
     */
    public String optErrorMessage(String fallback) {
      try {
        JSONObject json = new JSONObject(body);
        String message = json.optString("error", json.optString("message", ""));
        if (!message.isEmpty()) {
          return message;
        }
      } catch (Exception ignored) {
      }
      return fallback + " (HTTP " + code + ")";
    }
  }

  /**
   * Pairs the resolved identity with the boot decision that produced it. The constructor replaces
   * nulls with an empty AuthState and UNAUTHENTICATED, so callers never need null checks on either
   * field.
   */
  public static final class AuthFetchResult {
    public final Models.AuthState state;
    public final LocalSyncPolicy.AuthBootDecision decision;

    public AuthFetchResult(Models.AuthState state, LocalSyncPolicy.AuthBootDecision decision) {
      this.state = state != null ? state : new Models.AuthState();
      this.decision =
          decision != null ? decision : LocalSyncPolicy.AuthBootDecision.UNAUTHENTICATED;
    }
  }

  /**
   * IOException subtype thrown on HTTP 401 (and when /api/users/me reports authenticated false).
   * Callers can catch it before a plain IOException to tell an expired login apart from other
   * failures.
   */
  public static final class AuthExpiredException extends IOException {
    public AuthExpiredException(String message) {
      super(message);
    }
  }

  /**
   * Scans ";"-separated name=value pairs and returns the trimmed value of the first pair whose
   * name matches. It returns "" when the cookie is missing or its value is empty. Pairs with no
   * "=" or an empty name are skipped. For example, "a=1; webchat_user_session= abc ; b=2" with
   * name webchat_user_session gives "abc". The same works on a single Set-Cookie line, because
   * attributes such as Path=/ carry other names.
   */
  public static String extractCookieValue(String cookieHeader, String cookieName) {
    if (cookieHeader == null || cookieName == null || cookieName.isEmpty()) {
      return "";
    }
    String[] parts = cookieHeader.split(";");
    for (String part : parts) {
      String trimmed = part.trim();
      int eq = trimmed.indexOf('=');
      if (eq <= 0) {
        continue;
      }
      String name = trimmed.substring(0, eq).trim();
      if (cookieName.equals(name)) {
        return trimmed.substring(eq + 1).trim();
      }
    }
    return "";
  }

  // A Set-Cookie for the given name counts as a deletion when its value is empty or Max-Age <= 0.
  public static boolean isCookieExpiredOrDeleted(String setCookieHeader, String cookieName) {
    if (setCookieHeader == null || cookieName == null || cookieName.isEmpty()) {
      return false;
    }
    String[] parts = setCookieHeader.split(";");
    if (parts.length == 0) {
      return false;
    }
    // Only the first segment is taken as the cookie itself; the remaining segments are attributes.
    // For example, "webchat_admin_session=x; Path=/; Max-Age=0" is a deletion, but the same line
    // with Max-Age=3600 is not.
    String first = parts[0].trim();
    int eq = first.indexOf('=');
    if (eq <= 0) {
      return false;
    }
    String name = first.substring(0, eq).trim();
    if (!cookieName.equals(name)) {
      return false;
    }
    String value = first.substring(eq + 1).trim();
    if (value.isEmpty()) {
      return true;
    }
    // Attribute names are lowercased before matching, so "Max-Age" and "max-age" both count. A
    // Max-Age value that is not a number is ignored rather than treated as a deletion.
    for (int i = 1; i < parts.length; i++) {
      String attr = parts[i].trim().toLowerCase(Locale.ROOT);
      if (attr.startsWith("max-age=")) {
        String maxAgeValue = attr.substring("max-age=".length()).trim();
        try {
          if (Long.parseLong(maxAgeValue) <= 0L) {
            return true;
          }
        } catch (Exception ignored) {
        }
      }
    }
    return false;
  }

  // Session tokens come first and take precedence over same-named cookies in the persisted header.
  public static String buildCookieHeader(String persistedHeader, String adminToken, String userToken) {
    java.util.List<String> parts = new java.util.ArrayList<>();
    java.util.Set<String> names = new java.util.HashSet<>();

    if (adminToken != null && !adminToken.trim().isEmpty()) {
      parts.add(COOKIE_ADMIN_SESSION + "=" + adminToken.trim());
      names.add(COOKIE_ADMIN_SESSION);
    }
    if (userToken != null && !userToken.trim().isEmpty()) {
      parts.add(COOKIE_USER_SESSION + "=" + userToken.trim());
      names.add(COOKIE_USER_SESSION);
    }
    if (persistedHeader != null && !persistedHeader.trim().isEmpty()) {
      String[] oldParts = persistedHeader.split(";");
      for (String oldPart : oldParts) {
        String trimmed = oldPart.trim();
        int eq = trimmed.indexOf('=');
        if (eq <= 0) {
          continue;
        }
        String name = trimmed.substring(0, eq).trim();
        if ((COOKIE_ADMIN_SESSION.equals(name) || COOKIE_USER_SESSION.equals(name)) && names.contains(name)) {
          continue;
        }
        if (!names.contains(name)) {
          parts.add(trimmed);
          names.add(name);
        }
      }
    }

    // Pairs are joined with "; ", the separator used in a Cookie request header.
    StringBuilder combined = new StringBuilder();
    for (int i = 0; i < parts.size(); i++) {
      if (i > 0) {
        combined.append("; ");
      }
      combined.append(parts.get(i));
    }
    return combined.toString();
  }

  /**
   * Reconciles the two stores in one direction at a time. If the CookieManager already holds
   * cookies, they are treated as current. Any session token found there is copied into prefs only
   * where the prefs slot is empty, and nothing is written back to the manager. Only when the
   * manager is empty is the header rebuilt from prefs and pushed into it. Every token getter calls
   * this first, so it runs several times per request. Any exception from CookieManager is
   * swallowed.
   */
  public static void restoreCookiesFromPrefs(Context context) {
    Context appContext = context.getApplicationContext();
    SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    String adminToken = prefs.getString(KEY_ADMIN_SESSION, "");
    String userToken = prefs.getString(KEY_USER_SESSION, "");
    String persisted = prefs.getString(KEY_COOKIE_HEADER, "");

    try {
      CookieManager mgr = CookieManager.getInstance();
      mgr.setAcceptCookie(true);
      String current = mgr.getCookie("https://app-server.example");
      if (current != null && !current.trim().isEmpty()) {
        SharedPreferences.Editor editor = null;
        String extractedAdmin = extractCookieValue(current, COOKIE_ADMIN_SESSION);
        // An existing prefs token is never overwritten here. The cookie value is adopted only to
        // fill an empty slot.
        if (adminToken.isEmpty() && !extractedAdmin.isEmpty()) {
          editor = prefs.edit().putString(KEY_ADMIN_SESSION, extractedAdmin);
        }
        String extractedUser = extractCookieValue(current, COOKIE_USER_SESSION);
        if (userToken.isEmpty() && !extractedUser.isEmpty()) {
          editor = editor != null ? editor : prefs.edit();
          editor.putString(KEY_USER_SESSION, extractedUser);
        }
        // The editor is created lazily, so no prefs write happens when neither token needed
        // filling.
        if (editor != null) {
          editor.apply();
        }
        return;
      }
      String rebuild = buildCookieHeader(persisted, adminToken, userToken);
      if (rebuild.isEmpty()) {
        return;
      }
      // The rebuilt header is split back into single pairs because setCookie stores one cookie per
      // call. Path=/ makes each pair apply to every path on the server.
      String[] parts = rebuild.split(";");
      for (String part : parts) {
        String trimmed = part.trim();
        if (trimmed.isEmpty()) {
          continue;
        }
        mgr.setCookie("https://app-server.example", trimmed + "; Path=/");
      }
      mgr.flush();
    } catch (Exception ignored) {
    }
  }

  /**
   * Asks CookieManager to persist its in-memory cookies; any failure is ignored.
   */
  public static void flushCookies() {
    try {
      CookieManager.getInstance().flush();
    } catch (Exception ignored) {
    }
  }

  /**
   * Runs after a request is sent. For each Set-Cookie header it decides whether each session
   * cookie was deleted or given a new value, and forwards the raw header to the CookieManager. It
   * then rebuilds the combined header from the manager plus the resulting tokens and saves it.
   * Token slots are only rewritten when some header touched a session cookie, so a response
   * without session cookies leaves the stored tokens untouched. Calling getHeaderFields makes the
   * connection wait for the response headers.
   */
  private static void syncCookiesFromConnection(Context context, HttpURLConnection conn) {
    Context appContext = context.getApplicationContext();
    SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    boolean sessionFromHeaders = false;
    String adminToken = prefs.getString(KEY_ADMIN_SESSION, "");
    String userToken = prefs.getString(KEY_USER_SESSION, "");
    Map<String, java.util.List<String>> headerFields = conn.getHeaderFields();
    if (headerFields != null) {
      for (Map.Entry<String, java.util.List<String>> entry : headerFields.entrySet()) {
        // HttpURLConnection lists the status line under a null key, so that entry is skipped.
        if (entry.getKey() == null) {
          continue;
        }
        if ("Set-Cookie".equalsIgnoreCase(entry.getKey()) && entry.getValue() != null) {
          for (String v : entry.getValue()) {
            // The deletion check must come before extraction. A deleting header such as
            // "webchat_admin_session=; Max-Age=0" extracts as "", which alone would leave the old
            // token in place instead of clearing it.
            if (isCookieExpiredOrDeleted(v, COOKIE_ADMIN_SESSION)) {
              adminToken = "";
              sessionFromHeaders = true;
            } else {
              String admin = extractCookieValue(v, COOKIE_ADMIN_SESSION);
              if (!admin.isEmpty()) {
                adminToken = admin;
                sessionFromHeaders = true;
              }
            }
            // The user cookie is checked independently of the admin cookie, so one header can only
            // affect the slot whose name it carries.
            if (isCookieExpiredOrDeleted(v, COOKIE_USER_SESSION)) {
              userToken = "";
              sessionFromHeaders = true;
            } else {
              String user = extractCookieValue(v, COOKIE_USER_SESSION);
              if (!user.isEmpty()) {
                userToken = user;
                sessionFromHeaders = true;
              }
            }
            try {
              CookieManager mgr = CookieManager.getInstance();
              mgr.setAcceptCookie(true);
              mgr.setCookie("https://app-server.example", v);
            } catch (Exception ignored) {
            }
          }
        }
      }
    }
    // The manager is flushed and read back after the headers are applied, so the saved header
    // reflects the cookies just set or deleted. If reading fails, only the two tokens remain.
    String combined = "";
    try {
      CookieManager mgr = CookieManager.getInstance();
      mgr.flush();
      String fromMgr = mgr.getCookie("https://app-server.example");
      if (fromMgr != null) {
        combined = fromMgr;
      }
    } catch (Exception ignored) {
    }
    String rebuilt = buildCookieHeader(combined, adminToken, userToken);
    SharedPreferences.Editor editor = prefs.edit();
    // Writing both slots when any header touched a session means a deleted token is stored as ""
    // rather than left stale.
    if (sessionFromHeaders) {
      editor.putString(KEY_ADMIN_SESSION, adminToken);
      editor.putString(KEY_USER_SESSION, userToken);
    }
    // The header is also written when it became empty due to a deletion. This prevents an old
    // persisted header from bringing a removed session back through restoreCookiesFromPrefs.
    if (!rebuilt.isEmpty() || sessionFromHeaders) {
      editor.putString(KEY_COOKIE_HEADER, rebuilt);
    }
    editor.apply();
  }

  /**
   * Drops one role's token from prefs and expires that cookie in the manager with Max-Age=0. The
   * persisted header is rebuilt from the other role's token only, passing "" as the old header. As
   * a result, every other persisted cookie pair is discarded at the same time.
   */
  private static void clearRoleSession(Context context, boolean adminSession) {
    Context appContext = context.getApplicationContext();
    SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    String tokenKey = adminSession ? KEY_ADMIN_SESSION : KEY_USER_SESSION;
    String cookieName = adminSession ? COOKIE_ADMIN_SESSION : COOKIE_USER_SESSION;
    // The role being cleared gets "" and the other role keeps its stored value. For example,
    // clearing admin with a stored user token "u1" leaves the header "webchat_user_session=u1".
    String admin = adminSession ? "" : prefs.getString(KEY_ADMIN_SESSION, "");
    String user = adminSession ? prefs.getString(KEY_USER_SESSION, "") : "";
    prefs.edit()
        .remove(tokenKey)
        .putString(KEY_COOKIE_HEADER, buildCookieHeader("", admin, user))
        .apply();
    try {
      CookieManager mgr = CookieManager.getInstance();
      mgr.setCookie("https://app-server.example", cookieName + "=; Path=/; Max-Age=0");
      mgr.flush();
    } catch (Exception ignored) {
    }
  }

  /**
   * Does nothing for a null context or a blank token. Otherwise it stores the trimmed token in the
   * role's slot and merges it into the persisted header, where the new token replaces any
   * same-named pair and other cookies are kept. It also mirrors the token into the CookieManager
   * with Path=/, so both stores agree.
   */
  public static void persistSessionToken(Context context, boolean adminSession, String token) {
    if (context == null || token == null || token.trim().isEmpty()) {
      return;
    }
    String trimmed = token.trim();
    Context appContext = context.getApplicationContext();
    SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    String admin = adminSession ? trimmed : prefs.getString(KEY_ADMIN_SESSION, "");
    String user = adminSession ? prefs.getString(KEY_USER_SESSION, "") : trimmed;
    String cookieName = adminSession ? COOKIE_ADMIN_SESSION : COOKIE_USER_SESSION;
    prefs
        .edit()
        .putString(adminSession ? KEY_ADMIN_SESSION : KEY_USER_SESSION, trimmed)
        .putString(KEY_COOKIE_HEADER, buildCookieHeader(prefs.getString(KEY_COOKIE_HEADER, ""), admin, user))
        .apply();
    try {
      CookieManager mgr = CookieManager.getInstance();
      mgr.setAcceptCookie(true);
      mgr.setCookie("https://app-server.example", cookieName + "=" + trimmed + "; Path=/");
      mgr.flush();
    } catch (Exception ignored) {
    }
  }

  /**
   * Removes every cookie the WebView CookieManager holds, not only the two session cookies. It
   * also removes all session, profile and cached-identity keys. The pinned-room keys are not
   * touched, so pins survive a logout.
   */
  public static void clearSession(Context context) {
    try {
      CookieManager mgr = CookieManager.getInstance();
      mgr.removeAllCookies(null);
      mgr.flush();
    } catch (Exception ignored) {
    }
    context
        .getApplicationContext()
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .remove(KEY_COOKIE_HEADER)
        .remove(KEY_ADMIN_SESSION)
        .remove(KEY_USER_SESSION)
        .remove(KEY_USER_PHONE_MASKED)
        .remove(KEY_USER_NICKNAME)
        .remove(KEY_CACHED_AUTH_VALID)
        .remove(KEY_CACHED_AUTH_IS_ADMIN)
        .remove(KEY_CACHED_AUTH_STAFF_NAME)
        .remove(KEY_CACHED_AUTH_USER_ID)
        .remove(KEY_CACHED_AUTH_NICKNAME)
        .remove(KEY_CACHED_AUTH_PHONE_MASKED)
        .remove(KEY_CACHED_AUTH_NEED_NICKNAME)
        .apply();
  }

  /**
   * Stores only authenticated states, and writes null strings as "". The valid flag is written in
   * the same commit as the fields it vouches for. Only the masked phone is kept; the plain phone
   * field is not written.
   */
  public static void saveCachedAuthIdentity(Context context, Models.AuthState state) {
    if (context == null || state == null || !state.authenticated) {
      return;
    }
    Context appContext = context.getApplicationContext();
    SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    prefs.edit()
        .putBoolean(KEY_CACHED_AUTH_VALID, true)
        .putBoolean(KEY_CACHED_AUTH_IS_ADMIN, state.isAdmin)
        .putString(KEY_CACHED_AUTH_STAFF_NAME, state.staffName != null ? state.staffName : "")
        .putString(KEY_CACHED_AUTH_USER_ID, state.userId != null ? state.userId : "")
        .putString(KEY_CACHED_AUTH_NICKNAME, state.nickname != null ? state.nickname : "")
        .putString(KEY_CACHED_AUTH_PHONE_MASKED, state.phoneMasked != null ? state.phoneMasked : "")
        .putBoolean(KEY_CACHED_AUTH_NEED_NICKNAME, state.needNickname)
        .apply();
  }

  /**
   * Returns null unless some session still exists and a cached identity was saved. The rebuilt
   * state is marked offlineCached. Its room list stays empty and its plain phone is not restored,
   * because neither was saved. hasAnySession also runs restoreCookiesFromPrefs as a side effect.
   */
  public static Models.AuthState loadCachedAuthIdentity(Context context) {
    if (context == null || !hasAnySession(context)) {
      return null;
    }
    Context appContext = context.getApplicationContext();
    SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (!prefs.getBoolean(KEY_CACHED_AUTH_VALID, false)) {
      return null;
    }
    Models.AuthState state = new Models.AuthState();
    state.authenticated = true;
    state.offlineCached = true;
    state.isAdmin = prefs.getBoolean(KEY_CACHED_AUTH_IS_ADMIN, false);
    state.staffName = prefs.getString(KEY_CACHED_AUTH_STAFF_NAME, "");
    state.userId = prefs.getString(KEY_CACHED_AUTH_USER_ID, "");
    state.nickname = prefs.getString(KEY_CACHED_AUTH_NICKNAME, "");
    state.phoneMasked = prefs.getString(KEY_CACHED_AUTH_PHONE_MASKED, "");
    state.needNickname = prefs.getBoolean(KEY_CACHED_AUTH_NEED_NICKNAME, false);
    return state;
  }

  /**
   * Looks in three places in order and returns the first non-empty value: the prefs slot, the live
   * CookieManager, then the persisted header. It returns "" when none has a value.
   * restoreCookiesFromPrefs runs first, so a token that exists only as a WebView cookie is copied
   * into prefs before the lookup.
   */
  public static String getAdminSessionToken(Context context) {
    restoreCookiesFromPrefs(context);
    Context appContext = context.getApplicationContext();
    SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    String cached = prefs.getString(KEY_ADMIN_SESSION, "");
    if (cached != null && !cached.trim().isEmpty()) {
      return cached.trim();
    }
    try {
      CookieManager mgr = CookieManager.getInstance();
      String header = mgr.getCookie("https://app-server.example");
      String token = extractCookieValue(header, COOKIE_ADMIN_SESSION);
      if (!token.isEmpty()) {
        return token;
      }
    } catch (Exception ignored) {
    }
    String persisted = prefs.getString(KEY_COOKIE_HEADER, "");
    return extractCookieValue(persisted, COOKIE_ADMIN_SESSION);
  }

  /**
   * Same three-step lookup as getAdminSessionToken, using the user slot and cookie name.
   */
  public static String getUserSessionToken(Context context) {
    restoreCookiesFromPrefs(context);
    Context appContext = context.getApplicationContext();
    SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    String cached = prefs.getString(KEY_USER_SESSION, "");
    if (cached != null && !cached.trim().isEmpty()) {
      return cached.trim();
    }
    try {
      CookieManager mgr = CookieManager.getInstance();
      String header = mgr.getCookie("https://app-server.example");
      String token = extractCookieValue(header, COOKIE_USER_SESSION);
      if (!token.isEmpty()) {
        return token;
      }
    } catch (Exception ignored) {
    }
    String persisted = prefs.getString(KEY_COOKIE_HEADER, "");
    return extractCookieValue(persisted, COOKIE_USER_SESSION);
  }

  /**
   * True when either token is found, or when any cookie at all is present. This includes cookies
   * unrelated to the two session names.
   */
  public static boolean hasAnySession(Context context) {
    return !getAdminSessionToken(context).isEmpty() || !getUserSessionToken(context).isEmpty() ||
        !getCookieHeader(context).trim().isEmpty();
  }

  /**
   * Takes the live CookieManager cookies as the base and falls back to the persisted header only
   * when the manager is empty. buildCookieHeader then puts the prefs tokens first, replacing any
   * same-named session pairs.
   */
  public static String getCookieHeader(Context context) {
    restoreCookiesFromPrefs(context);
    SharedPreferences prefs =
            context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    String adminToken = prefs.getString(KEY_ADMIN_SESSION, "");
    String userToken = prefs.getString(KEY_USER_SESSION, "");
    String combined = "";
    try {
      CookieManager mgr = CookieManager.getInstance();
      String current = mgr.getCookie("https://app-server.example");
      if (current != null) {
        combined = current;
      }
    } catch (Exception ignored) {
    }
    if (combined.trim().isEmpty()) {
      combined = prefs.getString(KEY_COOKIE_HEADER, "");
    }
    return buildCookieHeader(combined, adminToken, userToken);
  }

  /**
   * The client marker is set even when context is null, but no credentials are added in that case.
   * Tokens go out three ways: in the Cookie header, in the X-Admin-Session and X-User-Session
   * headers, and as a Bearer Authorization for the user token. The Bearer header is sent only when
   * there is no admin token. For example, with both tokens present, Authorization is absent.
   */
  public static void applyAuthHeaders(Context context, HttpURLConnection conn) {
    if (conn == null) {
      return;
    }
    conn.setRequestProperty("X-Jianqiao-Client", "android");
    if (context == null) {
      return;
    }
    // Each getter here re-runs restoreCookiesFromPrefs, so prefs and the CookieManager are
    // reconciled before each header is read.
    String cookieHeader = getCookieHeader(context);
    if (cookieHeader != null && !cookieHeader.isEmpty()) {
      conn.setRequestProperty("Cookie", cookieHeader);
    }
    String admin = getAdminSessionToken(context);
    if (!admin.isEmpty()) {
      conn.setRequestProperty(HEADER_ADMIN_SESSION, admin);
    }
    String user = getUserSessionToken(context);
    if (!user.isEmpty()) {
      conn.setRequestProperty(HEADER_USER_SESSION, user);
      if (admin.isEmpty()) {
        conn.setRequestProperty("Authorization", "Bearer " + user);
      }
    }
  }

  /**
   * Passes both the ordered JSON and the legacy set to RoomListSortHelper, which builds the list.
   * When the ordered key is still empty but the result is not, the result is written back as JSON,
   * so later calls read the ordered key directly.
   */
  public static java.util.List<String> getPinnedRoomOrder(Context context) {
    Context appContext = context.getApplicationContext();
    SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    String orderedJson = prefs.getString(KEY_PINNED_ROOMS_ORDERED, "");
    Set<String> legacyPinned = prefs.getStringSet(KEY_PINNED_ROOMS, null);
    java.util.List<String> order =
        RoomListSortHelper.deserializePinOrderJson(orderedJson, legacyPinned);
    if ((orderedJson == null || orderedJson.trim().isEmpty()) && !order.isEmpty()) {
      prefs
          .edit()
          .putString(
              KEY_PINNED_ROOMS_ORDERED, RoomListSortHelper.serializePinOrderJson(order))
          .apply();
    }
    return order;
  }

  /**
   * Returns a set view, so duplicates and order are dropped; use getPinnedRoomOrder when order
   * matters.
   */
  public static Set<String> getPinnedRoomTokens(Context context) {
    return new HashSet<>(getPinnedRoomOrder(context));
  }

  /**
   * A blank or null token returns false without touching storage. Otherwise the helper flips the
   * token's pinned state in the current order. The new order is written to both the ordered JSON
   * and the legacy set, and the method reports whether the token ends up pinned.
   */
  public static boolean togglePinnedRoom(Context context, String token) {
    if (token == null || token.trim().isEmpty()) {
      return false;
    }
    RoomListSortHelper.TogglePinResult result =
        RoomListSortHelper.togglePin(getPinnedRoomOrder(context), token);
    java.util.List<String> order = result.getOrder();
    context
        .getApplicationContext()
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_PINNED_ROOMS_ORDERED, RoomListSortHelper.serializePinOrderJson(order))
        .putStringSet(KEY_PINNED_ROOMS, new HashSet<>(order))
        .apply();
    return result.getPinned();
  }

  /**
   * Convenience form that discards the boot decision and keeps only the identity.
   */
  public static Models.AuthState fetchAuthState(Context context) {
    return fetchAuthStateDetailed(context).state;
  }

  /**
   * Without any token it returns UNAUTHENTICATED and makes no network call. Otherwise the admin
   * check runs first and, on success, returns at once, so the user check is skipped. Each
   * successful check saves the identity for offline use. If no check succeeds, the last status
   * seen is handed to LocalSyncPolicy. For example, admin 401 followed by a user network failure
   * passes status 0.
   */
  public static AuthFetchResult fetchAuthStateDetailed(Context context) {
    Models.AuthState state = new Models.AuthState();
    String adminToken = getAdminSessionToken(context);
    String userToken = getUserSessionToken(context);
    if (adminToken.isEmpty() && userToken.isEmpty()) {
      return new AuthFetchResult(state, LocalSyncPolicy.AuthBootDecision.UNAUTHENTICATED);
    }

    // Holds the HTTP code of the most recent check. It stays 0 if no check ran, and 0 is also used
    // for a network failure or an unparseable 2xx body.
    int lastStatus = 0;
    if (!adminToken.isEmpty()) {
      HttpResult resp =
          requestJson(
              context,
              "GET",
              "https://app-server.example/api/admin/me",
              null,
              AUTH_CHECK_CONNECT_TIMEOUT_MS,
              AUTH_CHECK_READ_TIMEOUT_MS);
      lastStatus = resp.code;
      // A 2xx whose body says authenticated false falls through with lastStatus kept at the 2xx
      // code.
      if (resp.isOk()) {
        try {
          JSONObject json = new JSONObject(resp.body);
          if (json.optBoolean("authenticated", false)) {
            state.authenticated = true;
            state.offlineCached = false;
            state.isAdmin = true;
            state.staffName = json.optString("staff_name", "");
            saveCachedAuthIdentity(context, state);
            return new AuthFetchResult(state, LocalSyncPolicy.AuthBootDecision.ONLINE_OK);
          }
        } catch (Exception ignored) {
          // A 2xx body that is not valid JSON is reported as status 0, the same as a network
          // failure.
          lastStatus = 0;
        }
      }
    }
    if (!userToken.isEmpty()) {
      HttpResult resp =
          requestJson(
              context,
              "GET",
              "https://app-server.example/api/users/me",
              null,
              AUTH_CHECK_CONNECT_TIMEOUT_MS,
              AUTH_CHECK_READ_TIMEOUT_MS);
      // The user check overwrites the admin status, so the policy always sees the last check
      // attempted.
      lastStatus = resp.code;
      if (resp.isOk()) {
        try {
          JSONObject json = new JSONObject(resp.body);
          if (json.optBoolean("authenticated", false)) {
            state.authenticated = true;
            state.offlineCached = false;
            state.isAdmin = false;
            state.needNickname = json.optBoolean("need_nickname", false);
            // The profile fields are filled only when a "user" object is present; otherwise they
            // keep AuthState's defaults.
            JSONObject user = json.optJSONObject("user");
            if (user != null) {
              state.userId = user.optString("user_id", "");
              state.phone = user.optString("phone", "");
              state.phoneMasked = user.optString("phone_masked", "");
              state.nickname = user.optString("nickname", "");
            }
            JSONArray roomsJson = json.optJSONArray("rooms");
            if (roomsJson != null) {
              List<Models.RoomInfo> parsed = Models.parseRoomsArray(roomsJson);
              state.userRooms.addAll(parsed);
            }
            saveCachedAuthIdentity(context, state);
            return new AuthFetchResult(state, LocalSyncPolicy.AuthBootDecision.ONLINE_OK);
          }
        } catch (Exception ignored) {
          lastStatus = 0;
        }
      }
    }

    // Online check did not succeed: let the policy decide whether the cached identity may be used.
    Models.AuthState cached = loadCachedAuthIdentity(context);
    LocalSyncPolicy.AuthBootDecision decision =
        LocalSyncPolicy.resolveAuthBootDecision(true, lastStatus, false, cached != null);
    if (decision == LocalSyncPolicy.AuthBootDecision.OFFLINE_CACHE_OK && cached != null) {
      cached.offlineCached = true;
      return new AuthFetchResult(cached, decision);
    }
    return new AuthFetchResult(state, decision);
  }

  /**
   * The staff name is trimmed but the password is sent exactly as given. On a 2xx response, the
   * user session is cleared first, then any token found in the body is stored in the admin slot. A
   * Set-Cookie from the response has already been captured by requestJson by that point. Non-2xx
   * results, including code 0 for network failure, are returned unchanged for the caller to
   * report.
   */
  public static HttpResult adminLogin(Context context, String staffName, String password)
      throws Exception {
    JSONObject body = new JSONObject();
    body.put("staff_name", staffName != null ? staffName.trim() : "");
    body.put("password", password != null ? password : "");
    HttpResult result = requestJson(context, "POST", "https://app-server.example/api/admin/login", body.toString());
    if (result.isOk()) {
      clearRoleSession(context, false);
      String token = Models.extractSessionToken(result.body);
      if (!token.isEmpty()) {
        persistSessionToken(context, true, token);
      }
    }
    return result;
  }

  /**
   * Same request with no room input, so only the phone is sent.
   */
  public static Models.SmsSendResult sendUserSmsCode(Context context, String phone) throws Exception {
    return sendUserSmsCode(context, phone, "");
  }

  /**
   * The room input is trimmed. A full room URL is always sent as room_url, and an extracted token
   * as room_token. Input that is neither a full URL nor yields a token is still sent raw as
   * room_url. For example, a full URL with a recognisable token sends both fields. Empty input
   * adds neither field.
   */
  public static Models.SmsSendResult sendUserSmsCode(Context context, String phone, String roomInput)
      throws Exception {
    JSONObject body = new JSONObject();
    body.put("phone", phone != null ? phone.trim() : "");
    String normalizedRoomInput = roomInput != null ? roomInput.trim() : "";
    if (!normalizedRoomInput.isEmpty()) {
      String roomToken = LoginOnboardingPolicy.extractRoomTokenFromInput(normalizedRoomInput);
      if (LoginOnboardingPolicy.isFullRoomUrl(normalizedRoomInput)) {
        body.put("room_url", normalizedRoomInput);
      }
      if (!roomToken.isEmpty()) {
        body.put("room_token", roomToken);
      } else if (!LoginOnboardingPolicy.isFullRoomUrl(normalizedRoomInput)) {
        body.put("room_url", normalizedRoomInput);
      }
    }
    // The response is parsed whatever its status; success and error reporting are left to
    // Models.parseSmsSendResult.
    HttpResult result = requestJson(context, "POST", "https://app-server.example/api/users/sms/send", body.toString());
    return Models.parseSmsSendResult(result.code, result.body);
  }

  /**
   * Same login with no room input.
   */
  public static Models.SmsLoginResult userSmsLogin(
      Context context, String phone, String code, String nickname) throws Exception {
    return userSmsLogin(context, phone, code, nickname, "");
  }

  /**
   * Always sends current_room_token, which may be empty, and an empty local_tokens array. Room
   * fields follow the same rules as sendUserSmsCode. On success the returned role picks the
   * session slot. An admin role clears the user slot and the stored masked phone and nickname. A
   * user role clears the admin slot and stores them. Either way the identity is cached for offline
   * boot.
   */
  public static Models.SmsLoginResult userSmsLogin(
      Context context, String phone, String code, String nickname, String roomInput) throws Exception {
    JSONObject body = new JSONObject();
    body.put("phone", phone != null ? phone.trim() : "");
    body.put("code", code != null ? code.trim() : "");
    body.put("nickname", nickname != null ? nickname.trim() : "");
    String normalizedRoomInput = roomInput != null ? roomInput.trim() : "";
    String currentRoomToken = LoginOnboardingPolicy.extractRoomTokenFromInput(normalizedRoomInput);
    body.put("current_room_token", currentRoomToken);
    if (!normalizedRoomInput.isEmpty()) {
      if (LoginOnboardingPolicy.isFullRoomUrl(normalizedRoomInput)) {
        body.put("room_url", normalizedRoomInput);
      }
      if (!currentRoomToken.isEmpty()) {
        body.put("room_token", currentRoomToken);
      } else if (!LoginOnboardingPolicy.isFullRoomUrl(normalizedRoomInput)) {
        body.put("room_url", normalizedRoomInput);
      }
    }
    body.put("local_tokens", new JSONArray());
    HttpResult result = requestJson(context, "POST", "https://app-server.example/api/users/sms/login", body.toString());
    Models.SmsLoginResult smsResult = Models.parseSmsLoginResult(result.code, result.body);
    if (smsResult.ok) {
      // Clearing the other role before persisting the new token keeps at most one role's session
      // stored after a successful login.
      if (smsResult.isAdminRole()) {
        clearRoleSession(context, false);
        if (!smsResult.sessionToken.isEmpty()) {
          persistSessionToken(context, true, smsResult.sessionToken);
        }
        context.getApplicationContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_USER_PHONE_MASKED)
            .remove(KEY_USER_NICKNAME)
            .apply();
      } else {
        clearRoleSession(context, true);
        if (!smsResult.sessionToken.isEmpty()) {
          persistSessionToken(context, false, smsResult.sessionToken);
        }
        context.getApplicationContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_USER_PHONE_MASKED, smsResult.authState.phoneMasked)
            .putString(KEY_USER_NICKNAME, smsResult.authState.nickname)
            .apply();
      }
      saveCachedAuthIdentity(context, smsResult.authState);
    }
    return smsResult;
  }

  /**
   * On success, the server's echoed nickname is preferred. The trimmed input is used only when the
   * echo is empty: for example, input "  Ann " with an empty echo stores "Ann". The result object,
   * the display key and the cached identity are all updated, and the need-nickname flag is cleared
   * so an offline boot no longer asks for one.
   */
  public static Models.NicknameUpdateResult updateUserNickname(Context context, String nickname)
      throws Exception {
    String normalized = nickname != null ? nickname.trim() : "";
    JSONObject body = new JSONObject();
    body.put("nickname", normalized);
    HttpResult result = requestJson(context, "POST", "https://app-server.example/api/users/nickname", body.toString());
    Models.NicknameUpdateResult updateResult =
        Models.parseNicknameUpdateResult(result.code, result.body);
    if (updateResult.ok) {
      String finalNickname = !updateResult.nickname.isEmpty() ? updateResult.nickname : normalized;
      updateResult.nickname = finalNickname;
      context.getApplicationContext()
          .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
          .edit()
          .putString(KEY_USER_NICKNAME, finalNickname)
          .putString(KEY_CACHED_AUTH_NICKNAME, finalNickname)
          .putBoolean(KEY_CACHED_AUTH_NEED_NICKNAME, false)
          .apply();
    }
    return updateResult;
  }

  /**
   * The server logout is attempted first, while the current credentials are still attached. Local
   * state is cleared whatever the request returns, so a failed network call still logs the device
   * out.
   */
  public static void logout(Context context, boolean adminMode) {
    try {
      requestJson(context, "POST", "https://app-server.example" + (adminMode ? "/api/admin/logout" : "/api/users/logout"), "{}");
    } catch (Exception ignored) {
    }
    clearSession(context);
  }

  /**
   * Admin mode lists rooms from the admin endpoint, excluding archived ones, and accepts a bare
   * array or an object holding "rooms" or "items". User mode reads "rooms" from /api/users/me. A
   * 401 throws AuthExpiredException. Any other non-2xx, including code 0 from a network failure,
   * throws IOException with the server's message or the fallback text.
   */
  public static List<Models.RoomInfo> fetchRooms(Context context, boolean adminMode)
      throws Exception {
    if (adminMode) {
      HttpResult result =
          requestJson(context, "GET", "https://app-server.example/api/admin/rooms?include_archived=0", null);
      if (result.code == 401) {
        throw new AuthExpiredException(result.optErrorMessage("登录状态已过期，请重新登录"));
      }
      if (!result.isOk()) {
        throw new IOException(result.optErrorMessage("获取会话列表失败"));
      }
      String text = result.body.trim();
      if (text.startsWith("[")) {
        return Models.parseRoomsArray(new JSONArray(text));
      }
      JSONObject json = new JSONObject(text);
      JSONArray rooms = json.optJSONArray("rooms");
      if (rooms == null) {
        rooms = json.optJSONArray("items");
      }
      return Models.parseRoomsArray(rooms);
    }

    HttpResult result = requestJson(context, "GET", "https://app-server.example/api/users/me", null);
    if (result.code == 401) {
      throw new AuthExpiredException(result.optErrorMessage("登录状态已过期，请重新登录"));
    }
    if (!result.isOk()) {
      throw new IOException(result.optErrorMessage("获取会话列表失败"));
    }
    JSONObject json = new JSONObject(result.body);
    // A missing "authenticated" field defaults to true, so only an explicit false is treated as an
    // expired login.
    if (!json.optBoolean("authenticated", true)) {
      throw new AuthExpiredException("登录状态已过期，请重新登录");
    }
    return Models.parseRoomsArray(json.optJSONArray("rooms"));
  }

  /**
   * Negative message ids are clamped to 0 before sending. The method never throws. It returns null
   * for an empty token, a non-2xx response or any failure, so callers must treat null as "not
   * synced".
   */
  public static Models.ReadSyncResult markRoomRead(
      Context context, boolean adminMode, String roomToken, long lastReadMsgId) {
    if (roomToken == null || roomToken.isEmpty()) {
      return null;
    }
    try {
      JSONObject body = new JSONObject();
      body.put("room_token", roomToken);
      body.put("last_read_msg_id", Math.max(0L, lastReadMsgId));
      String path = adminMode ? "/api/admin/rooms/read" : "/api/users/rooms/read";
      HttpResult result = requestJson(context, "POST", "https://app-server.example" + path, body.toString());
      if (result.isOk()) {
        return Models.parseReadSyncJson(new JSONObject(result.body));
      }
    } catch (Exception ignored) {
    }
    return null;
  }

  /**
   * as_role is included only when non-blank. Status and body are both handed to QrLoginContract,
   * which decides what counts as success.
   */
  public static QrLoginContract.QrScanResult qrScan(Context context, String qrId, String asRole)
      throws Exception {
    JSONObject body = new JSONObject();
    body.put("qr_id", qrId != null ? qrId.trim() : "");
    if (asRole != null && !asRole.trim().isEmpty()) {
      body.put("as_role", asRole.trim());
    }
    HttpResult result = requestJson(context, "POST", "https://app-server.example/api/auth/qr/scan", body.toString());
    return QrLoginContract.parseScanResult(result.code, result.body);
  }

  /**
   * Sends the user's approve or deny choice for the scanned code; the result is interpreted by
   * QrLoginContract.parseConfirmResult.
   */
  public static QrLoginContract.QrConfirmResult qrConfirm(
      Context context, String qrId, boolean approved) throws Exception {
    JSONObject body = new JSONObject();
    body.put("qr_id", qrId != null ? qrId.trim() : "");
    body.put("approve", approved);
    HttpResult result = requestJson(context, "POST", "https://app-server.example/api/auth/qr/confirm", body.toString());
    return QrLoginContract.parseConfirmResult(result.code, result.body);
  }

  /**
   * The room token is URL-encoded with Uri.encode, so characters such as "/" cannot change the
   * request path. The body may wrap the room in "room" or be the room itself. Counts the room
   * object lacks, or reports as zero or less, are taken from the top level and clamped to at least
   * 0. For example, {"room":{"member_count":0},"member_count":12} yields 12.
   */
  public static Models.RoomInfo fetchRoomInfo(Context context, String roomToken) throws Exception {
    HttpResult result =
        requestJson(
            context, "GET", "https://app-server.example/api/rooms/" + Uri.encode(roomToken), null);
    if (result.code == 401) {
      throw new AuthExpiredException(result.optErrorMessage("登录状态已过期，请重新登录"));
    }
    if (!result.isOk()) {
      throw new IOException(result.optErrorMessage("获取房间信息失败"));
    }
    JSONObject json = new JSONObject(result.body);
    JSONObject roomJson = json.has("room") && json.optJSONObject("room") != null
        ? json.optJSONObject("room")
        : json;
    Models.RoomInfo room = Models.parseRoomJson(roomJson);
    if (room.memberCount <= 0 && json.has("member_count")) {
      room.memberCount = Math.max(0, json.optInt("member_count", 0));
    }
    if (room.onlineCount <= 0 && json.has("online_count")) {
      room.onlineCount = Math.max(0, json.optInt("online_count", 0));
    }
    return room;
  }

  /** The newest app version the server offers: {"version_code": n, "version_name": "x.y.z"}. */
  public static JSONObject fetchLatestVersion(Context context) throws Exception {
    HttpResult result =
        requestJson(context, "GET", "https://app-server.example/api/app/version", null);
    if (!result.isOk()) {
      throw new IOException(result.optErrorMessage("HTTP " + result.code));
    }
    return new JSONObject(result.body);
  }

  /**
   * Only 401 throws. Other failures come back as a result with ok false, the HTTP status, the
   * requested token and a message; a 404 gets a fixed hint that the service has not returned a
   * member list yet. On 2xx, the parsed result gets the status, falls back to the requested token,
   * and gets a retry hint when parsing failed without a message.
   */
  public static Models.RoomMembersResult fetchRoomMembers(
      Context context, String roomToken) throws Exception {
    HttpResult result =
        requestJson(
            context,
            "GET",
            "https://app-server.example/api/rooms/" + Uri.encode(roomToken) + "/members",
            null);
    if (result.code == 401) {
      throw new AuthExpiredException(result.optErrorMessage("登录状态已过期，请重新登录"));
    }
    if (!result.isOk()) {
      Models.RoomMembersResult failed = new Models.RoomMembersResult();
      failed.ok = false;
      failed.httpStatus = result.code;
      failed.roomToken = roomToken != null ? roomToken : "";
      failed.errorMessage =
          result.code == 404
              ? "当前服务暂未返回成员列表，请稍后重试"
              : result.optErrorMessage("成员信息加载失败");
      return failed;
    }
    Models.RoomMembersResult members = RoomMembersHelper.parseMembersJson(result.body);
    members.httpStatus = result.code;
    if (members.roomToken.isEmpty() && roomToken != null) {
      members.roomToken = roomToken;
    }
    if (!members.ok && members.errorMessage.isEmpty()) {
      members.errorMessage = "成员信息解析失败，请点击重试";
    }
    return members;
  }

  /**
   * before_id and after_id are appended only when positive, so 0 disables either bound, and limit
   * is sent as given. The body may be a bare array or an object holding "messages" or "items".
   * Non-object entries are skipped. The list is always sorted by ascending id, whatever order the
   * server used: ids 30, 29, 28 come back as 28, 29, 30.
   */
  public static List<Models.ChatMessage> fetchMessages(
      Context context, String roomToken, int limit, long beforeId, long afterId) throws Exception {
    StringBuilder url =
        new StringBuilder("https://app-server.example/api/rooms/")
            .append(Uri.encode(roomToken))
            .append("/messages?limit=")
            .append(limit);
    if (beforeId > 0) {
      url.append("&before_id=").append(beforeId);
    }
    if (afterId > 0) {
      url.append("&after_id=").append(afterId);
    }
    HttpResult result = requestJson(context, "GET", url.toString(), null);
    if (result.code == 401) {
      throw new AuthExpiredException(result.optErrorMessage("登录状态已过期，请重新登录"));
    }
    if (!result.isOk()) {
      throw new IOException(result.optErrorMessage("加载消息失败"));
    }
    String body = result.body.trim();
    JSONArray messages;
    if (body.startsWith("[")) {
      messages = new JSONArray(body);
    } else {
      JSONObject json = new JSONObject(body);
      messages = json.optJSONArray("messages");
      if (messages == null) {
        messages = json.optJSONArray("items");
      }
    }
    List<Models.ChatMessage> list = new ArrayList<>();
    if (messages != null) {
      for (int i = 0; i < messages.length(); i++) {
        JSONObject item = messages.optJSONObject(i);
        if (item != null) {
          list.add(Models.parseMessageJson(item, roomToken));
        }
      }
    }
    Collections.sort(list, (a, b) -> Long.compare(a.id, b.id));
    return list;
  }

  /**
   * Defaults to no reply target (0) and public visibility.
   */
  public static Models.ChatMessage sendTextMessage(
      Context context, String roomToken, String content, boolean adminMode) throws Exception {
    return sendTextMessage(context, roomToken, content, adminMode, 0L, "public");
  }

  /**
   * Defaults to public visibility.
   */
  public static Models.ChatMessage sendTextMessage(
      Context context, String roomToken, String content, boolean adminMode, long replyToId)
      throws Exception {
    return sendTextMessage(
        context, roomToken, content, adminMode, replyToId, "public");
  }

  /**
   * as_staff is sent only in admin mode. Visibility is sent only for admin mode and only as
   * "admin_only", matched ignoring case. Any other value, including "public", leaves the field
   * out, since a message without it counts as public. The send timeouts (8 s connect, 12 s read)
   * replace the defaults. A 2xx whose body cannot be parsed returns null instead of throwing.
   */
  public static Models.ChatMessage sendTextMessage(
      Context context,
      String roomToken,
      String content,
      boolean adminMode,
      long replyToId,
      String visibility) throws Exception {
    JSONObject body = new JSONObject();
    body.put("content", content);
    if (adminMode) {
      body.put("as_staff", true);
    }
    if (replyToId > 0) {
      body.put("reply_to_id", replyToId);
    }
    if (adminMode && visibility != null && !visibility.trim().isEmpty()) {
      if ("admin_only".equalsIgnoreCase(visibility.trim())) {
        body.put("visibility", "admin_only");
      }
    }
    HttpResult result =
        requestJson(
            context,
            "POST",
            "https://app-server.example/api/rooms/" + Uri.encode(roomToken) + "/messages",
            body.toString(),
            TEXT_SEND_CONNECT_TIMEOUT_MS,
            TEXT_SEND_READ_TIMEOUT_MS);
    if (result.code == 401) {
      throw new AuthExpiredException(result.optErrorMessage("登录状态已过期，请重新登录"));
    }
    if (!result.isOk()) {
      throw new IOException(result.optErrorMessage("发送消息失败"));
    }
    return parseSentMessage(result.body, roomToken);
  }

  /**
   * Invalid arguments throw before any network call. Success always returns true; every failure
   * throws, with 401 as AuthExpiredException and anything else as IOException.
   */
  public static boolean deleteRoomMessage(Context context, String roomToken, long messageId)
      throws Exception {
    if (roomToken == null || roomToken.trim().isEmpty() || messageId <= 0) {
      throw new IOException("无效的消息参数");
    }
    HttpResult result =
        requestJson(
            context,
            "DELETE",
            "https://app-server.example/api/rooms/"
                + Uri.encode(roomToken)
                + "/messages/"
                + messageId,
            null,
            TEXT_SEND_CONNECT_TIMEOUT_MS,
            TEXT_SEND_READ_TIMEOUT_MS);
    if (result.code == 401) {
      throw new AuthExpiredException(result.optErrorMessage("登录状态已过期，请重新登录"));
    }
    if (!result.isOk()) {
      throw new IOException(result.optErrorMessage("删除消息失败"));
    }
    return true;
  }

  /**
   * Defaults to public visibility.
   */
  public static Models.ChatMessage sendFileMessage(
      Context context,
      String roomToken,
      String fileName,
      String mimeType,
      File sourceFile,
      boolean adminMode) throws Exception {
    return sendFileMessage(
        context, roomToken, fileName, mimeType, sourceFile, adminMode, "public");
  }

  /**
   * Streams a file from disk as a multipart upload without holding it in memory. The prefix parts,
   * the file bytes and the closing boundary are written in order, with the total length declared
   * up front. Admin mode adds an as_staff part, plus a visibility part only for "admin_only".
   * Double quotes in the file name become "_" so the quoted filename stays well-formed, and the
   * file name is written as UTF-8 while the other header text is ASCII.
   */
  public static Models.ChatMessage sendFileMessage(
      Context context,
      String roomToken,
      String fileName,
      String mimeType,
      File sourceFile,
      boolean adminMode,
      String visibility) throws Exception {
    if (sourceFile == null || !sourceFile.isFile()) {
      throw new IOException("无法读取所选文件");
    }
    // A fresh random boundary on each request keeps the boundary text from appearing inside the
    // file content.
    final String boundary = "----JianqiaoBoundary" + UUID.randomUUID().toString().replace("-", "");
    final String urlText = "https://app-server.example/api/rooms/" + Uri.encode(roomToken) + "/messages";
    final String safeName =
        (fileName != null && !fileName.isEmpty()) ? fileName.replace("\"", "_") : "attachment.bin";
    final String safeMime =
        (mimeType != null && !mimeType.isEmpty()) ? mimeType : "application/octet-stream";

    // The multipart prefix is built up front so the body can be streamed with a fixed length.
    ByteArrayOutputStream prefixBuffer = new ByteArrayOutputStream();
    if (adminMode) {
      prefixBuffer.write(("--" + boundary + "\r\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII));
      prefixBuffer.write("Content-Disposition: form-data; name=\"as_staff\"\r\n\r\ntrue\r\n".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
      if (visibility != null && !visibility.trim().isEmpty()
          && "admin_only".equalsIgnoreCase(visibility.trim())) {
        prefixBuffer.write(("--" + boundary + "\r\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        prefixBuffer.write("Content-Disposition: form-data; name=\"visibility\"\r\n\r\nadmin_only\r\n".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
      }
    }
    prefixBuffer.write(("--" + boundary + "\r\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    prefixBuffer.write(
        ("Content-Disposition: form-data; name=\"file\"; filename=\"")
            .getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    prefixBuffer.write(safeName.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    prefixBuffer.write(("\"\r\nContent-Type: " + safeMime + "\r\n\r\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    byte[] prefix = prefixBuffer.toByteArray();
    // The closing delimiter is always 60 bytes: 4 for "\r\n--", 52 for the boundary (a
    // 20-character prefix plus 32 hex digits) and 4 for "--\r\n".
    byte[] suffix = ("\r\n--" + boundary + "--\r\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    // Fixed-length streaming requires this to match the bytes written exactly. For example, a
    // 200-byte prefix, a 1,000,000-byte file and the 60-byte suffix declare 1,000,260. If the file
    // changes size before the copy loop ends, the write fails.
    long contentLength = prefix.length + sourceFile.length() + suffix.length;

    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(urlText).openConnection();
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(10000);
      // The 90-second read timeout allows for the server to finish receiving and storing a large
      // upload before it replies.
      conn.setReadTimeout(90000);
      conn.setDoOutput(true);
      conn.setFixedLengthStreamingMode(contentLength);
      conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      conn.setRequestProperty("User-Agent", USER_AGENT);
      applyAuthHeaders(context, conn);

      try (OutputStream os = conn.getOutputStream()) {
        os.write(prefix);
        try (FileInputStream fis = new FileInputStream(sourceFile)) {
          byte[] buf = new byte[16384];
          int n;
          while ((n = fis.read(buf)) > 0) {
            os.write(buf, 0, n);
          }
        }
        os.write(suffix);
        os.flush();
      }
      // Cookies are synced after the body is written and before the status is read, the same order
      // requestJson uses.
      syncCookiesFromConnection(context, conn);
      int code = conn.getResponseCode();
      // Error codes of 400 and above have their body on the error stream. readStream returns ""
      // when that stream is null.
      String body = readStream(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
      HttpResult result = new HttpResult(code, body);
      if (code == 401) {
        throw new AuthExpiredException(result.optErrorMessage("登录状态已过期，请重新登录"));
      }
      if (!result.isOk()) {
        throw new IOException(result.optErrorMessage("发送附件失败"));
      }
      return parseSentMessage(result.body, roomToken);
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  /**
   * Uploads an in-memory byte array. No fixed length is declared, so HttpURLConnection builds the
   * body itself before sending. This variant never sends a visibility part, and a null fileBytes
   * makes the write throw NullPointerException. Its timeouts are 15 s connect and 60 s read.
   */
  public static Models.ChatMessage sendFileMessage(
      Context context,
      String roomToken,
      String fileName,
      String mimeType,
      byte[] fileBytes,
      boolean adminMode) throws Exception {
    String boundary = "----JianqiaoBoundary" + UUID.randomUUID().toString().replace("-", "");
    String urlText = "https://app-server.example/api/rooms/" + Uri.encode(roomToken) + "/messages";
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(urlText).openConnection();
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(60000);
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      conn.setRequestProperty("User-Agent", USER_AGENT);
      applyAuthHeaders(context, conn);

      try (DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
        if (adminMode) {
          out.writeBytes("--" + boundary + "\r\n");
          out.writeBytes("Content-Disposition: form-data; name=\"as_staff\"\r\n\r\n");
          out.writeBytes("true\r\n");
        }
        String safeName =
            (fileName != null && !fileName.isEmpty()) ? fileName.replace("\"", "_") : "attachment.bin";
        String safeMime =
            (mimeType != null && !mimeType.isEmpty()) ? mimeType : "application/octet-stream";
        out.writeBytes("--" + boundary + "\r\n");
        // writeBytes keeps the low byte of each char, so the ISO-8859-1 view emits the UTF-8 bytes.
        out.writeBytes(
            "Content-Disposition: form-data; name=\"file\"; filename=\""
                + new String(safeName.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                    java.nio.charset.StandardCharsets.ISO_8859_1)
                + "\"\r\n");
        out.writeBytes("Content-Type: " + safeMime + "\r\n\r\n");
        out.write(fileBytes);
        out.writeBytes("\r\n--" + boundary + "--\r\n");
        out.flush();
      }
      syncCookiesFromConnection(context, conn);
      int code = conn.getResponseCode();
      String body = readStream(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
      HttpResult result = new HttpResult(code, body);
      if (code == 401) {
        throw new AuthExpiredException(result.optErrorMessage("登录状态已过期，请重新登录"));
      }
      if (!result.isOk()) {
        throw new IOException(result.optErrorMessage("发送附件失败"));
      }
      return parseSentMessage(result.body, roomToken);
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  /**
   * Downloads a resource with the same auth headers as API calls and returns its whole body in
   * memory. Only status 200 counts as success. Any other status, including other 2xx codes, and
   * any exception return null. Unlike the API calls, no Set-Cookie headers are synced here.
   */
  public static byte[] fetchBytes(Context context, String urlText) {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(urlText).openConnection();
      conn.setRequestMethod("GET");
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(20000);
      conn.setRequestProperty("User-Agent", USER_AGENT);
      applyAuthHeaders(context, conn);
      int code = conn.getResponseCode();
      if (code != 200) {
        return null;
      }
      try (InputStream in = conn.getInputStream();
          ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
          out.write(buf, 0, n);
        }
        return out.toByteArray();
      }
    } catch (Exception ignored) {
      return null;
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  /**
   * Accepts either {"message":{...}} or the message object itself. Any parse failure, such as an
   * empty body, returns null, so the send methods can return null after a 2xx.
   */
  private static Models.ChatMessage parseSentMessage(String body, String roomToken) {
    try {
      JSONObject json = new JSONObject(body);
      JSONObject messageJson =
          json.has("message") && json.optJSONObject("message") != null ? json.optJSONObject("message") : json;
      return Models.parseMessageJson(messageJson, roomToken);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Default timeouts of 12 s to connect and 20 s to read for ordinary API calls.
   */
  private static HttpResult requestJson(Context context, String method, String urlText, String body) {
    return requestJson(
        context,
        method,
        urlText,
        body,
        12000,
        20000);
  }

  /**
   * Never throws. The steps run in a fixed order: configure the connection, attach auth headers,
   * write a UTF-8 JSON body only when body is non-null (GET and DELETE pass null), sync cookies,
   * then read the status and response text. Auth headers must be set before the output stream is
   * opened, because request properties cannot change after connecting.
   */
  private static HttpResult requestJson(
      Context context,
      String method,
      String urlText,
      String body,
      int connectTimeoutMs,
      int readTimeoutMs) {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(urlText).openConnection();
      conn.setRequestMethod(method);
      conn.setConnectTimeout(connectTimeoutMs);
      conn.setReadTimeout(readTimeoutMs);
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("User-Agent", USER_AGENT);
      applyAuthHeaders(context, conn);
      if (body != null) {
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        try (OutputStream os = conn.getOutputStream()) {
          os.write(out);
          os.flush();
        }
      }
      syncCookiesFromConnection(context, conn);
      int code = conn.getResponseCode();
      String resp = readStream(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
      return new HttpResult(code, resp);
    } catch (Exception e) {
      // Network failures are reported as status 0 with a JSON error body.
      String message =
          e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
      // JSONObject.quote escapes the message, so the body is valid JSON and optErrorMessage can
      // surface the underlying exception text.
      return new HttpResult(0, "{\"error\":" + JSONObject.quote(message) + "}");
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  /**
   * Returns "" for a null stream, which getErrorStream can give, and also on any read error. Lines
   * are decoded as UTF-8 and appended without their line terminators, so the returned text
   * contains no line breaks.
   */
  private static String readStream(InputStream in) {
    if (in == null) {
      return "";
    }
    try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = br.readLine()) != null) {
        sb.append(line);
      }
      return sb.toString();
    } catch (Exception ignored) {
      return "";
    }
  }
}
