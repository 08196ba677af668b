package com.zenrelio.gpt_tts

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class NativeMethodHandlerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun shownNotificationOpensTheAppWithItsPayload() {
        val app = Device.launch()
        val payload = mapOf("title" to "Title", "body" to "Body", "content_type" to "story", "action" to "read", "content_id" to "42")
        app.dart.call("gpt_tts_content_notifications", "show", payload)
        // single() also asserts that exactly one notification was posted.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(context.getString(R.string.common_google_play_services_install_text), notification.channelId)
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        // Replaying the notification's saved intent as a new intent acts like a tap while the app
        // is running.
        app.newIntent(shadowOf(notification.contentIntent).savedIntent)
        // The payload keys title and body come back renamed as notification_title and
        // notification_body; the other keys keep their names.
        val opened = mapOf(
            "notification_title" to "Title", "notification_body" to "Body", "content_type" to "story",
            "action" to "read", "content_id" to "42",
        )
        // The tap must produce exactly one invocation on the Dart side, namely opened on the
        // notifications channel.
        assertEquals(listOf("gpt_tts_content_notifications/opened" to opened), app.dart.invoked)
    }

    @Test
    fun initialNotificationGivesTheLaunchPayload() {
        val intent = Intent()
            .putExtra("com.filereader.lightreader.CONTENT_NOTIFICATION", true)
            .putExtra("com.filereader.lightreader.CONTENT_TYPE", "story")
        // The content type extra from the launch intent is expected under content_type in the
        // payload.
        val payload = Device.launch(intent).dart.call("gpt_tts_content_notifications", "getInitialNotification").value
        assertEquals("story", (payload as Map<*, *>)["content_type"])
    }

    @Test
    fun deviceKeySignatureVerifiesWithTheDevicePublicKey() {
        val dart = Device.launch().dart
        val signature = dart.call("gpt_tts_security", "signWithDeviceKey", mapOf("message" to "hello")).value as String
        // The public key arrives Base64-encoded in X.509 form, which is why X509EncodedKeySpec
        // rebuilds it as an EC key.
        val publicKey = Base64.getDecoder().decode(dart.call("gpt_tts_security", "getDevicePublicKey").value as String)
        assertTrue(verifies("hello", signature, KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(publicKey))))
    }

    @Test
    fun playIntegrityRejectsAnEmptyNonceAndForwardsTheServiceFailure() {
        val dart = Device.launch().dart
        // With no nonce the call is rejected at once, so no await is needed.
        assertEquals("invalid_nonce", dart.call("gpt_tts_security", "requestPlayIntegrityToken").errorCode)
        // With a nonce the request goes to the Play Integrity service, and the test expects that
        // service to fail and its failure to arrive later through FailureCallback.
        val reply = dart.call("gpt_tts_security", "requestPlayIntegrityToken", mapOf("nonce" to "abc")).await()
        assertEquals("play_integrity_error", reply.errorCode)
        // Only the start of the message is checked; it begins with the service's error code.
        assertTrue(reply.errorMessage!!.startsWith("-2: Integrity API error (-2)"))
    }

    @Test
    fun initialViewFileResolvesTheCurrentIntent() {
        val dart = Device.launch(Intent(Intent.ACTION_VIEW, Uri.parse("file:///tmp/book.epub"))).dart
        // An .epub file is expected to map to the type application/epub+zip.
        val file = mapOf("path" to "/tmp/book.epub", "mimeType" to "application/epub+zip")
        assertEquals(file, dart.call("gpt_tts_file_intent", "getInitialViewFile").value)
        assertEquals("notImplemented", dart.call("gpt_tts_file_intent", "unknown").errorCode)
    }
}
