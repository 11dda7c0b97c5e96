package com.belvetec.ang

import android.content.Intent
import com.belvetec.ang.service.V2RayVpnService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The start: runs the app in Robolectric with the stand-ins, and stands in for the page by taking
 * bridge calls on standard input, one a line ("name {json}"). It prints each call the activity makes
 * into the page, each toast and each intent it starts; a started VPN service is started as Android would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class StartApp : AppTest() {
    @Test fun run() {
        open()
        var seen = 0
        var toasts = 0
        var service: org.robolectric.android.controller.ServiceController<V2RayVpnService>? = null
        fun report() {
            until { true }
            js.drop(seen).forEach { println("js: " + it.removePrefix("window.netban&&netban.")) }
            seen = js.size
            ShadowToast.shownToastCount().let { if (it > toasts) { println("toast: " + ShadowToast.getTextOfLatestToast()); toasts = it } }
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("intent: ${it.action} ${it.dataString ?: it.extras?.keySet()}") }
            generateSequence { shadowOf(activity).nextStartedService }.forEach { intent: Intent ->
                println("service: ${intent.component?.className}")
                if (intent.component?.className == V2RayVpnService::class.java.name)
                    service = Robolectric.buildService(V2RayVpnService::class.java, intent).create().startCommand(0, 1)
            }
            generateSequence { shadowOf(activity.application).nextStoppedService }.forEach { println("stopped: ${it.component?.className}"); service?.destroy(); service = null }
        }
        report()
        println("ready: type a bridge call, e.g. import {\"text\":\"vless://...\"}")
        while (true) {
            val line = readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            call(line.substringBefore(' '), line.substringAfter(' ', "{}"))
            report()
        }
        service?.destroy()
    }
}
