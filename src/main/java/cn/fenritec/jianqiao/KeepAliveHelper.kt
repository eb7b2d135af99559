/*
 * Maps a device manufacturer string to a small set of vendor brands, and from that brand builds
 * ordered lists of settings Intents, explicit auto-start component targets and a user-facing guide
 * text. detectVendor is the single place where the brand is chosen. resolveVendorAutoStartTargets,
 * buildVendorAutoStartIntents and buildLockTaskGuideText all go through it, so adding a brand
 * means adding a branch to each of their when expressions. The object also holds timing constants,
 * a battery-optimization status check that reports false on any failure, a test for system events
 * and a doubling reconnect backoff capped at MAX_RECONNECT_BACKOFF_MS. It keeps no mutable state.
 */
package cn.fenritec.jianqiao

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * 后台保活辅助工具（KeepAliveHelper）。
 *
 * 提供厂商识别、各类设置页 Intent 构造、保活指南文案与重连退避计算。
 */
object KeepAliveHelper {

  // ------------------------------------------------------------
  // 常量
  // ------------------------------------------------------------

  /** 周期保活任务 jobId。 */
  const val KEEP_ALIVE_JOB_ID: Int = 2043

  /** 周期保活间隔（毫秒）。 */
  const val KEEP_ALIVE_INTERVAL_MS: Long = 15L * 60L * 1000L

  /** 初始重连退避（毫秒）。 */
  const val INITIAL_RECONNECT_BACKOFF_MS: Long = 2_000L

  /** 最大重连退避（毫秒）。 */
  const val MAX_RECONNECT_BACKOFF_MS: Long = 30_000L

  /** 通知唤醒锁超时时长（毫秒）。 */
  const val NOTIFY_WAKELOCK_TIMEOUT_MS: Long = 3_000L

  // ------------------------------------------------------------
  // 国产 ROM 品牌识别
  // ------------------------------------------------------------

  enum class VendorBrand {
    /**
     * GENERIC is the fallback for blank or unrecognised manufacturers and yields no explicit
     * component targets.
     */
    XIAOMI, HUAWEI, OPPO, VIVO, GENERIC,
  }

  @JvmStatic
  fun detectVendor(manufacturer: String?): VendorBrand {
    // Trimming and lowercasing make the substring tests case-insensitive, and a null manufacturer
    // becomes the empty string.
    val m = manufacturer?.trim()?.lowercase().orEmpty()
    if (m.isEmpty()) return VendorBrand.GENERIC
    // Branches are tested top to bottom and the first substring match wins, so a string containing
    // tokens of two brands takes the earlier one.
    return when {
      m.contains("xiaomi") || m.contains("redmi") || m.contains("poco") ||
        m.contains("blackshark") -> VendorBrand.XIAOMI
      m.contains("huawei") || m.contains("honor") -> VendorBrand.HUAWEI
      m.contains("oppo") || m.contains("realme") || m.contains("oneplus") -> VendorBrand.OPPO
      m.contains("vivo") || m.contains("iqoo") -> VendorBrand.VIVO
      else -> VendorBrand.GENERIC
    }
  }

  // ------------------------------------------------------------
  // 厂商自启动白名单组件
  // ------------------------------------------------------------

  data class VendorComponentTarget(
    val packageName: String,
    val className: String,
    val label: String,
  )

  /**
   * 针对各大品牌，返回可直接跳转的自启动管理入口候选列表。
   */
  @JvmStatic
  fun resolveVendorAutoStartTargets(manufacturer: String?): List<VendorComponentTarget> {
    /**
     * buildVendorAutoStartIntents keeps this list order, so earlier entries come first in its
     * result.
     */
    return when (detectVendor(manufacturer)) {
      VendorBrand.XIAOMI -> listOf(
        VendorComponentTarget(
          "com.miui.securitycenter",
          "com.miui.permcenter.autostart.AutoStartManagementActivity",
          "小米自启动管理",
        ),
        VendorComponentTarget(
          "com.miui.powerkeeper",
          "com.miui.powerkeeper.ui.HiddenAppsConfigActivity",
          "小米无限制省电策略",
        ),
        VendorComponentTarget(
          "com.miui.securitycenter",
          "com.miui.powercenter.PowerSettings",
          "小米省电设置",
        ),
      )
      VendorBrand.HUAWEI -> listOf(
        VendorComponentTarget(
          "com.huawei.systemmanager",
          "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
          "华为应用启动管理",
        ),
        VendorComponentTarget(
          "com.huawei.systemmanager",
          "com.huawei.systemmanager.optimize.process.ProtectActivity",
          "华为受保护应用",
        ),
        VendorComponentTarget(
          "com.huawei.systemmanager",
          "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
          "华为启动控制",
        ),
      )
      VendorBrand.OPPO -> listOf(
        VendorComponentTarget(
          "com.coloros.safecenter",
          "com.coloros.safecenter.permission.startup.StartupAppListActivity",
          "ColorOS 自启动管理",
        ),
        VendorComponentTarget(
          "com.oplus.safecenter",
          "com.oplus.safecenter.permission.startup.StartupAppListActivity",
          "OPlus 自启动管理",
        ),
        VendorComponentTarget(
          "com.coloros.safecenter",
          "com.coloros.safecenter.startupapp.StartupAppListActivity",
          "OPPO 自启动列表",
        ),
        VendorComponentTarget(
          "com.oppo.safe",
          "com.oppo.safe.permission.startup.StartupAppListActivity",
          "OPPO 安全中心",
        ),
      )
      VendorBrand.VIVO -> listOf(
        VendorComponentTarget(
          "com.iqoo.secure",
          "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
          "vivo 后台高耗电白名单",
        ),
        VendorComponentTarget(
          "com.vivo.permissionmanager",
          "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
          "vivo 后台自启动管理",
        ),
        VendorComponentTarget(
          "com.iqoo.secure",
          "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
          "iQOO 自启动管理",
        ),
      )
      // With no targets here, buildVendorAutoStartIntents returns only its app-details fallback.
      VendorBrand.GENERIC -> emptyList()
    }
  }

  // ------------------------------------------------------------
  // Intent 构造
  // ------------------------------------------------------------

  /** 标准“申请忽略电池优化”系统弹窗。 */
  @JvmStatic
  fun buildBatteryWhitelistIntent(packageName: String): Intent {
    // Trimming keeps stray whitespace out of the package URI.
    val pkg = packageName.trim()
    return Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
      // The package-scheme URI names the app that the request applies to.
      data = Uri.parse("package:$pkg")
      // NEW_TASK allows the Intent to be started from a non-Activity Context.
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
  }

  /**
   * Unlike buildBatteryWhitelistIntent, this Intent carries no package URI, so it opens the
   * general optimization list rather than a per-app request.
   */
  @JvmStatic
  fun buildBatterySettingsFallbackIntent(): Intent {
    return Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
  }

  /**
   * Opens the standard app-info screen for the trimmed package; buildVendorAutoStartIntents also
   * appends it as its last entry.
   */
  @JvmStatic
  fun buildAppDetailsIntent(packageName: String): Intent {
    val pkg = packageName.trim()
    return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
      data = Uri.parse("package:$pkg")
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
  }

  /**
   * 为指定厂商 + 包名构造一组候选自启动管理 Intent（按优先级排序）。
   * 末尾始终附加通用“应用详情”兜底。
   */
  @JvmStatic
  fun buildVendorAutoStartIntents(
    manufacturer: String?,
    packageName: String,
  ): List<Intent> {
    // The trimmed package is used both for the extras and for the app-details fallback.
    val pkg = packageName.trim()
    val list = mutableListOf<Intent>()
    for (t in resolveVendorAutoStartTargets(manufacturer)) {
      list.add(
        Intent().apply {
          // An explicit component resolves only if that vendor package and activity exist on the
          // device.
          component = ComponentName(t.packageName, t.className)
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          // Only the target whose class name ends with this suffix receives the package extras;
          // all other targets get just the component and flag.
          if (t.className.endsWith("HiddenAppsConfigActivity")) {
            putExtra("package_name", pkg)
            putExtra("package_label", "舰桥")
          }
        },
      )
    }
    // This entry is appended for every brand, so the returned list is never empty; for GENERIC it
    // is the only entry.
    list.add(buildAppDetailsIntent(pkg))
    return list
  }

  // ------------------------------------------------------------
  // 电池白名单状态判定
  // ------------------------------------------------------------

  @JvmStatic
  fun isIgnoringBatteryOptimizations(ctx: Context?): Boolean {
    // A null context gives false, the same answer as "not ignoring optimizations".
    if (ctx == null) return false
    return try {
      val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
      // A missing or mismatched system service leaves pm null, and null == true evaluates to
      // false.
      pm?.isIgnoringBatteryOptimizations(ctx.packageName) == true
    } catch (t: Throwable) {
      false
    }
  }

  // ------------------------------------------------------------
  // system 事件判定
  // ------------------------------------------------------------

  /**
   * 判定一条事件是否为系统指令：发送者角色或消息类型任一为 "system"（忽略大小写）。
   */
  @JvmStatic
  fun isSystemNoticeEvent(senderRole: String?, msgType: String?): Boolean {
    // Null inputs become empty and padding is trimmed, so " System " matches while null never
    // does.
    val role = senderRole?.trim().orEmpty()
    val type = msgType?.trim().orEmpty()
    // Either field alone is enough: role "user" with type "SYSTEM" still returns true.
    return role.equals("system", ignoreCase = true) ||
      type.equals("system", ignoreCase = true)
  }

  // ------------------------------------------------------------
  // 多任务加锁保活应用级指南
  // ------------------------------------------------------------

  @JvmStatic
  fun buildLockTaskGuideText(manufacturer: String?): String {
    // The text is chosen by detectVendor, so its brand grouping is the same as the auto-start
    // targets use.
    return when (detectVendor(manufacturer)) {
      VendorBrand.XIAOMI ->
        "小米 / Redmi（HyperOS / MIUI）保活建议：\n\n" +
          "1. 上滑进入多任务最近使用界面，长按「舰桥」卡片并点击锁形图标加锁，防止一键清理杀进程。\n" +
          "2. 在「应用信息 -> 省电策略」中选择「无限制」。\n" +
          "3. 在「自启动管理」中开启「舰桥」允许后台自启动。\n" +
          "4. 请勿在通知栏关闭「实时消息服务」常驻通知。"
      VendorBrand.HUAWEI ->
        "华为 / 荣耀保活建议：\n\n" +
          "1. 在多任务界面下拉「舰桥」卡片进行加锁。\n" +
          "2. 打开「应用启动管理」，关闭自动管理并开启「允许自启动、允许关联启动、允许后台活动」。\n" +
          "3. 将电池优化设为「不允许」。"
      VendorBrand.OPPO ->
        "OPPO / 一加 / realme 保活建议：\n\n" +
          "1. 在多任务界面点击「舰桥」卡片右上角菜单选择「锁定」。\n" +
          "2. 在「应用信息 -> 耗电管理」中开启「允许后台运行 / 允许自启动」。\n" +
          "3. 请保持通知栏常驻服务通知开启。"
      VendorBrand.VIVO ->
        "vivo / iQOO 保活建议：\n\n" +
          "1. 在多任务界面下拉「舰桥」卡片并加锁。\n" +
          "2. 在「电池 -> 后台耗电管理」中设为「允许后台高耗电」。\n" +
          "3. 在「权限管理 -> 自启动」中允许「舰桥」自启动。"
      VendorBrand.GENERIC ->
        "通用安卓后台保活建议：\n\n" +
          "1. 在多任务最近使用界面为「舰桥」卡片加锁，避免一键清理关闭推送通道。\n" +
          "2. 在系统「电池优化」中将「舰桥」设为「不优化 / 无限制」。\n" +
          "3. 允许系统自启动与后台运行，并保留通知栏常驻服务通知。"
    }
  }

  // ------------------------------------------------------------
  // 设备信息与重连指数退避
  // ------------------------------------------------------------

  @JvmStatic
  fun currentManufacturer(): String {
    // The elvis operator keeps the return type non-null.
    return Build.MANUFACTURER ?: ""
  }

  /**
   * 计算下一次重连退避：非正值时返回初始退避，否则翻倍，上限 30 秒。
   */
  @JvmStatic
  fun nextReconnectBackoffMs(currentMs: Long): Long {
    // Zero or negative input restarts the sequence at 2000 ms.
    if (currentMs <= 0L) return INITIAL_RECONNECT_BACKOFF_MS
    // The input is not clamped first, so any positive value is doubled before the cap is applied.
    val doubled = currentMs * 2L
    // Starting from 0 the values run 2000, 4000, 8000, 16000, then 32000 is clamped to 30000, and
    // 30000 stays at 30000.
    return if (doubled >= MAX_RECONNECT_BACKOFF_MS) MAX_RECONNECT_BACKOFF_MS else doubled
  }
}
