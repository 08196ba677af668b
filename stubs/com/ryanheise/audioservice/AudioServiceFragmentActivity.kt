// Stand-in for the audio_service plugin's activity: a FlutterFragmentActivity, nothing more.
package com.ryanheise.audioservice

import io.flutter.embedding.android.FlutterFragmentActivity

open class AudioServiceFragmentActivity : FlutterFragmentActivity()
