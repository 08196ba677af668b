package com.zenrelio.gpt_tts

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The README's start: launches MainActivity (with -Dfile, as if that file were opened with the app),
 * then plays the Dart side and the user through -Dcalls, separated by ';':
 * "channel/method {json}" calls a method, "listen channel" listens on an event channel,
 * "open path" opens a file while the app runs, "tap" taps the last notification while the app runs
 * and "tap cold" taps it after the app was closed.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        var app = Device.launch(System.getProperty("file")?.let { Intent(Intent.ACTION_VIEW, Uri.fromFile(File(it))) })
        var seen = 0
        for (command in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val (word, rest) = command.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" }.trim() }
            when {
                word == "listen" -> app.dart.listen(rest) { println("event $rest: $it") }
                word == "open" -> app.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(File(rest))))
                word == "tap" -> {
                    val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
                    val tapped = Intent(shadowOf(shadowOf(manager).allNotifications.last().contentIntent).savedIntent)
                    if (rest == "cold") app = Device.launch(tapped.also { app.pause().stop().destroy() }).also { seen = 0 }
                    else app.newIntent(tapped)
                }
                else -> {
                    val json = if (rest.isEmpty()) null else JSONObject(rest)
                    val arguments = json?.keys()?.asSequence()?.associateWith { json.get(it) }
                    println("$word -> ${app.dart.call(word.substringBefore('/'), word.substringAfter('/'), arguments).await()}")
                }
            }
            val invoked = app.dart.invoked
            invoked.drop(seen).forEach { println("app invoked ${it.first}: ${it.second}") }
            seen = invoked.size
        }
    }
}
