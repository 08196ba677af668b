/*
 * Connects a Flutter app to Android so it can receive shared files, learn about notification taps,
 * sign server challenges and run text recognition. configureFlutterEngine registers four method
 * channels and one event channel, and any call a channel does not handle itself goes to
 * NativeMethodHandler with that channel's index. At launch, Dart pulls intent data through
 * getInitialMessage and getInitialFile. Later intents arriving in onNewIntent are pushed to Dart
 * through "opened" or the event sink. pendingData holds one shared file until a listener attaches
 * or getInitialFile runs, and it is cleared once delivered. Content URIs are copied into the cache
 * directory so Dart always receives a plain file path.
 */
package com.zenrelio.gpt_tts

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.webkit.MimeTypeMap
import androidx.core.app.ActivityCompat
import app.bridge.NativeMethodHandler
import com.ryanheise.audioservice.AudioServiceFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import recognition.TextMapper

class MainActivity: AudioServiceFragmentActivity() {

    /**
     * Kept so onNewIntent can invoke "opened". It is null until configureFlutterEngine runs, and
     * while it is null the safe call silently drops the notification data.
     */
    private var methodChannel: MethodChannel? = null
    /**
     * Set only while Dart listens on gpt_tts_file_intents, and null again after onCancel.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Holds at most one undelivered file map, so a newer shared file overwrites an older one that
     * nobody has read yet.
     */
    private var pendingData: Any? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Initialize content notification channel
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "gpt_tts_content_notifications").apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "getInitialMessage" -> {
                        // takeContentNotification strips the extras from the intent, so a second
                        // call on the same intent returns null.
                        result.success(takeContentNotification(intent))
                    }
                    "requestNotificationPermission" -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // The result is returned at once as null. It does not wait for the
                            // user's answer and does not report whether the permission was
                            // granted.
                            ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
                            result.success(null)
                        } else {
                            // For Android 12 and below, just return success as no runtime permission is needed
                            result.success(null)
                        }
                    }
                    else -> NativeMethodHandler(this@MainActivity, 0).onMethodCall(call, result)
                }
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "gpt_tts_security").setMethodCallHandler { call, result ->
            when (call.method) {
                "createAttestationSignature" -> {
                    val challengeHex = call.argument<String>("challengeHex")
                    if (challengeHex == null) {
                        result.error("INVALID_ARGUMENT", "challengeHex is required", null)
                    } else {
                        // Returns the Base64 signature string. A missing challengeHex is reported
                        // as an error and no key is touched.
                        result.success(createAttestationSignature(challengeHex))
                    }
                }
                else -> NativeMethodHandler(this@MainActivity, 1).onMethodCall(call, result)
            }
        }

        // Initialize file intent channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "gpt_tts_file_intent").setMethodCallHandler { call, result ->
            when (call.method) {
                "getInitialFile" -> {
                    // A file queued by onNewIntent takes priority over the launch intent. Clearing
                    // pendingData afterwards stops the same file from also being replayed on the
                    // event stream.
                    result.success(pendingData ?: resolveSharedFile(intent))
                    pendingData = null
                }
                else -> NativeMethodHandler(this@MainActivity, 2).onMethodCall(call, result)
            }
        }

        // All recognition calls on this channel are handled entirely by TextMapper.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "gpt_tts_recognition").setMethodCallHandler(TextMapper(this))

        // Initialize open file event channel
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, "gpt_tts_file_intents").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                eventSink = events
                // Flushes a file that arrived before Dart subscribed, so it is delivered exactly
                // once.
                if (pendingData != null) {
                    events.success(pendingData)
                    pendingData = null
                }
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Notification channels exist only from API 26. The channel id and the visible name both
        // come from the same string resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val title = getString(R.string.common_google_play_services_install_text)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(title, title, importance).apply {
                enableVibration(false)
                enableLights(false)
            }
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later getInitialMessage or getInitialFile calls read
        // this newer intent.
        setIntent(intent)

        // Handle content notifications
        val contentNotificationData = takeContentNotification(intent)
        if (contentNotificationData != null) {
            methodChannel?.invokeMethod("opened", contentNotificationData)
        }

        // Handle open action
        val sharedFile = resolveSharedFile(intent)
        if (sharedFile != null) {
            // If Dart is listening the file is pushed now. Otherwise it waits in pendingData for
            // onListen or getInitialFile.
            if (eventSink != null) {
                eventSink?.success(sharedFile)
            } else {
                pendingData = sharedFile
            }
        }
    }

    /**
     * Returns a map with "path" and "mimeType", or null when the intent carries no usable file or
     * the copy fails.
     */
    fun resolveSharedFile(intent: Intent?): Map<String, String?>? {
        // Intents replayed from the recents screen were already handled
        if (intent == null || (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return null

        val sharedUri = when (intent.action) {
            // For VIEW, the intent data is checked first and then the first clip item.
            Intent.ACTION_VIEW -> intent.data ?: firstClipUri(intent)
            // For SEND, EXTRA_STREAM is checked first, then the intent data, then the first clip
            // item.
            Intent.ACTION_SEND -> intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                ?: intent.data
                ?: firstClipUri(intent)
            Intent.ACTION_SEND_MULTIPLE -> {
                // Only the first URI of a multi-file share is used; the rest are ignored.
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.firstOrNull()
                    ?: firstClipUri(intent)
            }
            else -> null
        } ?: return null

        val mimeType = intent.type
            ?.takeIf { it.isNotBlank() && it != "*/*" }
            ?: when (sharedUri.scheme) {
                "content" -> contentResolver.getType(sharedUri)
                else -> null
            }
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(sharedUri.toString())
            )

        // A file-scheme URI is used in place; every other scheme is copied into the cache.
        val filePath = if (sharedUri.scheme == "file") {
            sharedUri.path
        } else {
            copySharedContent(sharedUri, mimeType)
        }

        return filePath?.let {
            mapOf(
                "path" to it,
                "mimeType" to mimeType
            )
        }
    }

    /**
     * Copies the URI's bytes into the cache directory and returns the copy's absolute path, or
     * null if the stream can't be opened or anything throws.
     */
    private fun copySharedContent(uri: Uri, mimeType: String?): String? {
        return try {
            val resolver = contentResolver
            val providedName = resolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // A missing DISPLAY_NAME column or a blank value yields null, so the URI's
                    // last path segment is tried next.
                    if (nameIndex >= 0) cursor.getString(nameIndex)?.takeIf { it.isNotBlank() } else null
                } else {
                    null
                }
            }

            val fallbackName = uri.lastPathSegment?.takeIf { it.isNotBlank() }
            val baseName = providedName ?: fallbackName ?: "shared_file"
            // The extension is added only when the chosen name has none.
            val resolvedName = buildFileName(baseName, mimeType)
            // Keep only the last path component so the copy stays inside the cache directory
            val safeName = resolvedName
                .substringAfterLast('/')
                .substringAfterLast('\\')
                .replace('\u0000', '_')
                .takeIf { it.isNotBlank() && it != "." && it != ".." }
                ?: "shared_file"
            // The timestamp prefix is used only when no real name was found, giving for example
            // "shared_<millis>_shared_file.pdf". A real name is used as is, so a later share with
            // the same name overwrites the earlier cached copy.
            val cacheFileName = if (providedName == null && fallbackName == null) {
                "shared_${System.currentTimeMillis()}_$safeName"
            } else {
                safeName
            }

            val cacheFile = File(cacheDir, cacheFileName)

            // A null stream returns null before the output file is opened.
            resolver.openInputStream(uri)?.use { input ->
                FileOutputStream(cacheFile).use { output ->
                    input.copyTo(output)
                }
            } ?: return null

            cacheFile.absolutePath
        } catch (exception: Exception) {
            exception.printStackTrace()
            null
        }
    }

    /**
     * Signs the UTF-8 bytes of the hex text itself, not the bytes the hex encodes, with the device
     * key. The result is Base64 without line breaks.
     */
    private fun createAttestationSignature(challengeHex: String): String {
        val keyPair = getOrCreateDeviceKeyPair()
        return Signature.getInstance("SHA256withECDSA").run {
            initSign(keyPair.private)
            update(challengeHex.toByteArray(Charsets.UTF_8))

            Base64.encodeToString(sign(), Base64.NO_WRAP)
        }
    }

    companion object {
        private const val DEVICE_KEY_ALIAS = "gpt_tts_device_ecdsa_key"

        /**
         * The EC key is generated once under DEVICE_KEY_ALIAS and reused on every later call. The
         * private key stays in AndroidKeyStore, and the public key is read from the entry's
         * certificate.
         */
        fun getOrCreateDeviceKeyPair(): KeyPair {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            if (!keyStore.containsAlias(DEVICE_KEY_ALIAS)) {
                val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
                generator.initialize(
                    KeyGenParameterSpec.Builder(
                        DEVICE_KEY_ALIAS,
                        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                    )
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build()
                )
                generator.generateKeyPair()
            }
            val entry = keyStore.getEntry(DEVICE_KEY_ALIAS, null) as KeyStore.PrivateKeyEntry
            return KeyPair(entry.certificate.publicKey, entry.privateKey)
        }

        /**
         * Reads and clears the notification extras in one step. It returns null unless the
         * CONTENT_NOTIFICATION flag is true, and any other missing extra becomes a null map value.
         */
        fun takeContentNotification(intent: Intent?): Map<String, String?>? {
            if (intent == null || !intent.getBooleanExtra("com.filereader.lightreader.CONTENT_NOTIFICATION", false)) {
                return null
            }
            val data = mapOf(
                "notification_title" to intent.getStringExtra("com.filereader.lightreader.NOTIFICATION_TITLE"),
                "notification_body" to intent.getStringExtra("com.filereader.lightreader.NOTIFICATION_BODY"),
                "content_type" to intent.getStringExtra("com.filereader.lightreader.CONTENT_TYPE"),
                "action" to intent.getStringExtra("com.filereader.lightreader.CONTENT_ACTION"),
                "content_id" to intent.getStringExtra("com.filereader.lightreader.CONTENT_ID"),
            )
            // Removing the extras means the same intent is not treated as a new notification when
            // it is read again.
            intent.removeExtra("com.filereader.lightreader.CONTENT_NOTIFICATION")
            intent.removeExtra("com.filereader.lightreader.NOTIFICATION_TITLE")
            intent.removeExtra("com.filereader.lightreader.NOTIFICATION_BODY")
            intent.removeExtra("com.filereader.lightreader.CONTENT_TYPE")
            intent.removeExtra("com.filereader.lightreader.CONTENT_ACTION")
            intent.removeExtra("com.filereader.lightreader.CONTENT_ID")
            return data
        }

        /**
         * Returns only the first clip item's URI, or null when there is no clip data or it is
         * empty.
         */
        private fun firstClipUri(intent: Intent): Uri? {
            val clipData = intent.clipData ?: return null
            if (clipData.itemCount < 1) return null
            return clipData.getItemAt(0).uri
        }

        /**
         * Appends an extension taken from the MIME type only when baseName has none. For example,
         * "report" with "application/pdf" gives "report.pdf", "notes.txt" stays unchanged, and a
         * null or unmapped type leaves the name as it is.
         */
        fun buildFileName(baseName: String, mimeType: String?): String {
            val directExtension = File(baseName).extension
            if (directExtension.isNotBlank()) return baseName

            val extension = when {
                mimeType.isNullOrBlank() -> null
                // PDF and EPUB, including the x-pdf and bare epub spellings, are mapped here
                // before the MimeTypeMap lookup is tried.
                mimeType == "application/pdf" || mimeType == "application/x-pdf" -> "pdf"
                mimeType == "application/epub+zip" || mimeType == "application/epub" -> "epub"
                else -> MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
            }

            return extension?.let { "$baseName.$it" } ?: baseName
        }
    }
}
