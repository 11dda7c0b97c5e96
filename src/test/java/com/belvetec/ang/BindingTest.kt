/*
 * Checks the generated hysteria2 view binding under Robolectric. Inflating the real layout gives
 * fields that write through to the views found by id. Binding a hand-built tree that lacks an
 * expected id fails, and the error names that id.
 */
package com.belvetec.ang

import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import com.belvetec.ang.databinding.ActivityServerHysteria2Binding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The hysteria2 layout binds, and a layout lacking a field is refused with its id. */
@RunWith(RobolectricTestRunner::class)
class BindingTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun inflatesAndBinds() {
        val binding = ActivityServerHysteria2Binding.inflate(LayoutInflater.from(app))
        binding.etObfsPassword.setText("secret")
        assertEquals("secret", binding.root.findViewById<EditText>(R.id.et_obfs_password)!!.text.toString())
    }

    @Test fun missingFieldIsNamed() {
        val root = ScrollView(app)
        val box = LinearLayout(app).also(root::addView)
        // The tree holds et_id, et_obfs_password and et_port_hop but no et_port_hop_interval, so
        // the assertion expects bind's NullPointerException message to end with that missing id.
        listOf(R.id.et_id, R.id.et_obfs_password, R.id.et_port_hop).forEach { box.addView(EditText(app).apply { id = it }) }
        val error = runCatching { ActivityServerHysteria2Binding.bind(root) }.exceptionOrNull()
        assertTrue(error is NullPointerException && error.message!!.endsWith("et_port_hop_interval"))
    }
}
