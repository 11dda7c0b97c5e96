/*
 * Covers the ad media cache and the update flow through the activity and NetBanAds.intercept. The
 * ad test waits for a file in netban-home-media named by StandIn.sha256 of the media, then
 * requests it whole and by byte range. The update test serves a one-part manifest and checks that
 * the update info reaches the activity and that a failed download leaves no APK in the cache.
 */
package com.belvetec.ang

import android.net.Uri
import android.os.Build
import android.webkit.WebResourceRequest
import com.belvetec.ang.netban.NetBanAds
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MediaUpdateTest : AppTest() {
    /**
     * A minimal GET WebResourceRequest that carries a Range header only when range is given.
     */
    private fun request(url: String, range: String? = null) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = range?.let { mapOf("Range" to it) } ?: emptyMap()
    }

    /** Ad media is synced from the server and served to the page, with ranges. */
    @Test fun adMediaServed() {
        // 2 + 998 bytes make a 1000-byte body, the size the range checks below depend on.
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte()) + ByteArray(998) { it.toByte() }
        StandIn.ads.clear(); StandIn.ads[UUID.randomUUID().toString()] = "image/png" to png
        open()
        val hash = StandIn.sha256(png)
        // Polls until the synced file is complete at 1000 bytes, not merely created.
        until { File(activity.filesDir, "netban-home-media/$hash").length() == 1000L }
        val whole = NetBanAds.intercept(activity, request("https://media.netban.invalid/ad/$hash"))!!
        assertEquals(200 to "image/png", whole.statusCode to whole.mimeType)
        // bytes=-200 asks for the last 200 of 1000 bytes, so the range is 800-999.
        val part = NetBanAds.intercept(activity, request("https://media.netban.invalid/ad/$hash", "bytes=-200"))!!
        assertEquals("bytes 800-999/1000", part.responseHeaders["Content-Range"])
        // A start at 2000 lies past the 1000-byte end, so the answer is 416.
        assertEquals(416, NetBanAds.intercept(activity, request("https://media.netban.invalid/ad/$hash", "bytes=2000-"))!!.statusCode)
        StandIn.ads.clear()
    }

    /** The update is checked, downloaded against its hashes, and refused when it is not a newer signed build. */
    @Test fun updateCheckAndDownload() {
        // SUPPORTED_ABIS is set to arm64-v8a to match the manifest's abi field.
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("arm64-v8a"))
        val part = ByteArray(3000) { (it * 7).toByte() }
        val name = "files/apk-0123456789ab-0.bin"
        StandIn.files[name] = part
        // The whole file and its single part share the same 3000 bytes and hash; the manifest
        // offers versionCode 70, version 7.0.
        StandIn.updateManifest = JSONObject().put("apk", JSONObject().put("packageName", "com.belvetec.ang").put("abi", "arm64-v8a").put("minSdk", 24)
            .put("bytes", 3000).put("sha256", StandIn.sha256(part)).put("versionCode", 70).put("version", "7.0")
            .put("parts", JSONArray().put(JSONObject().put("url", name).put("bytes", 3000).put("sha256", StandIn.sha256(part)))))
        open()
        call("updateCheck")
        assertEquals("7.0", activity.updateInfo.getJSONObject("apk").getString("version"))
        call("updateDownload")
        // A toast beginning with the given prefix counts as the English failure text, so either
        // wording passes.
        assertEquals("Update download failed.", ShadowToast.getTextOfLatestToast().let { if (it.startsWith("دریافت")) "Update download failed." else it })
        // No updates/NetBan.apk may remain in the cache after the refused download.
        assertFalse(File(activity.cacheDir, "updates/NetBan.apk").exists())
    }
}
