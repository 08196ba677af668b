/*
 * Turns the value from a completed task into a Flutter result, casting it according to kind and
 * calling result.success once. Because the casts are unchecked, an input of the wrong type throws
 * ClassCastException instead of answering. Kind 3 walks recognized text from blocks down to lines,
 * elements and symbols, giving each level its own map filled by TextMapper.fill and nested under
 * "lines", "elements" and "symbols".
 */
package app.bridge

import com.google.android.play.core.integrity.IntegrityTokenResponse
import com.google.mlkit.nl.languageid.IdentifiedLanguage
import com.google.mlkit.vision.text.Text
import recognition.TextMapper

import io.flutter.plugin.common.MethodChannel

import java.util.LinkedHashMap

/**
 * 把任务的结果转给 MethodChannel.Result. kind 决定结果的映射方式：
 *  - 0：Play Integrity token.
 *  - 1 及其他：字符串.
 *  - 2：语言识别列表.
 *  - 3：文字识别结果.
 */
class ResultForwarder(val kind: Int, val result: MethodChannel.Result) : (Any?) -> Unit {
  /**
   * Builds a kind-3 forwarder for text recognition results.
   */
  constructor(result: MethodChannel.Result, textMapper: TextMapper) : this(3, result)
  override fun invoke(input: Any?) {
    when (kind) {
      // The cast to String? lets a null input pass through as a null result.
      1 -> result.success(input as String?)
      // Each IdentifiedLanguage becomes a map with its confidence and language tag, in the same
      // order as the input list.
      2 ->
          result.success((input as List<*>).map {
            mapOf(
                "confidence" to (it as IdentifiedLanguage).confidence,
                "language" to it.languageTag,
            )
          })
      0 -> {
        val response = input as IntegrityTokenResponse
        result.success(response.token())
      }
      3 -> {
        val visionText = input as Text
        result.success(
            mapOf(
                "text" to visionText.text,
                "blocks" to visionText.textBlocks.map { block ->
                  val blockMap = LinkedHashMap<String, Any?>()
                  // Blocks pass null for the last two arguments, while lines, elements and symbols
                  // pass their own confidence and angle.
                  TextMapper.fill(
                      blockMap,
                      block.text,
                      block.boundingBox,
                      block.cornerPoints,
                      block.recognizedLanguage,
                      null,
                      null,
                  )
                  // LinkedHashMap keeps insertion order, so the child list comes after whatever
                  // keys fill has already written.
                  blockMap["lines"] =
                      block.lines.map { line ->
                        val lineMap = LinkedHashMap<String, Any?>()
                        TextMapper.fill(
                            lineMap,
                            line.text,
                            line.boundingBox,
                            line.cornerPoints,
                            line.recognizedLanguage,
                            line.confidence,
                            line.angle,
                        )
                        lineMap["elements"] =
                            line.elements.map { element ->
                              val elementMap = LinkedHashMap<String, Any?>()
                              TextMapper.fill(
                                  elementMap,
                                  element.text,
                                  element.boundingBox,
                                  element.cornerPoints,
                                  element.recognizedLanguage,
                                  element.confidence,
                                  element.angle,
                              )
                              elementMap["symbols"] =
                                  element.symbols.map { symbol ->
                                    val symbolMap = LinkedHashMap<String, Any?>()
                                    TextMapper.fill(
                                        symbolMap,
                                        symbol.text,
                                        symbol.boundingBox,
                                        symbol.cornerPoints,
                                        symbol.recognizedLanguage,
                                        symbol.confidence,
                                        symbol.angle,
                                    )
                                    symbolMap
                                  }
                              elementMap
                            }
                        lineMap
                      }
                  blockMap
                },
            ),
        )
      }
      else -> result.success(input as String?)
    }
  }
}
