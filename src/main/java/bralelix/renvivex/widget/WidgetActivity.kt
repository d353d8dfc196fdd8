/*
 * Opens a broadcast dialog chosen by the launching intent's action, but only while the main
 * service reports the enabled state; otherwise it starts the main activity and closes. Cancelling
 * the dialog finishes this activity.
 */
package bralelix.renvivex.widget

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import co.renvivex.bralelix.R
import bralelix.renvivex.MainActivity
import bralelix.renvivex.MainService
import bralelix.renvivex.Views.BroadcastOption
import bralelix.renvivex.Views.NavDrawer
import bralelix.renvivex.model.EnableObservable
import timber.log.Timber

class WidgetActivity : AppCompatActivity() {
    private lateinit var widgetView: View
    /**
     * Passed to every dialog shown here, so cancelling a dialog also ends this activity.
     */
    internal var listener =
            DialogInterface.OnCancelListener {
                Timber.d("Cancelled!")
                finish()
            }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        widgetView = LayoutInflater.from(applicationContext).inflate(R.layout.activity_widget, null)
        setContentView(widgetView)
    }

    override fun onStart() {
        super.onStart()
        val action = intent.action
        Timber.d("Action: %s", action)
        if (MainService.isEnabled != null) {
            val isEnabled = MainService.isEnabled
            if (isEnabled!!.state == EnableObservable.SONOFYSTATE.enabled) {
                if (action != null) {
                    // Each action is compared to a BroadcastOption's string form. An action that
                    // matches none of the three shows no dialog and leaves the activity open.
                    if (action.contentEquals(BroadcastOption.VOICE.toString())) {
                        NavDrawer.showBroadcastDialog(this, widgetView, BroadcastOption.VOICE, listener)
                    } else if (action.contentEquals(BroadcastOption.TTS.toString())) {
                        NavDrawer.showBroadcastDialog(this, widgetView, BroadcastOption.TTS, listener)
                    } else if (action.contentEquals(BroadcastOption.LIST.toString())) {
                        NavDrawer.showBroadcastDialog(this, widgetView, BroadcastOption.LIST, listener)
                    }
                }
            } else {
                // A state that is known but not enabled is handled the same way as a missing one
                // below.
                MainActivity.startMainActivity(applicationContext)
                finish()
            }
        } else {
            MainActivity.startMainActivity(applicationContext)
            finish()
        }
        // Clearing the action means a later onStart on this same intent, such as when the user
        // returns to the activity, matches no option and opens no second dialog.
        intent.action = ""
    }
}
