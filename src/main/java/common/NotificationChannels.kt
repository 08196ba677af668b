package common

import android.app.Notification
import android.content.Context

import com.zenrelio.gpt_tts.R

/** The content notification channel that MainActivity.onCreate creates (Android O and later). */
object NotificationChannels {
  fun createBuilder(context: Context): Notification.Builder =
      Notification.Builder(context, context.getString(R.string.common_google_play_services_install_text))
}
