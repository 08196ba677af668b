package com.zenrelio.gpt_tts

import android.content.Intent
import android.os.Looper
import com.google.mlkit.common.internal.MlKitInitProvider
import io.flutter.plugin.common.BinaryMessenger
import keystore.AndroidKeyStore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.security.PublicKey
import java.security.Signature
import java.util.Base64

/** The device's part at the process's start, which Robolectric leaves out: the keystore and ML Kit's init provider. */
object Device {
    init {
        AndroidKeyStore.install()
        Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.zenrelio.gpt_tts.mlkitinitprovider")
    }

    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

val ActivityController<MainActivity>.dart: BinaryMessenger
    get() = get().flutterEngine!!.dartExecutor.binaryMessenger

/** Runs the main looper until the reply comes; ML Kit answers from its own threads. */
fun BinaryMessenger.Reply.await(): BinaryMessenger.Reply {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (answered) return this
        Thread.sleep(50)
    }
    return this
}

fun verifies(message: String, signature: String, key: PublicKey): Boolean {
    return Signature.getInstance("SHA256withECDSA").run {
        initVerify(key)
        update(message.toByteArray())
        verify(Base64.getDecoder().decode(signature))
    }
}
