/*
 * Keeps the settings keys stored through MmkvManager and builds a JSON snapshot of the current
 * settings. It also offers helpers for theme, language, the recovery window and HTTPS URL checks.
 * json() reads each boolean through the booleans map and turns the stored remote DNS back into a
 * mode name through dnsModes.
 */
package com.belvetec.ang.handler

import android.os.SystemClock
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

object NetBanPreferences {
  val booleans =
    mapOf(
      "sniffing" to "pref_sniffing_enabled",
      "routeOnly" to "pref_route_only_enabled",
      "perApp" to "pref_per_app_proxy",
      "bypassApps" to "pref_bypass_apps",
      "localDns" to "pref_local_dns_enabled",
      "fakeDns" to "pref_fake_dns_enabled",
      "fragment" to "pref_fragment_enabled",
      "ipv6" to "pref_prefer_ipv6",
      "intro" to INTRO,
      "reconnect" to RECONNECT,
      "failover" to FAILOVER,
    )

  const val FREE_ID = "netban-free"
  const val WANTED = "netban_connection_wanted"
  const val FAILOVER = "netban_failover"
  const val RECONNECT = "netban_reconnect"
  const val RECOVERY_AT = "netban_recovery_at"
  const val FREE_SOURCE = "netban_free_source"
  const val SUPPORT = "netban_support_url"
  const val INTRO = "netban_intro"
  const val THEME = "netban_theme"

  val dnsModes = mapOf(
    "default" to "1.1.1.1",
    "cloudflare" to "https://1.1.1.1/dns-query",
    "quad9" to "https://dns.quad9.net/dns-query",
  )

  /**
   * Any stored value other than "dark", including none, gives "light".
   */
  fun theme() = if (MmkvManager.decodeSettingsString(THEME) == "dark") "dark" else "light"

  // Recovery stays active for 20 seconds after the recorded elapsed-realtime timestamp.
  fun recoveryActive(): Boolean {
    // A missing or non-numeric value means no recovery.
    val recorded = MmkvManager.decodeSettingsString(RECOVERY_AT)?.toLongOrNull() ?: return false
    if (recorded <= 0) return false
    val age = SystemClock.elapsedRealtime() - recorded
    // A negative age, where the timestamp is ahead of the elapsed-realtime clock, is rejected;
    // recorded 100000 at now 115000 gives age 15000, true, but at now 125000 gives false.
    return age in 0..20_000
  }
  fun english() = MmkvManager.decodeSettingsString("pref_language") == "en"
  fun text(fa: String, en: String) = if (english()) en else fa

  fun validHttps(value: String) = try {
    val uri = URI(value)
    // Needs an https scheme, a non-blank host, no user info and at most 4096 characters; parse
    // errors return false.
    uri.scheme.equals("https", true) && !uri.host.isNullOrBlank() &&
      uri.rawUserInfo == null && value.length <= 4096
  } catch (_: Exception) {
    false
  }

  fun json() = JSONObject()
    .put("language", if (english()) "en" else "fa")
    .put("theme", theme())
    .apply {
    booleans.forEach { (name, key) ->
      put(name, MmkvManager.decodeSettingsBool(key, name in setOf("sniffing", "intro", "reconnect")))
    }
    val dns = MmkvManager.decodeSettingsString("pref_remote_dns") ?: "1.1.1.1"
    put("dnsMode", dnsModes.entries.firstOrNull { it.value == dns }?.key ?: "default")
    put("startOnBoot", MmkvManager.decodeStartOnBoot())
    put("supportUrl", MmkvManager.decodeSettingsString(SUPPORT) ?: "")
    put("freeSource", MmkvManager.decodeSettingsString(FREE_SOURCE) ?: "")
    put("appPackages", JSONArray(MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set").orEmpty().toList()))
  }
}
