package recognition

import android.graphics.Point
import android.graphics.Rect

/** Fills the maps of ResultForwarder's recognized text. */
class TextMapper {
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
      map["boundingBox"] =
          boundingBox?.let { mapOf("left" to it.left, "top" to it.top, "right" to it.right, "bottom" to it.bottom) }
      map["cornerPoints"] = cornerPoints?.map { mapOf("x" to it.x, "y" to it.y) }
      map["recognizedLanguage"] = recognizedLanguage
      map["confidence"] = confidence
      map["angle"] = angle
    }
  }
}
