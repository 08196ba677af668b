/*
 * Turns a failed task into a Flutter error reply; kind 1 gives play_integrity_error and any other
 * kind gives recognition_error, and a null exception message falls back to fixed text.
 */
package common

import com.google.android.gms.tasks.OnFailureListener

import io.flutter.plugin.common.MethodChannel

/**
 * 把任务的失败转给 MethodChannel.Result. kind 决定错误码：
 *  - 1：Play Integrity.
 *  - 2：ML Kit 识别.
 */
class FailureCallback(val kind: Int, val result: MethodChannel.Result) : OnFailureListener {
  override fun onFailure(exception: Exception) {
    when (kind) {
      1 -> result.error("play_integrity_error", exception.message ?: "Play Integrity error", exception.toString())
      else -> result.error("recognition_error", exception.message ?: "Recognition error", exception.toString())
    }
  }
}
