/*
 * Lets an operator set up and watch a device that captures wallet receipt SMS into an outbox for
 * delivery. Settings come from and go to SettingsStore, outbox size and the newest event come from
 * QueueStore, and a pasted setup code becomes saved settings only after its endpoint passes
 * EndpointPolicy. Capture can be switched on only once device, wallet and secret values exist, and
 * it stays off in storage until RECEIVE_SMS is granted, when the permission callback stores the
 * final value. A separate button fetches, downloads and launches a newer APK off the main thread,
 * and the status text is rebuilt after each action.
 */
package com.example.vfcashgateway.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.vfcashgateway.R
import com.example.vfcashgateway.data.GatewaySettings
import com.example.vfcashgateway.data.QueueStore
import com.example.vfcashgateway.data.SettingsStore
import com.example.vfcashgateway.data.SetupBundle
import com.example.vfcashgateway.model.PaymentEvent
import com.example.vfcashgateway.network.EndpointPolicy
import com.example.vfcashgateway.network.UpdateManager
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
    /**
     * Lazy, so the store is built with this activity as context only when first used from
     * onCreate, not during construction.
     */
    private val settingsStore by lazy { SettingsStore(this) }
    private val queueStore by lazy { QueueStore(this) }

    private lateinit var captureSwitch: Switch
    private lateinit var permissionStatus: TextView
    private lateinit var queueStatus: TextView
    private lateinit var lastEvent: TextView
    private lateinit var setupBundleInput: EditText
    private lateinit var actionResult: TextView
    private lateinit var updateStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // bindViews must run first because the later steps touch the lateinit views, and
        // loadSettings sets the switch before wireActions attaches the listener, so restoring the
        // saved state does not fire the listener's side effects.
        bindViews()
        loadSettings()
        wireActions()
        refreshStatus()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on resume picks up a permission granted or revoked in system settings and
        // events queued while the screen was hidden.
        refreshStatus()
    }

    private fun bindViews() {
        captureSwitch = findViewById(R.id.captureSwitch)
        permissionStatus = findViewById(R.id.permissionStatus)
        queueStatus = findViewById(R.id.queueStatus)
        lastEvent = findViewById(R.id.lastEvent)
        setupBundleInput = findViewById(R.id.setupBundleInput)
        actionResult = findViewById(R.id.actionResult)
        updateStatus = findViewById(R.id.updateStatus)
    }

    private fun loadSettings() {
        val settings = settingsStore.read()
        captureSwitch.isChecked = settings.captureEnabled
    }

    private fun wireActions() {
        captureSwitch.setOnCheckedChangeListener { _, enabled ->
            val settings = settingsStore.read()
            if (enabled && (settings.deviceId.isBlank() || settings.walletId.isBlank() || settings.hmacSecret.isBlank())) {
                // Unchecking here calls this listener again with enabled false, which stores
                // capture off and shows the disabled message; the next line then replaces that
                // message.
                captureSwitch.isChecked = false
                actionResult.text = "Paste the setup code first, then enable capture."
                refreshStatus()
                return@setOnCheckedChangeListener
            }
            if (enabled && !hasSmsPermission()) {
                requestPermissions(arrayOf(Manifest.permission.RECEIVE_SMS), REQUEST_SMS_PERMISSION)
                // Storage stays off while the permission dialog is open;
                // onRequestPermissionsResult writes the final value, and the switch stays checked
                // meanwhile.
                settingsStore.setCaptureEnabled(false)
            } else {
                settingsStore.setCaptureEnabled(enabled)
            }
            actionResult.text = if (enabled) {
                "Capture enabled. Keep this device dedicated to the wallet SIM."
            } else {
                "Capture disabled. Existing outbox events are unchanged."
            }
            refreshStatus()
        }

        findViewById<Button>(R.id.applySetupBundleButton).setOnClickListener {
            applySetupBundle()
        }
        findViewById<Button>(R.id.checkUpdatesButton).setOnClickListener {
            checkForUpdates()
        }
    }

    private fun checkForUpdates() {
        val button = findViewById<Button>(R.id.checkUpdatesButton)
        // Disabled so a second check cannot start while one runs; it is re-enabled on the early
        // return and in the finally block.
        button.isEnabled = false
        // Installing a downloaded APK needs the "install unknown apps" grant for this app.
        if (!packageManager.canRequestPackageInstalls()) {
            updateStatus.text = "Allow Install unknown apps for this app, then press Check for updates again."
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            button.isEnabled = true
            return
        }
        updateStatus.text = "Checking for a staging update..."
        lifecycleScope.launch {
            try {
                // The fetch, version comparison and download run on the IO dispatcher, yielding
                // the version info paired with the APK, or null when no newer version exists.
                val update = withContext(Dispatchers.IO) {
                    val candidate = UpdateManager.fetchLatest()
                    if (UpdateManager.isNewer(candidate)) {
                        candidate to UpdateManager.downloadApk(this@MainActivity, candidate)
                    } else null
                }
                if (update == null) {
                    updateStatus.text = "This app is up to date."
                } else {
                    val (info, apk) = update
                    updateStatus.text = "Update ${info.versionName} is ready. Android will ask you to confirm Update."
                    UpdateManager.launchInstaller(this@MainActivity, apk)
                }
            } catch (error: Exception) {
                // Any exception from fetching, downloading or launching ends up here, with a fixed
                // text when it has no message.
                updateStatus.text = error.message ?: "Could not check for an update."
            } finally {
                button.isEnabled = true
            }
        }
    }

    private fun applySetupBundle() {
        // A decode that throws is routed to onFailure and its message is shown.
        runCatching { SetupBundle.decode(setupBundleInput.text.toString()) }
            .onSuccess { bundle ->
                val endpointError = EndpointPolicy.validateStagingEndpoint(bundle.endpoint)
                if (endpointError != null) {
                    actionResult.text = endpointError
                    // Because onSuccess is inline, this return leaves applySetupBundle, so nothing
                    // is saved when the endpoint is rejected.
                    return
                }
                // Capture is saved as off, so new credentials need capture to be switched on
                // again.
                settingsStore.save(
                    GatewaySettings(
                        captureEnabled = false,
                        endpoint = bundle.endpoint,
                        deviceId = bundle.deviceId,
                        walletId = bundle.walletId,
                        hmacSecret = bundle.hmacSecret,
                    )
                )
                captureSwitch.isChecked = false
                setupBundleInput.text?.clear()
                actionResult.text = "Setup applied and saved. Enable wallet receipt capture when ready."
            }
            .onFailure { actionResult.text = it.message ?: "Setup code could not be read." }
    }

    private fun refreshStatus() {
        val permission = if (hasSmsPermission()) "SMS permission: granted" else "SMS permission: not granted; capture cannot receive receipts"
        // Gives an empty string when no signal has been recorded, so only the permission line
        // shows; the time is printed in the device's zone.
        val smsSignal = settingsStore.lastSmsSignal()?.let {
            val outcome = if (it.recognized) "recognized" else "not recognized"
            val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                .withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(it.receivedAtEpochMs))
            "\nLast SMS signal: ${it.sourceAddress} - $outcome - $time"
        }.orEmpty()
        permissionStatus.text = permission + smsSignal
        queueStatus.text = "Outbox: ${queueStore.size()} event(s) waiting"
        lastEvent.text = queueStore.lastEvent()?.let { formatEvent(it) } ?: "Last event: none"
    }

    private fun formatEvent(event: PaymentEvent): String {
        // The last fixed line uses append, so the text has no trailing newline, and the test
        // marker goes on its own line only for test events.
        return buildString {
            appendLine("Last event")
            appendLine("Status: ${event.status}")
            appendLine("Transaction: ${event.transactionId}")
            appendLine("Amount: ${event.amount} EGP")
            appendLine("Sender: ${event.senderPhone}")
            appendLine("Recipient phone: ${event.recipientPhone}")
            appendLine("Sender ID: ${event.sourceAddress ?: "unknown"}")
            appendLine("Wallet ID: ${event.walletId}")
            append("Occurred at: ${event.occurredAt}")
            if (event.testEvent) appendLine().append("Sanitized test event")
        }
    }

    private fun hasSmsPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are ignored.
        if (requestCode != REQUEST_SMS_PERMISSION) return
        // Reads the permission state again instead of grantResults, so the outcome follows what
        // the system now reports.
        if (!hasSmsPermission()) {
            // Unchecking fires the switch listener, whose disabled message is replaced by the
            // denial text below.
            captureSwitch.isChecked = false
            settingsStore.setCaptureEnabled(false)
            actionResult.text = "SMS permission was denied; capture remains disabled."
        } else {
            settingsStore.setCaptureEnabled(true)
            actionResult.text = "SMS permission granted; capture is ready."
        }
        refreshStatus()
    }

    companion object {
        /**
         * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
         */
        private const val REQUEST_SMS_PERMISSION = 401
    }
}
