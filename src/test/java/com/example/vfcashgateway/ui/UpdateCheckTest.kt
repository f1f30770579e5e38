/*
 * Robolectric tests drive MainActivity's update check against a LocalServer that serves an update
 * description and the APK bytes. checkAgainst saves settings that point at the server, grants the
 * install permission in the shadow package manager, clicks the button and waits for it to be
 * re-enabled. It then returns the activity, so tests can check the status text, the started
 * install intent and the cached download. The permission test skips the server and clicks straight
 * away.
 */
package com.example.vfcashgateway.ui

import android.content.Intent
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import com.example.vfcashgateway.LocalServer
import com.example.vfcashgateway.R
import com.example.vfcashgateway.data.GatewaySettings
import com.example.vfcashgateway.data.SettingsStore
import com.example.vfcashgateway.reply
import com.example.vfcashgateway.waitUntil
import java.io.File
import java.security.MessageDigest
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
class UpdateCheckTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apkBytes = "staging build 2".toByteArray()
    /**
     * Lowercase hex SHA-256 of apkBytes, two digits per byte, 64 characters in all.
     */
    private val apkSha256 = MessageDigest.getInstance("SHA-256").digest(apkBytes).joinToString("") { "%02x".format(it) }
    /**
     * Where the verified download is expected to land; the mismatch test expects this file to be
     * gone.
     */
    private val downloaded = File(app.cacheDir, "updates/staging-update.apk")

    /**
     * Serves the update info with the given version code and sha256, and the APK, then presses
     * Check for updates and waits for the check to end.
     */
    private fun checkAgainst(versionCode: Int, sha256: String): MainActivity =
        LocalServer { exchange ->
            val url = "http://127.0.0.1:${exchange.localAddress.port}"
            // apk_url is built from the server's own port, so the download after the update check
            // hits this same server.
            when (exchange.requestURI.path) {
                "/v1/app-update" -> exchange.reply(
                    200,
                    """{"version_code":$versionCode,"version_name":"1.$versionCode","apk_url":"$url/staging.apk","sha256":"$sha256"}"""
                        .toByteArray(),
                )
                "/staging.apk" -> exchange.reply(200, apkBytes)
                else -> exchange.reply(404, ByteArray(0))
            }
        }.use { server ->
            SettingsStore(app).save(GatewaySettings(false, "${server.url}/v1/payment-events", "device-7", "wallet-test-b", "s3cret"))
            // Without this grant the check stops at the permission prompt, as the last test shows.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val button = activity.findViewById<Button>(R.id.checkUpdatesButton)
            button.performClick()
            // A re-enabled button is taken as the sign that the check has finished.
            waitUntil { button.isEnabled }
            // use closes the server once this block returns, but the activity keeps its final
            // state for the assertions.
            activity
        }

    private fun MainActivity.updateStatus() = findViewById<TextView>(R.id.updateStatus).text.toString()

    @Test
    fun newerBuildIsVerifiedAndHandedToTheInstaller() {
        // The checksum is sent in uppercase, so success shows that the comparison ignores hex
        // case.
        val activity = checkAgainst(2, apkSha256.uppercase())

        assertEquals("Update 1.2 is ready. Android will ask you to confirm Update.", activity.updateStatus())
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data?.scheme)
        // The read grant lets the installer open the FileProvider content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("com.example.vfcashgateway.fileprovider", install.data?.authority)
        assertTrue(downloaded.readBytes().contentEquals(apkBytes))
    }

    @Test
    fun wrongChecksumIsDeletedAndTheSameVersionIsUpToDate() {
        // Zeros of the right length for hex SHA-256 that differ from the real digest.
        val mismatch = checkAgainst(2, "0".repeat(64))
        assertEquals("The downloaded update does not match its SHA-256 and was deleted.", mismatch.updateStatus())
        assertFalse(downloaded.exists())

        // A correct checksum with version code 1 reports up to date instead of preparing an
        // install.
        assertEquals("This app is up to date.", checkAgainst(1, apkSha256).updateStatus())
    }

    @Test
    fun withoutTheInstallGrantTheScreenAsksForIt() {
        // No server runs, and the status is read right after the click without waiting, so the
        // permission check comes before any network request.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.checkUpdatesButton).performClick()

        assertEquals("Allow Install unknown apps for this app, then press Check for updates again.", activity.updateStatus())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
    }
}
