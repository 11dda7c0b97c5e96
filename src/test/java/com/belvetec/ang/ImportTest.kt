package com.belvetec.ang

import com.belvetec.ang.handler.MmkvManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ImportTest : AppTest() {
    /** A pasted link imports; an invalid text says so and imports nothing. */
    @Test fun importsPastedText() {
        open()
        call("import", """{"text":"vless://0b9a8a9e-2f6c-4b7a-9a43-1c2d3e4f5a6b@127.0.0.1:8443?security=tls&sni=a.example#one"}""")
        assertEquals(1, MmkvManager.decodeServerList().size)
        assertTrue(js("importResult")!!.contains("true"))
        call("import", """{"text":"hello"}""")
        assertEquals(1, MmkvManager.decodeServerList().size)
        assertTrue(js("importResult")!!.contains("false"))
        // The first of several QR frames tells how many parts have come and imports nothing yet.
        val frames = com.belvetec.ang.netban.NetBanQr.frames("vless://" + List(80) { java.util.UUID.randomUUID() }.joinToString(""))
        call("import", """{"text":"${frames[0]}"}""")
        assertTrue(frames.size > 1 && js("importResult")!!.contains("1 از ${frames.size} بخش"))
        assertEquals(1, MmkvManager.decodeServerList().size)
    }
}
