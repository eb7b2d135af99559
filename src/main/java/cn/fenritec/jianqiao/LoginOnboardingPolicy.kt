/*
 * Applies login and onboarding rules: sorting SMS send errors into invite-related kinds, pulling a
 * room token out of pasted text, checking nickname input and choosing where to land after login.
 * Every function trims its input and treats null as empty before matching, then returns a plain
 * value (enum, string or small data class) for the caller to act on. Nothing is kept between
 * calls.
 */
package cn.fenritec.jianqiao

/**
 * 登录 / 分享链接相关的策略。
 */
object LoginOnboardingPolicy {

    const val MAX_NICKNAME_LENGTH = 32

    const val CODE_SMS_ACCESS_DENIED = "SMS_ACCESS_DENIED"
    const val REASON_MISSING_INVITE = "missing_invite"
    const val REASON_INVALID_INVITE = "invalid_invite"

    /**
     * Used with containsMatchIn, so an 11-digit run starting with 1 then 3 to 9 is caught anywhere
     * inside the nickname.
     */
    private val CHINA_MOBILE_EMBEDDED_REGEX = Regex("""1[3-9]\d{9}""")
    /**
     * Unanchored, so the first /r/ segment in the text wins; a longer run of allowed characters
     * yields only its first 64.
     */
    private val ROOM_URL_TOKEN_REGEX = Regex("""/r/([A-Za-z0-9_-]{4,64})""")
    /**
     * Bare tokens need at least 8 characters, stricter than the 4 allowed after /r/, and must make
     * up the whole input.
     */
    private val RAW_TOKEN_REGEX = Regex("""^[A-Za-z0-9_-]{8,64}$""")

    enum class SmsSendErrorKind {
        NEED_INVITE_URL,
        INVALID_INVITE_URL,
        NORMAL_ERROR
    }

    data class NicknameValidationResult(
        val valid: Boolean,
        val normalized: String,
        val errorMessage: String
    )

    data class PostLoginLanding(
        val action: LandingAction,
        val singleRoom: Models.RoomInfo? = null
    )

    enum class LandingAction {
        PROMPT_NICKNAME,
        OPEN_SINGLE_ROOM,
        OPEN_ROOM_LIST
    }

    /**
     * 将短信发送错误归类。
     * 优先按 reason 识别，其次为 SMS_ACCESS_DENIED 且无 reason，或 403 + code SMS_ACCESS_DENIED。
     */
    @JvmStatic
    fun classifySmsSendError(httpCode: Int, code: String?, reason: String?): SmsSendErrorKind {
        // Code is compared upper-cased and reason lower-cased, so "sms_access_denied" and
        // "Invalid_Invite" still match.
        val normalizedCode = code.orEmpty().trim().uppercase()
        val normalizedReason = reason.orEmpty().trim().lowercase()
        if (normalizedReason == REASON_INVALID_INVITE) {
            return SmsSendErrorKind.INVALID_INVITE_URL
        }
        if (normalizedReason == REASON_MISSING_INVITE) {
            return SmsSendErrorKind.NEED_INVITE_URL
        }
        if (normalizedCode == CODE_SMS_ACCESS_DENIED && normalizedReason.isEmpty()) {
            return SmsSendErrorKind.NEED_INVITE_URL
        }
        // The previous check already handles an empty reason, so this adds only cases with some
        // other reason, e.g. 403 with reason "quota" still needs an invite.
        if (httpCode == 403 && normalizedCode == CODE_SMS_ACCESS_DENIED) {
            return SmsSendErrorKind.NEED_INVITE_URL
        }
        return SmsSendErrorKind.NORMAL_ERROR
    }

    /**
     * 从用户粘贴内容中提取房间 token。
     * 支持含 /r/{token} 的链接或裸 token。
     */
    @JvmStatic
    fun extractRoomTokenFromInput(raw: String?): String {
        val input = raw?.trim().orEmpty()
        if (input.isEmpty()) return ""
        // E.g. "see /r/abcd here" gives "abcd"; a bare "abc" fails both patterns and returns an
        // empty string.
        val fromUrl = ROOM_URL_TOKEN_REGEX.find(input)?.groupValues?.get(1)
        if (!fromUrl.isNullOrEmpty()) {
            return fromUrl
        }
        if (RAW_TOKEN_REGEX.matches(input)) {
            return input
        }
        return ""
    }

    @JvmStatic
    fun isFullRoomUrl(raw: String?): Boolean {
        val input = raw?.trim().orEmpty()
        // Any http or https prefix counts even without a /r/ path, and any text containing /r/
        // counts even without a scheme.
        return input.startsWith("http://", ignoreCase = true) ||
            input.startsWith("https://", ignoreCase = true) ||
            input.contains("/r/")
    }

    @JvmStatic
    fun validateNicknameInput(raw: String?): NicknameValidationResult {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) {
            return NicknameValidationResult(false, "", "请输入您的称呼或昵称")
        }
        // Length is the trimmed String length, so 33 characters fail and 32 pass; failed results
        // still carry the trimmed text as normalized.
        if (trimmed.length > MAX_NICKNAME_LENGTH) {
            return NicknameValidationResult(false, trimmed, "昵称长度不能超过 $MAX_NICKNAME_LENGTH 个字符")
        }
        if (CHINA_MOBILE_EMBEDDED_REGEX.containsMatchIn(trimmed)) {
            return NicknameValidationResult(false, trimmed, "昵称不能包含完整的 11 位手机号")
        }
        return NicknameValidationResult(true, trimmed, "")
    }

    @JvmStatic
    fun resolvePostLoginLanding(
        isAdmin: Boolean,
        needNickname: Boolean,
        rooms: List<Models.RoomInfo?>?
    ): PostLoginLanding {
        // For non-admins the nickname prompt comes before any room choice; admins skip both the
        // prompt and the single-room jump.
        if (!isAdmin && needNickname) {
            return PostLoginLanding(LandingAction.PROMPT_NICKNAME, null)
        }
        if (!isAdmin && rooms != null) {
            // Only unarchived rooms with a non-blank token count; exactly one opens directly,
            // while zero, several or a null list go to the room list.
            val valid = rooms.filterNotNull().filter { !it.archived && !it.token.isNullOrBlank() }
            if (valid.size == 1) {
                return PostLoginLanding(LandingAction.OPEN_SINGLE_ROOM, valid[0])
            }
        }
        return PostLoginLanding(LandingAction.OPEN_ROOM_LIST, null)
    }
}
