package com.belvetec.ang

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.netban.NetBanMessagingService
import com.belvetec.ang.service.V2RayVpnService
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/**
 * The start: runs the app in Robolectric with the stand-ins, and stands in for the page by taking
 * bridge calls on standard input, one a line ("name {json}"). It prints each call the activity makes
 * into the page, each toast and each intent it starts; a started VPN service is started as Android would.
 * It also does the host's part: the main loop runs between lines, queued work runs once it is due
 * (as on a device with a network), "pick FILE" answers the picker, "allow" the permission request,
 * and "push {data}" and "token T" hand the push service what Firebase would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class StartApp : AppTest() {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, (app as Configuration.Provider).workManagerConfiguration,
            WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS)
        // The device lists arm64-v8a, as the update asks; the DNS-leak check asks this machine's stand-in.
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("arm64-v8a"))
        if (MmkvManager.decodeSettingsString("pref_remote_dns") == null) MmkvManager.encodeSettings("pref_remote_dns", "127.0.0.1")
        open()
        var seen = 0
        var toasts = 0
        var service: org.robolectric.android.controller.ServiceController<V2RayVpnService>? = null
        var picker: ShadowActivity.IntentForResult? = null
        val finished = mutableSetOf<java.util.UUID>()
        val messaging by lazy { Robolectric.buildService(NetBanMessagingService::class.java).create().get() }
        fun report() {
            val work = WorkManager.getInstance(app)
            work.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().filter { it.nextScheduleTimeMillis <= System.currentTimeMillis() }.forEach {
                WorkManagerTestInitHelper.getTestDriver(app)!!.run { setAllConstraintsMet(it.id); setInitialDelayMet(it.id); if (it.periodicityInfo != null) setPeriodDelayMet(it.id) }
            }
            until { true }
            js.drop(seen).forEach { println("js: " + it.removePrefix("window.netban&&netban.")) }
            seen = js.size
            ShadowToast.shownToastCount().let { if (it > toasts) { println("toast: " + ShadowToast.getTextOfLatestToast()); toasts = it } }
            generateSequence { shadowOf(activity).nextStartedActivityForResult }.filter { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }.forEach { picker = it }
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { intent ->
                // A chooser shows what is shared: the text, or the stream's uri.
                val shared = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    ?.let { it.getStringExtra(Intent.EXTRA_TEXT) ?: it.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) }
                println("intent: ${intent.action} ${shared ?: intent.dataString ?: intent.type ?: intent.extras?.keySet()?.toList()}")
            }
            generateSequence { shadowOf(activity).nextStartedService }.forEach { intent: Intent ->
                println("service: ${intent.component?.className}")
                if (intent.component?.className == V2RayVpnService::class.java.name)
                    service = Robolectric.buildService(V2RayVpnService::class.java, intent).create().startCommand(0, 1)
            }
            generateSequence { shadowOf(activity.application).nextStoppedService }.forEach { println("stopped: ${it.component?.className}"); service?.destroy(); service = null }
            work.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.SUCCEEDED, WorkInfo.State.FAILED)).get().filter { finished.add(it.id) }.forEach {
                println("work: ${it.tags.first { tag -> tag.startsWith("com.belvetec") }.substringAfterLast('.')} ${it.state}")
            }
        }
        report()
        println("ready: type a bridge call, e.g. import {\"text\":\"vless://...\"}")
        // Input is read beside the main loop, which keeps running between lines, as on a device.
        val input = java.util.concurrent.LinkedBlockingQueue<String>()
        kotlin.concurrent.thread(isDaemon = true) { generateSequence(::readLine).forEach(input::put); input.put("\u0000") }
        while (true) {
            // A short wait for the next line lets the process idle between lines.
            val line = input.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS)?.trim()
            if (line == null) { report(); continue }
            if (line == "\u0000") break
            if (line.isEmpty()) continue
            val argument = line.substringAfter(' ', "")
            when (line.substringBefore(' ')) {
                "pick" -> picker.also { picker = null }?.let { shadowOf(activity).callOnActivityResult(it.requestCode, Activity.RESULT_OK,
                    Intent().setData(Uri.fromFile(File(System.getProperty("start.dir", ".")).resolve(argument).absoluteFile))) } ?: println("no picker is open")
                "allow" -> shadowOf(activity).lastRequestedPermission?.let { request ->
                    shadowOf(app).grantPermissions(*request.requestedPermissions)
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
                } ?: println("no permission was asked for")
                "push" -> messaging.onMessageReceived(RemoteMessage.Builder("netban").setData(JSONObject(argument).let { data ->
                    data.keys().asSequence().associateWith { data.getString(it) } }).build())
                "token" -> messaging.onNewToken(argument)
                else -> call(line.substringBefore(' '), argument.ifEmpty { "{}" })
            }
            report()
        }
        service?.destroy()
    }
}
