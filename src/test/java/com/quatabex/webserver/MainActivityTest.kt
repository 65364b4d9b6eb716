/*
 * Checks under Robolectric that MainActivity opens on the activation panel and shows the
 * 8-character device code from Activator. It then checks that a code the app refuses leaves the
 * panel visible, puts the refusal text in txtMessage and keeps Activator.validate() false.
 */
package com.quatabex.webserver

import android.view.View
import com.quatabex.webserver.common.Activator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun opensOnActivationPanelAndRefusesWrongCode() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val binding = activity.findViewById<View>(R.id.liActivation)
        assertEquals(View.VISIBLE, binding.visibility)
        val deviceCode = Activator.getDeviceCode()
        assertEquals(8, deviceCode.length)
        assertTrue(activity.findViewById<android.widget.TextView>(R.id.txtDeviceCode).text.contains(deviceCode))

        activity.findViewById<android.widget.EditText>(R.id.edtActivationCode).setText("00000000")
        activity.findViewById<View>(R.id.btnActivate).performClick()
        assertEquals(activity.getString(R.string.activation_refused),
            activity.findViewById<android.widget.TextView>(R.id.txtMessage).text.toString())
        assertEquals(View.VISIBLE, binding.visibility)
        // This is read after the click, so the refused code must leave Activator still
        // unvalidated.
        assertFalse(Activator.validate())
    }
}
