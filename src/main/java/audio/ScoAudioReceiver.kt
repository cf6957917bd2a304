/*
 * Tracks whether Bluetooth SCO audio is connected by reading the state extra of each received
 * broadcast, storing it in scoActive and forwarding the connected and disconnected states to every
 * registered ScoStateListener. Connecting, error or unknown states change nothing.
 */
package audio

import events.ScoEventListener
import sco.ScoStateListener

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager

import java.util.HashSet

/**
 * Receives Bluetooth SCO audio state updates and passes connect and disconnect
 * events on to the registered [ScoStateListener]s.
 */
class ScoAudioReceiver(private val appContext: Context) : BroadcastReceiver() {

    private val audioManager: AudioManager =
        appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Set semantics: a listener added twice is kept and notified once, and the order in which
     * listeners are notified is not defined.
     */
    private val listeners = HashSet<ScoStateListener>()

    private var listener: ScoEventListener? = null
    private val callbacks = hashSetOf<ScoStateListener?>()
    private val scoFilter = IntentFilter().apply {
        addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
    }

    var scoActive: Boolean = false

    /**
     * Returns true only when the listener was not already registered, and false for a duplicate.
     */
    fun addListener(listener: ScoStateListener) = listeners.add(listener)

    fun removeListener(listener: ScoStateListener) = listeners.remove(listener)

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without the state extra yields -1, which matches neither branch, so
        // scoActive and the listeners are left as they were.
        when (intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)) {
            AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                scoActive = true
                listeners.forEach { it.onScoStateChanged(AudioManager.SCO_AUDIO_STATE_CONNECTED) }
            }

            AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
                scoActive = false
                listeners.forEach { it.onScoStateChanged(AudioManager.SCO_AUDIO_STATE_DISCONNECTED) }
            }

            else -> {
                // CONNECTING / ERROR
            }
        }
    }
}
