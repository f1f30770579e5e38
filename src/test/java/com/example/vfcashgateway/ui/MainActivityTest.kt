package com.example.vfcashgateway.ui

import android.Manifest
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.example.vfcashgateway.R
import com.example.vfcashgateway.data.GatewaySettings
import com.example.vfcashgateway.data.SettingsStore
import com.example.vfcashgateway.data.SetupBundle
import com.example.vfcashgateway.data.SetupBundleValues
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settingsStore = SettingsStore(app)

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.applySetupCode(code: String) {
        findViewById<EditText>(R.id.setupBundleInput).setText(code)
        findViewById<Button>(R.id.applySetupBundleButton).performClick()
    }

    private fun setupCode(endpoint: String) =
        SetupBundle.encode(SetupBundleValues(endpoint, "device-7", "wallet-test-b", "s3cret"))

    @Test
    fun startScreenShowsOutboxLastEventAndPermission() {
        val activity = launch()

        assertEquals("Outbox: 0 event(s) waiting", activity.text(R.id.queueStatus))
        assertEquals("Last event: none", activity.text(R.id.lastEvent))
        assertEquals("SMS permission: not granted; capture cannot receive receipts", activity.text(R.id.permissionStatus))
    }

    @Test
    fun validSetupCodeSavesSettingsWithCaptureOff() {
        settingsStore.setCaptureEnabled(true)
        val activity = launch()

        activity.applySetupCode(setupCode("https://sandbox-gateway.example/v1/payment-events"))

        assertEquals(
            GatewaySettings(false, "https://sandbox-gateway.example/v1/payment-events", "device-7", "wallet-test-b", "s3cret"),
            settingsStore.read(),
        )
        assertFalse(activity.findViewById<Switch>(R.id.captureSwitch).isChecked)
        assertEquals("Setup applied and saved. Enable wallet receipt capture when ready.", activity.text(R.id.actionResult))
    }

    @Test
    fun refusedSetupCodesShowTheirMessageAndSaveNothing() {
        val activity = launch()
        val before = settingsStore.read()
        mapOf(
            "" to "Setup code is empty or too long",
            "vfcash://setup?endpoint=aHR0cHM6Ly9h" to "Setup code is missing a field",
            setupCode("https://payments.prod.example/v1") to "Production-looking hosts are blocked in this staging build.",
        ).forEach { (code, message) ->
            activity.applySetupCode(code)
            assertEquals(message, activity.text(R.id.actionResult))
            assertEquals(before, settingsStore.read())
        }
    }

    @Test
    fun captureSwitchNeedsSetupAndTheSmsPermission() {
        val activity = launch()
        val captureSwitch = activity.findViewById<Switch>(R.id.captureSwitch)

        captureSwitch.isChecked = true
        assertFalse(captureSwitch.isChecked)
        assertEquals("Paste the setup code first, then enable capture.", activity.text(R.id.actionResult))

        activity.applySetupCode(setupCode("https://sandbox-gateway.example/v1/payment-events"))
        captureSwitch.isChecked = true
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECEIVE_SMS), request.requestedPermissions.toList())
        assertFalse(settingsStore.read().captureEnabled)

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        assertFalse(captureSwitch.isChecked)
        assertFalse(settingsStore.read().captureEnabled)

        captureSwitch.isChecked = true
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        assertTrue(settingsStore.read().captureEnabled)
        assertEquals("SMS permission: granted", activity.text(R.id.permissionStatus))
    }
}
