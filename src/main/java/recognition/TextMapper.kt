/*
 * Answers Flutter method calls by starting an ML Kit language-identification or text-recognition
 * task, then returns without a reply. The reply comes later from the task's callbacks: success
 * goes to a ResultForwarder and failure to FailureCallback with kind 2. The identification methods
 * read a "text" argument, and recognition reads a file "path" that it loads into an InputImage.
 * The recognition forwarder is also given this mapper.
 */
package recognition

import app.bridge.ResultForwarder
import common.FailureCallback

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri

import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File

/** Runs ML Kit for the gpt_tts_recognition channel; ResultForwarder maps its results. */
class TextMapper(val context: Context) : MethodChannel.MethodCallHandler {
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // This catches only what is thrown while the task is being set up. For example, a
    // recognizeText call with no "path" fails at the !! below and is answered as
    // recognition_exception, while a failure inside a task reaches FailureCallback instead.
    try {
      // A missing "text" becomes an empty string rather than an error, and any method name not
      // listed is answered with notImplemented.
      when (call.method) {
        "identifyLanguage" ->
            LanguageIdentification.getClient()
                .identifyLanguage(call.argument<String>("text").orEmpty())
                .addOnSuccessListener(ResultForwarder(1, result))
                .addOnFailureListener(FailureCallback(2, result))
        "identifyPossibleLanguages" ->
            LanguageIdentification.getClient()
                .identifyPossibleLanguages(call.argument<String>("text").orEmpty())
                .addOnSuccessListener(ResultForwarder(2, result))
                .addOnFailureListener(FailureCallback(2, result))
        "recognizeText" -> {
          val image = InputImage.fromFilePath(context, Uri.fromFile(File(call.argument<String>("path")!!)))
          // DEFAULT_OPTIONS selects the Latin-script recognizer.
          TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
              .process(image)
              .addOnSuccessListener(ResultForwarder(result, this))
              .addOnFailureListener(FailureCallback(2, result))
        }
        else -> result.notImplemented()
      }
    } catch (exception: Exception) {
      // The exception's toString is passed as the error details; the message is used when it is
      // present.
      result.error("recognition_exception", exception.message ?: "Recognition exception", exception.toString())
    }
  }

  /**
   * Sits in the companion so that it can be called without a TextMapper instance.
   */
  companion object {
    /** Puts one level of recognized text (block, line, element or symbol) into [map]. */
    fun fill(
        map: MutableMap<String, Any?>,
        text: String,
        boundingBox: Rect?,
        cornerPoints: Array<Point>?,
        recognizedLanguage: String,
        confidence: Float?,
        angle: Float?,
    ) {
      map["text"] = text
      // A missing box stays null rather than becoming an empty map; Rect(0, 0, 10, 10) becomes
      // {left=0, top=0, right=10, bottom=10}.
      map["boundingBox"] =
          boundingBox?.let { mapOf("left" to it.left, "top" to it.top, "right" to it.right, "bottom" to it.bottom) }
      // Each point becomes {x, y} in the array's order, so Point(1, 2) gives {x=1, y=2}; a null
      // array stays null.
      map["cornerPoints"] = cornerPoints?.map { mapOf("x" to it.x, "y" to it.y) }
      map["recognizedLanguage"] = recognizedLanguage
      // Confidence and angle may be null; a block, for example, supplies no confidence, so its map
      // holds null here.
      map["confidence"] = confidence
      map["angle"] = angle
    }
  }
}
