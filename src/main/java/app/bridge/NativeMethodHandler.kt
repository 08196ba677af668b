/*
 * Builds and posts local notifications, answers device-key signing and Play Integrity requests,
 * and returns launch data to Flutter, with the constructor's kind deciding which group of method
 * names one handler answers. Every branch answers the MethodChannel.Result exactly once, either at
 * once or, for the integrity token, from a task listener. The notification path packs the call
 * arguments into the app's launch intent as extras, wraps that in a PendingIntent and hands it to
 * NotificationManager.
 */
package app.bridge

import common.FailureCallback
import common.NotificationChannels

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Base64

import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.zenrelio.gpt_tts.MainActivity
import com.zenrelio.gpt_tts.R

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.security.Signature

/**
 * 处理 Flutter MethodChannel 的调用. kind 决定要走哪条分支：
 *  - 0：show + getInitialNotification.
 *  - 1：signWithDeviceKey + getDevicePublicKey + requestPlayIntegrityToken.
 *  - 其他：getInitialViewFile.
 */
class NativeMethodHandler(val activity: MainActivity, val kind: Int) : MethodChannel.MethodCallHandler {
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // Kind 0 and kind 1 each have their own method table; any other kind value falls to the branch
    // that only knows getInitialViewFile.
    when (kind) {
      0 -> when (call.method) {
        "show" -> {
          val title = call.argument<String>("title")
          val body = call.argument<String>("body")
          val contentType = call.argument<String>("content_type")
          val action = call.argument<String>("action")
          val contentId = call.argument<String>("content_id")
          // Masking with 0x7fffffff keeps the low 31 bits, so the id is never negative; for
          // example 0x180000005 ms gives 5. Two calls in the same millisecond share an id, so the
          // later notification replaces the earlier one.
          val id = System.currentTimeMillis().and(0x7fffffffL).toInt()
          // If the package has no launch intent, the let block is skipped and no notification is
          // posted, but success(null) is still sent below.
          activity.packageManager.getLaunchIntentForPackage(activity.packageName)?.apply {
            // With CLEAR_TOP and SINGLE_TOP, an existing instance of the activity gets the intent
            // through onNewIntent instead of a new instance being started.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("com.filereader.lightreader.CONTENT_NOTIFICATION", true)
            putExtra("com.filereader.lightreader.NOTIFICATION_TITLE", title)
            putExtra("com.filereader.lightreader.NOTIFICATION_BODY", body)
            putExtra("com.filereader.lightreader.CONTENT_TYPE", contentType)
            putExtra("com.filereader.lightreader.CONTENT_ACTION", action)
            putExtra("com.filereader.lightreader.CONTENT_ID", contentId)
          }?.let { intent ->
            val contentIntent = PendingIntent.getActivity(
                activity,
                id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // From Android O a notification needs a channel, so the builder comes from
            // NotificationChannels; older versions have no channels and set the priority on the
            // builder instead.
            val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              NotificationChannels.createBuilder(activity)
            } else {
              @Suppress("DEPRECATION")
              Notification.Builder(activity).setPriority(Notification.PRIORITY_HIGH)
            })
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .build()
            // The same id is the PendingIntent request code, so each notification keeps its own
            // extras instead of FLAG_UPDATE_CURRENT overwriting an earlier one.
            activity.getSystemService(NotificationManager::class.java).notify(id, notification)
          }
          result.success(null)
        }
        "getInitialNotification" -> result.success(MainActivity.takeContentNotification(activity.intent))
        else -> result.notImplemented()
      }
      1 -> when (call.method) {
        "signWithDeviceKey" -> {
          // A missing message is signed as the empty string rather than rejected.
          val message = call.argument<String>("message") ?: ""
          // Any failure yields an empty string through success, not error, so the Dart side has to
          // treat "" as a failed signature.
          val signature = try {
            val keyPair = MainActivity.getOrCreateDeviceKeyPair()
            // initSign throws unless the stored private key is an EC key, and that ends in the
            // empty-string fallback.
            val signer = Signature.getInstance("SHA256withECDSA")
            signer.initSign(keyPair.private)
            signer.update(message.toByteArray(Charsets.UTF_8))
            // The signature is DER-encoded ECDSA, and NO_WRAP keeps the Base64 text on one line.
            Base64.encodeToString(signer.sign(), Base64.NO_WRAP)
          } catch (exception: Exception) {
            exception.printStackTrace()
            ""
          }
          result.success(signature)
        }
        "getDevicePublicKey" -> {
          val publicKey = try {
            // encoded gives the standard X.509 SubjectPublicKeyInfo bytes of the public key.
            Base64.encodeToString(MainActivity.getOrCreateDeviceKeyPair().public.encoded, Base64.NO_WRAP)
          } catch (exception: Exception) {
            exception.printStackTrace()
            ""
          }
          result.success(publicKey)
        }
        "requestPlayIntegrityToken" -> {
          // A null nonce and an empty one are both refused with invalid_nonce before any integrity
          // request is made.
          val nonce = call.argument<String>("nonce").orEmpty()
          if (nonce.isEmpty()) {
            result.error("invalid_nonce", "Nonce cannot be empty", null)
          } else {
            try {
              // The request is asynchronous, so the result is answered later by one of the two
              // listeners, and ResultForwarder kind 0 passes on only the token string.
              IntegrityManagerFactory.create(activity)
                  .requestIntegrityToken(
                      IntegrityTokenRequest.builder()
                          .setNonce(nonce)
                          .build(),
                  )
                  .addOnSuccessListener(ResultForwarder(0, result))
                  .addOnFailureListener(FailureCallback(1, result))
            } catch (exception: Exception) {
              // This catch only sees errors thrown while the request is being set up; failures of
              // the task itself go to FailureCallback.
              result.error(
                  "play_integrity_exception",
                  exception.message ?: "Play Integrity exception",
                  exception.toString(),
              )
            }
          }
        }
        else -> result.notImplemented()
      }
      else -> when (call.method) {
        "getInitialViewFile" -> result.success(activity.resolveSharedFile(activity.intent))
        else -> result.notImplemented()
      }
    }
  }
}
