package com.zenrelio.gpt_tts

import android.graphics.Point
import android.graphics.Rect
import app.bridge.ResultForwarder
import com.google.android.gms.tasks.Task
import com.google.android.play.core.integrity.IntegrityTokenResponse
import com.google.mlkit.nl.languageid.IdentifiedLanguage
import com.google.mlkit.vision.text.Text
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import recognition.TextMapper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResultForwarderTest {
    /**
     * JUnit builds a new test instance for each test method, so every test starts with an
     * unanswered reply.
     */
    private val reply = BinaryMessenger.Reply()

    @Test
    fun integrityTokenIsForwarded() {
        ResultForwarder(0, reply)(object : IntegrityTokenResponse() {
            override fun token() = "token"
            // The forwarder only reads the token, so this method is never expected to be called.
            override fun showDialog(activity: android.app.Activity, requestCode: Int): Task<Int> = throw UnsupportedOperationException()
        })
        assertEquals("token", reply.value)
    }

    @Test
    fun languagesAreForwarded() {
        ResultForwarder(1, reply)("en")
        assertEquals("en", reply.value)
        // Each IdentifiedLanguage becomes a map of confidence and language, in the list's order,
        // and this second success replaces the earlier value.
        ResultForwarder(2, reply)(listOf(IdentifiedLanguage("en", 0.75f), IdentifiedLanguage("de", 0.25f)))
        assertEquals(listOf(mapOf("confidence" to 0.75f, "language" to "en"), mapOf("confidence" to 0.25f, "language" to "de")), reply.value)
    }

    @Test
    fun recognizedTextIsMappedLevelByLevel() {
        // An element with a confidence, an angle and no symbols, so the symbol level can be
        // checked as empty.
        val element = Text.Element("Hi", Rect(1, 2, 3, 4), listOf(Point(1, 2)), "en", null, 0.5f, 3f, emptyList<Text.Symbol>())
        val line = Text.Line("Hi", Rect(1, 2, 3, 4), listOf(Point(1, 2)), "en", null, listOf(element), 0.75f, 3f)
        // A block takes no confidence or angle, so its map is expected to carry null for
        // confidence.
        val block = Text.TextBlock("Hi", Rect(0, 0, 10, 10), emptyList<Point>(), "und", null, listOf(line))
        ResultForwarder(reply, TextMapper(RuntimeEnvironment.getApplication()))(Text("Hi", listOf(block)))
        // Each level is nested under a list: blocks hold lines, lines hold elements, and elements
        // hold symbols.
        val blockMap = ((reply.value as Map<*, *>)["blocks"] as List<*>).single() as Map<*, *>
        assertEquals(mapOf("left" to 0, "top" to 0, "right" to 10, "bottom" to 10), blockMap["boundingBox"])
        assertEquals("und", blockMap["recognizedLanguage"])
        assertNull(blockMap["confidence"])
        val lineMap = (blockMap["lines"] as List<*>).single() as Map<*, *>
        assertEquals(0.75f, lineMap["confidence"])
        val elementMap = (lineMap["elements"] as List<*>).single() as Map<*, *>
        assertEquals(listOf(mapOf("x" to 1, "y" to 2)), elementMap["cornerPoints"])
        assertEquals(3f, elementMap["angle"])
        // An empty symbol list stays an empty list rather than becoming null.
        assertEquals(emptyList<Any>(), elementMap["symbols"])
    }

    @Test
    fun recognitionCallsReachMlKitAndAnswerItsErrors() {
        val dart = Device.launch().dart
        // A real PNG found relative to the working directory, so the image loads and the failure
        // comes from ML Kit itself.
        val image = File("src/main/res/drawable/ic_notification.png").absolutePath
        val calls = mapOf("identifyLanguage" to "text", "identifyPossibleLanguages" to "text", "recognizeText" to "path")
        for ((method, key) in calls) {
            // Each call is expected to fail inside ML Kit with recognition_error, and the method
            // name in the assertion message shows which call broke.
            val error = dart.call("gpt_tts_recognition", method, mapOf(key to if (key == "path") image else "hello")).await()
            assertEquals(method, "recognition_error", error.errorCode)
        }
        // With no path the !! in TextMapper throws before any task starts, so the error is
        // answered at once.
        assertEquals("recognition_exception", dart.call("gpt_tts_recognition", "recognizeText").errorCode)
        assertEquals("notImplemented", dart.call("gpt_tts_recognition", "unknown").errorCode)
    }
}
