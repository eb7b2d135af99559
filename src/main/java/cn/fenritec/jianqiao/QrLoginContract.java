/*
 * Turns the raw text of a scanned login QR code into a validated id, and turns the HTTP status and
 * JSON body of the scan and confirm calls into flat result objects. The id parser never throws:
 * any mismatch yields an empty string. Both response parsers share one pattern. Success needs a
 * 2xx status plus an "ok" flag that defaults to true, and server error text takes priority. When a
 * call failed without server text, a user-facing message is chosen from the status code or error
 * code, checked in a fixed order.
 */
package cn.fenritec.jianqiao;

import org.json.JSONObject;

/**
 * QR 跨端登录的 URL 解析 + 状态解析。
 * <p>
 * 涵盖：
 * <ul>
 *   <li>从 {@code jianqiao://qr-login?id=...} 中安全提取 qr_id；</li>
 *   <li>{@link #parseScanResult(int, String)} —— 扫码响应分类；</li>
 *   <li>{@link #parseConfirmResult(int, String)} —— 授权确认响应分类。</li>
 * </ul>
 * 解析层只产生结构化数据 + 用户可读文案，UI／网络／导航由调用方负责。
 */
public final class QrLoginContract {

    private static final String PREFIX = "jianqiao://qr-login?";

    private QrLoginContract() {
    }

    /**
     * 安全解析 qr_id：
     * <ul>
     *   <li>校验合法字符 [a-zA-Z0-9_\-]，长度 8-128；</li>
     *   <li>任意异常或非法输入返回空串，绝不抛异常。</li>
     * </ul>
     */
    public static String parseQrLoginId(String rawInput) {
        if (rawInput == null) return "";
        String text = rawInput.trim();
        // Input equal to the bare prefix or shorter is rejected before matching, so there is
        // always at least one query character.
        if (text.length() <= PREFIX.length()) return "";
        if (!text.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) return "";

        String query = text.substring(PREFIX.length());
        int hashIndex = query.indexOf('#');
        if (hashIndex >= 0) query = query.substring(0, hashIndex);

        // Values are not URL-decoded, so a percent-encoded id fails the character check in
        // isSafeQrId.
        String[] parts = query.split("&");
        for (String candidate : parts) {
            int eqIndex = candidate.indexOf('=');
            // Skips parts with no '=' or an empty key, such as "=abc" or "flag".
            if (eqIndex <= 0) continue;
            String key = candidate.substring(0, eqIndex).trim();
            // The key match is exact and case-sensitive after trimming, so "ID=..." is ignored.
            if (!"id".equals(key)) continue;
            String value = candidate.substring(eqIndex + 1).trim();
            // The first "id" parameter decides the outcome; an invalid first id returns an empty
            // string even if a later "id" would pass.
            return isSafeQrId(value) ? value : "";
        }
        return "";
    }

    private static boolean isSafeQrId(String value) {
        if (value == null) return false;
        int length = value.length();
        // Length check first: 8 to 128 characters, both ends inclusive.
        if (length < 8 || length > 128) return false;
        for (int i = 0; i < length; ++i) {
            char ch = value.charAt(i);
            boolean ok = (ch >= 'a' && ch <= 'z')
                    || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9')
                    || ch == '_' || ch == '-';
            if (!ok) return false;
        }
        return true;
    }

    /**
     * 解析扫码请求的 HTTP 响应分类结果。
     * 输出 {@link QrScanResult} 字段，UI 直接消费。
     */
    public static QrScanResult parseScanResult(int httpStatus, String responseBody) {
        QrScanResult result = new QrScanResult();
        result.httpStatus = httpStatus;
        // A non-2xx status forces ok to false even when the body says "ok": true.
        boolean httpOk = httpStatus >= 200 && httpStatus < 300;
        try {
            // A null or empty body makes the JSON constructor throw, which the catch below turns
            // into ok = false with every other field left at its default.
            JSONObject json = new JSONObject(responseBody == null ? "" : responseBody);
            // A 2xx response without an "ok" key counts as success.
            result.ok = httpOk && json.optBoolean("ok", true);
            result.qrId = json.optString("qr_id", "");
            result.clientType = json.optString("client_type", "");
            result.deviceName = json.optString("device_name", "");
            result.role = json.optString("role", "");
            result.displayName = json.optString("display_name", "");
            result.expiresIn = json.optInt("expires_in", 0);
            result.errorCode = json.optString("code", "");
            // "error" takes priority and "message" is the fallback; when neither is present the
            // message stays empty and gets a local default below.
            result.errorMessage = json.optString("error", json.optString("message", ""));
        } catch (Exception ex) {
            result.ok = false;
        }

        // The branches are checked in order, so a 409 response carrying code "QR_EXPIRED" gets the
        // already-scanned text, not the expired one.
        if (!result.ok && result.errorMessage.isEmpty()) {
            if (httpStatus == 401 || "UNAUTHORIZED".equalsIgnoreCase(result.errorCode)) {
                result.errorMessage = "当前登录态已失效，请重新登录 App";
            } else if (httpStatus == 409 || "QR_ALREADY_SCANNED".equalsIgnoreCase(result.errorCode)) {
                result.errorMessage = "该二维码已被其他设备扫描，请刷新电脑端二维码";
            } else if (httpStatus == 410 || "QR_EXPIRED".equalsIgnoreCase(result.errorCode)) {
                result.errorMessage = "二维码已过期，请刷新电脑端二维码后重试";
            } else if (httpStatus > 0) {
                result.errorMessage = "扫码校验失败 (HTTP " + httpStatus + ")";
            } else {
                result.errorMessage = "网络异常，扫码校验失败";
            }
        }
        return result;
    }

    /**
     * 解析授权确认请求的 HTTP 响应分类。
     */
    public static QrConfirmResult parseConfirmResult(int httpStatus, String responseBody) {
        // Same parsing pattern as parseScanResult, reading only status, role and the error fields.
        QrConfirmResult result = new QrConfirmResult();
        result.httpStatus = httpStatus;
        boolean httpOk = httpStatus >= 200 && httpStatus < 300;
        try {
            JSONObject json = new JSONObject(responseBody == null ? "" : responseBody);
            result.ok = httpOk && json.optBoolean("ok", true);
            result.status = json.optString("status", "");
            result.role = json.optString("role", "");
            result.errorCode = json.optString("code", "");
            result.errorMessage = json.optString("error", json.optString("message", ""));
        } catch (Exception ex) {
            result.ok = false;
        }

        // A 403 status or "QR_ACTOR_MISMATCH" code is checked first and gets the account-mismatch
        // text; 409 and 410 follow, in that order.
        if (!result.ok && result.errorMessage.isEmpty()) {
            if (httpStatus == 403 || "QR_ACTOR_MISMATCH".equalsIgnoreCase(result.errorCode)) {
                result.errorMessage = "当前账号与扫码身份不一致，授权已拒绝";
            } else if (httpStatus == 409 || "QR_NOT_SCANNED".equalsIgnoreCase(result.errorCode)) {
                result.errorMessage = "二维码状态异常，请重新扫码";
            } else if (httpStatus == 410 || "QR_EXPIRED".equalsIgnoreCase(result.errorCode)) {
                result.errorMessage = "二维码已过期，请刷新电脑端二维码后重试";
            } else if (httpStatus > 0) {
                result.errorMessage = "授权确认失败 (HTTP " + httpStatus + ")";
            } else {
                result.errorMessage = "网络异常，授权确认失败";
            }
        }
        return result;
    }

    // === 解析结果值对象 =======================================================

    public static final class QrScanResult {
        /**
         * Every field is public and mutable, and the string fields start empty, never null, so UI
         * code can read them without null checks.
         */
        public int httpStatus;
        public boolean ok;
        public String qrId = "";
        /** desktop / web / 未知；UI 显示时再映射为中文文案。 */
        public String clientType = "";
        public String deviceName = "";
        /** 角色原始码：admin / user / 空。 */
        public String role = "";
        public String displayName = "";
        public int expiresIn = 0;
        public String errorCode = "";
        public String errorMessage = "";

        /**
         * Any value other than desktop or web, including empty, falls back to the generic computer
         * label.
         */
        public String clientTypeLabel() {
            if ("desktop".equalsIgnoreCase(clientType)) return "Windows 桌面端";
            if ("web".equalsIgnoreCase(clientType)) return "网页端";
            return "电脑端";
        }

        /**
         * Unknown or empty roles map to an empty string, so callers can check for an empty label
         * and leave the role out.
         */
        public String roleLabel() {
            if ("admin".equalsIgnoreCase(role)) return "管理员";
            if ("user".equalsIgnoreCase(role)) return "客户";
            return "";
        }
    }

    /**
     * Filled only by parseConfirmResult; string fields start empty, as in QrScanResult.
     */
    public static final class QrConfirmResult {
        public int httpStatus;
        public boolean ok;
        public String status = "";
        public String role = "";
        public String errorCode = "";
        public String errorMessage = "";
    }
}
