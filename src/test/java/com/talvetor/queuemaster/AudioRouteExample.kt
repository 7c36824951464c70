/*
 * Drives AudioRouteModule through a short session under Robolectric and prints each promise result
 * and event. Focus is granted, lost for a moment, asked for again and abandoned, and then noisy
 * audio and a Bluetooth output arrive before invalidate ends the session. Results and events show
 * up only once the main looper is idled, so the steps are followed by idle().
 */
package com.talvetor.queuemaster

import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import com.facebook.react.bridge.PromiseImpl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

/** Plays the host's part: loads the module through its package, calls it as JavaScript would and prints what comes back. */
@RunWith(RobolectricTestRunner::class)
class AudioRouteExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        HostContext(app) { name, data -> println("event $name $data") }.use { host ->
            val module = AudioRoutePackage().createNativeModules(host).single() as AudioRouteModule
            val audio = shadowOf(app.getSystemService(AudioManager::class.java))
            val main = shadowOf(Looper.getMainLooper())
            // Builds a promise that labels its resolved value, or its rejection, with the call's
            // name.
            val promise = { call: String -> PromiseImpl({ println("$call -> ${it[0]}") }, { println("$call rejected") }) }
            module.initialize()
            module.requestPlaybackFocus(promise("requestPlaybackFocus"))
            main.idle()
            // Plays Android's part by calling the listener the module handed over with its last
            // focus request.
            audio.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            main.idle()
            module.requestPlaybackFocus(promise("requestPlaybackFocus"))
            module.abandonPlaybackFocus()
            main.idle()
            println("abandoned: ${audio.lastAbandonedAudioFocusRequest != null}")
            app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            // The true flag has the shadow announce the new output to registered device callbacks.
            audio.addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build(), true)
            main.idle()
            module.invalidate()
            main.idle()
        }
    }
}
