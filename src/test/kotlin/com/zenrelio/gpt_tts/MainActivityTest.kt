package com.zenrelio.gpt_tts

import android.Manifest
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Runs against Robolectric's simulated Android framework, so the notification manager, content
 * resolver and permission requests are shadows that the tests can query.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The notification manager, content resolver and cache directory below all come from this
     * application context.
     */
    private val context = RuntimeEnvironment.getApplication()
    private fun view(path: String) = Intent(Intent.ACTION_VIEW, Uri.parse("file://$path"))

    @Test
    fun startCreatesTheChannelAndRegistersEveryDartChannel() {
        val dart = Device.launch().dart
        // The channel id is read from the same string resource that NotificationChannels uses.
        val channelId = context.getString(R.string.common_google_play_services_install_text)
        assertNotNull(context.getSystemService(NotificationManager::class.java).getNotificationChannel(channelId))
        // This is an exact set match, so adding or dropping any channel makes the test fail.
        assertEquals(
            setOf("gpt_tts_content_notifications", "gpt_tts_security", "gpt_tts_file_intent", "gpt_tts_recognition"),
            dart.methodHandlers.keys,
        )
        assertEquals(setOf("gpt_tts_file_intents"), dart.streamHandlers.keys)
    }

    @Test
    fun launchNotificationIsGivenOnce() {
        // Only the title and content id extras are set, so the other payload fields are expected
        // to come back as null.
        val intent = Intent()
            .putExtra("com.filereader.lightreader.CONTENT_NOTIFICATION", true)
            .putExtra("com.filereader.lightreader.NOTIFICATION_TITLE", "Title")
            .putExtra("com.filereader.lightreader.CONTENT_ID", "42")
        val dart = Device.launch(intent).dart
        val payload = dart.call("gpt_tts_content_notifications", "getInitialMessage").value as Map<*, *>
        // The keys are compared as a list, so the app must also keep this insertion order.
        assertEquals(listOf("notification_title", "notification_body", "content_type", "action", "content_id"), payload.keys.toList())
        assertEquals(listOf("Title", null, null, null, "42"), payload.values.toList())
        // The initial message is consumed by the first call, and a second call gets null.
        assertNull(dart.call("gpt_tts_content_notifications", "getInitialMessage").value)
    }

    @Test
    fun notificationPermissionIsRequested() {
        val app = Device.launch()
        val reply = app.dart.call("gpt_tts_content_notifications", "requestNotificationPermission")
        // The request is answered at once with null, before any permission result arrives.
        assertTrue(reply.answered)
        assertNull(reply.value)
        val request = shadowOf(app.get()).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
    }

    @Test
    fun attestationSignatureVerifiesWithTheDeviceKey() {
        val dart = Device.launch().dart
        // The challenge text "ab12" is checked against the bytes of the string itself; verifies
        // does not hex-decode it.
        val signature = dart.call("gpt_tts_security", "createAttestationSignature", mapOf("challengeHex" to "ab12")).value
        assertTrue(verifies("ab12", signature as String, MainActivity.getOrCreateDeviceKeyPair().public))
        val missing = dart.call("gpt_tts_security", "createAttestationSignature", emptyMap<String, Any>())
        assertEquals("INVALID_ARGUMENT", missing.errorCode)
    }

    @Test
    fun launchFileIsGivenInPlace() {
        val dart = Device.launch(view("/tmp/book.pdf")).dart
        val file = mapOf("path" to "/tmp/book.pdf", "mimeType" to "application/pdf")
        assertEquals(file, dart.call("gpt_tts_file_intent", "getInitialFile").value)
    }

    @Test
    fun contentShareIsCopiedIntoTheCacheUnderItsDisplayName() {
        // Registers NamedProvider under the authority "shared", so the resolver's display-name
        // query for the URI below returns "report".
        Robolectric.setupContentProvider(NamedProvider::class.java, "shared")
        val uri = Uri.parse("content://shared/items/7")
        // The app reads the bytes it copies from this stream.
        shadowOf(context.contentResolver).registerInputStream(uri, "text".byteInputStream())
        val share = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
        val file = Device.launch(share).dart.call("gpt_tts_file_intent", "getInitialFile").value as Map<*, *>
        // The display name "report" with type application/pdf is expected to become report.pdf in
        // the cache directory.
        assertEquals(File(context.cacheDir, "report.pdf").path, file["path"])
        assertEquals("text", File(file["path"] as String).readText())
    }

    @Test
    fun intentFromHistoryGivesNoFile() {
        // An intent relaunched from recents carries this flag, and the app must not offer its file
        // again.
        val intent = view("/tmp/book.pdf").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
        assertNull(Device.launch(intent).dart.call("gpt_tts_file_intent", "getInitialFile").value)
    }

    @Test
    fun buildFileNameKeepsAnExtensionOrAddsOneFromTheType() {
        // An existing extension is kept even when it disagrees with the type.
        assertEquals("a.txt", MainActivity.buildFileName("a.txt", "application/pdf"))
        // Both of these types are expected to give an extension; with a null type the name is
        // returned unchanged.
        assertEquals("a.pdf", MainActivity.buildFileName("a", "application/x-pdf"))
        assertEquals("a.epub", MainActivity.buildFileName("a", "application/epub"))
        assertEquals("a", MainActivity.buildFileName("a", null))
    }

    @Test
    fun filesOpenedWhileRunningAreHeldUntilAListenerComes() {
        val app = Device.launch()
        // This file arrives before anyone listens, so the app has to hold it.
        app.newIntent(view("/tmp/a.pdf"))
        val events = ArrayList<Any?>()
        // Listening first delivers the held a.pdf, and b.epub then arrives live, which gives the
        // order expected below.
        app.dart.listen("gpt_tts_file_intents") { events += it }
        app.newIntent(view("/tmp/b.epub"))
        assertEquals(listOf("/tmp/a.pdf", "/tmp/b.epub"), events.map { (it as Map<*, *>)["path"] })
    }

    /**
     * A minimal provider whose query ignores every argument and returns one row with the display
     * name "report".
     */
    class NamedProvider : ContentProvider() {
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("report")) }

        /**
         * The other operations do nothing, because the tests only query this provider.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
