/*
 * Maps a sender's name and role string to a RoleKind, and then to an AvatarSpec holding label text
 * and an ARGB color. resolve trims the name and classifies it through resolveRoleKind. AI and
 * OFFICIAL senders get fixed accent colors. Members get a MEMBER_PALETTE entry picked by
 * Models.avatarColorIndex from the name, or from a fallback key when there is no name. Labels come
 * from Models.avatarText, except for the fixed "AI" label.
 */
package cn.fenritec.jianqiao

/**
 * 会话页头像的角色归类与占位展示（JVM 可测）。
 *
 * 角色优先级：AI > OFFICIAL > MEMBER。其中 OFFICIAL 默认显示「小旭」。
 */
object ChatAvatarHelper {

    enum class RoleKind { AI, OFFICIAL, MEMBER }

    data class AvatarSpec(
        val label: String,
        val colorArgb: Int,
        val roleKind: RoleKind
    )

    /**
     * The palette size is passed as the bound to Models.avatarColorIndex, so adding or removing
     * entries changes the bound used to pick a member's color.
     */
    val MEMBER_PALETTE: IntArray = intArrayOf(
        0xFF2563EB.toInt(),
        0xFF4F46E5.toInt(),
        0xFF0284C7.toInt(),
        0xFF7C3AED.toInt(),
        0xFF0D7A6F.toInt(),
        0xFF4B586E.toInt(),
        0xFFE11D48.toInt()
    )

    const val COLOR_AI_ACCENT: Int = 0xFF059669.toInt()
    const val COLOR_OFFICIAL_ACCENT: Int = 0xFFD97706.toInt()

    @JvmStatic
    fun resolveRoleKind(senderName: String?, senderRole: String?): RoleKind {
        /**
         * The role is matched after trimming and lowercasing. A null role becomes empty, so only
         * the name can decide the kind.
         */
        val role = senderRole?.trim()?.lowercase().orEmpty()
        val name = senderName?.trim().orEmpty()
        /**
         * The AI branch is tested first. For example, a name containing 助手 with role "admin"
         * becomes AI, not OFFICIAL.
         */
        return when {
            role == "ai" || role == "assistant" || role == "bot" || name.contains("助手") ->
                RoleKind.AI
            role == "staff" || role == "admin" || name == "小旭" ->
                RoleKind.OFFICIAL
            else -> RoleKind.MEMBER
        }
    }

    @JvmStatic
    @JvmOverloads
    fun resolve(
        senderName: String?,
        senderRole: String?,
        isMine: Boolean = false
    ): AvatarSpec {
        val name = senderName?.trim().orEmpty()
        val roleKind = resolveRoleKind(name, senderRole)
        return when (roleKind) {
            RoleKind.AI -> AvatarSpec(
                label = when {
                    name.isEmpty() -> "AI"
                    // These common assistant names collapse to the fixed "AI" label. Any other AI
                    // name, such as 合同助手, goes through Models.avatarText.
                    name == "项目助手" || name.equals("AI", ignoreCase = true) || name.equals("AI助手", ignoreCase = true) -> "AI"
                    else -> Models.avatarText(name)
                },
                colorArgb = COLOR_AI_ACCENT,
                roleKind = roleKind
            )
            RoleKind.OFFICIAL -> AvatarSpec(
                label = Models.avatarText(if (name.isNotEmpty()) name else "小旭"),
                colorArgb = COLOR_OFFICIAL_ACCENT,
                roleKind = roleKind
            )
            RoleKind.MEMBER -> {
                // The label fallback and the palette key are separate. An unnamed self user shows
                // 我 and uses the key self_user; an unnamed peer shows 成员 and uses the key
                // peer_member.
                val displaySource = name.ifEmpty { if (isMine) "我" else "成员" }
                val paletteKey = name.ifEmpty { if (isMine) "self_user" else "peer_member" }
                val index = Models.avatarColorIndex(paletteKey, MEMBER_PALETTE.size)
                AvatarSpec(
                    label = Models.avatarText(displaySource),
                    colorArgb = MEMBER_PALETTE[index],
                    roleKind = roleKind
                )
            }
        }
    }
}
