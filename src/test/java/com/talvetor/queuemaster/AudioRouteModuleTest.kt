/*
 * Checks AudioRouteModule's contract through a HostContext that records events and a shadowed
 * AudioManager whose answers each test picks. A request resolves only after the main looper is
 * idled, so the helpers pair each call with idle(). Focus-change events are recorded by their
 * change field, and other events by their name.
 */
package com.talvetor.queuemaster

import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class AudioRouteModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    private val results = mutableListOf<Any?>()
    private val host = HostContext(app) { name, data -> events += (data as ReadableMap?)?.getString("change") ?: name }
    private val audio = shadowOf(app.getSystemService(AudioManager::class.java))
    private val module = AudioRoutePackage().createNativeModules(host).single() as AudioRouteModule

    @After fun close() = host.close()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Queues a request without running the looper, so a test can leave it pending.
     */
    private fun queueRequest() = module.requestPlaybackFocus(PromiseImpl({ results += it[0] }, { results += "rejected" }))
    private fun request(androidAnswers: Int = AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        // Sets what Android will answer the next time it is actually asked; a request answered
        // from held state never reads it.
        audio.setNextFocusRequestResponse(androidAnswers)
        queueRequest()
        idle()
    }
    private fun noisy() = app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
    private fun addOutput(type: Int) = audio.addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(type).build(), true)

    @Test fun loadsModuleByNameWithNoViewManagers() {
        assertEquals("QueueMasterAudioRoute", module.name)
        assertEquals(emptyList<Any>(), AudioRoutePackage().createViewManagers(host))
    }

    /**
     * A refusal keeps nothing: after failed, the next request asks Android again and gets delayed.
     */
    @Test fun requestResolvesWhatAndroidAnswersAndARefusalKeepsNothing() {
        request()
        module.abandonPlaybackFocus()
        request(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        request(AudioManager.AUDIOFOCUS_REQUEST_DELAYED)
        assertEquals(listOf("granted", "failed", "delayed"), results)
    }

    @Test fun repeatRequestAnswersFromStateAndFocusChangesMoveIt() {
        request(AudioManager.AUDIOFOCUS_REQUEST_DELAYED)
        val asked = audio.lastAudioFocusRequest
        // Android is not asked again: the shadow's granted answer goes unread and the held delayed
        // state is reported, as the final assertSame confirms.
        request()
        asked.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        // After GAIN the state reads granted, so this refusal from Android goes unread.
        request(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        asked.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        request()
        assertEquals(listOf("delayed", "delayed", "granted", "delayed"), results)
        assertSame(asked, audio.lastAudioFocusRequest)
    }

    @Test fun abandonHandsRequestBackAndNextRequestAsksAgain() {
        // With nothing held, abandoning hands nothing to Android.
        module.abandonPlaybackFocus()
        idle()
        assertNull(audio.lastAbandonedAudioFocusRequest)
        request()
        val asked = audio.lastAudioFocusRequest
        module.abandonPlaybackFocus()
        idle()
        assertSame(asked.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)
        request(AudioManager.AUDIOFOCUS_REQUEST_DELAYED)
        assertEquals(listOf("granted", "delayed"), results)
    }

    @Test fun focusChangesEmitUntilLossDropsTheRequest() {
        request()
        val asked = audio.lastAudioFocusRequest
        for (change in listOf(AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, 99, AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_GAIN)) {
            asked.listener.onAudioFocusChange(change)
        }
        idle()
        assertEquals(listOf("gain", "lossTransient", "lossTransientCanDuck", "loss"), events)
        assertSame(asked.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)
        // Because the request was dropped, Android is asked afresh and its delayed answer comes
        // back.
        request(AudioManager.AUDIOFOCUS_REQUEST_DELAYED)
        assertEquals(listOf("granted", "delayed"), results)
    }

    @Test fun noisyAudioEmitsEvent() {
        // Listening for the broadcast is expected to begin at initialize().
        module.initialize()
        noisy()
        idle()
        assertEquals(listOf("QueueMasterAudioBecameNoisy"), events)
    }

    @Test fun bluetoothMediaOutputsEmitAndWiredOrUsbDoNot() {
        module.initialize()
        for (type in listOf(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_HEARING_AID, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER)) addOutput(type)
        idle()
        assertEquals(List(4) { "QueueMasterBluetoothAudioConnected" }, events)
    }

    @Test fun invalidateReleasesFocusFailsQueuedRequestsAndStopsEvents() {
        module.initialize()
        request()
        val asked = audio.lastAudioFocusRequest
        // Left pending so that invalidate() meets a queued request; it resolves failed, not
        // rejected.
        queueRequest()
        module.invalidate()
        idle()
        assertSame(asked.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)
        // After invalidate, broadcasts, new outputs and focus changes must all go unheard.
        noisy()
        addOutput(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
        asked.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        idle()
        assertEquals(listOf("granted", "failed"), results)
        assertEquals(emptyList<String>(), events)
    }

    @Test fun eventsAreDroppedWhileNoReactInstanceIsActive() {
        module.initialize()
        // With no active React instance, the noisy broadcast must not reach onEvent.
        host.active = false
        noisy()
        idle()
        assertEquals(emptyList<String>(), events)
    }
}
