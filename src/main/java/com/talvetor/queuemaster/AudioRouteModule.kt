/*
 * Bridges Android audio focus and output-route events to JavaScript in a React Native app.
 * `requestPlaybackFocus` and `abandonPlaybackFocus` post their work to the main looper, so
 * `focusRequest`, `focusListener` and `waitingForGain` are read and written only on the main
 * thread. Focus changes, the becoming-noisy broadcast and newly added Bluetooth-type outputs
 * become device events. `initialize` registers the receiver and device callback, and `invalidate`
 * marks the module dead, posts a focus release and unregisters both.
 */
package com.talvetor.queuemaster

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class AudioRouteModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val main = Handler(Looper.getMainLooper())
    private var focusRequest: AudioFocusRequest? = null
    private var focusListener: AudioManager.OnAudioFocusChangeListener? = null
    /**
     * True after a delayed grant or a transient loss, until a gain arrives; it decides whether a
     * repeated request reports "delayed" or "granted".
     */
    private var waitingForGain = false
    /**
     * These flags let `invalidate` unregister only what `initialize` registered, because
     * unregistering an unknown receiver throws.
     */
    private var receiverRegistered = false
    private var callbackRegistered = false
    private val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
            emit("QueueMasterAudioBecameNoisy")
        }
    } }
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(devices: Array<out AudioDeviceInfo>) {
        if (devices.any(::isBluetoothMediaOutput)) {
            emit("QueueMasterBluetoothAudioConnected")
        }
    } }

    override fun getName() = "QueueMasterAudioRoute"
    override fun initialize() {
        super.initialize()
        ContextCompat.registerReceiver(
            context,
            noisyReceiver,
            IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        receiverRegistered = true
        audioManager.registerAudioDeviceCallback(deviceCallback, Handler(Looper.getMainLooper()))
        callbackRegistered = true
    }

    /**
     * Written by `invalidate` and read inside main-thread posts, so it is volatile to make the
     * write visible across threads.
     */
    @Volatile
    private var invalidated = false
    override fun invalidate() {
        invalidated = true
        // Posted so that the release runs on the same thread as every other change to the focus
        // state.
        main.post { releaseFocus() }
        if (receiverRegistered) {
            context.unregisterReceiver(noisyReceiver)
            receiverRegistered = false
        }
        if (callbackRegistered) {
            audioManager.unregisterAudioDeviceCallback(deviceCallback)
            callbackRegistered = false
        }
        super.invalidate()
    }

    @ReactMethod
fun requestPlaybackFocus(promise: Promise) { main.post {
        if (invalidated) {
            promise.resolve("failed")
            return@post
        }
        // A listener that is still set means a request is already outstanding, so the current
        // state is reported and no second request is made.
        if (focusListener != null) {
            promise.resolve(if (waitingForGain) "delayed" else "granted")
            return@post
        }
        val listener = object : AudioManager.OnAudioFocusChangeListener {
            // Callbacks from a listener that was released or replaced are ignored.
            override fun onAudioFocusChange(change: Int) { main.post { if (focusListener === this && !invalidated) handleFocusChange(change) } }
        }
        // Set before the request, because the listener's identity check against `focusListener`
        // must pass for any callback that follows.
        focusListener = listener
        val result = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Because delayed gain is accepted, the result can be
                // `AUDIOFOCUS_REQUEST_DELAYED`, and a later `AUDIOFOCUS_GAIN` callback then clears
                // `waitingForGain`.
                val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(false)
                    .setOnAudioFocusChangeListener(listener, main)
                    .build()
                focusRequest = request
                audioManager.requestAudioFocus(request)
            } else @Suppress("DEPRECATION") { audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) }
        } catch (_: SecurityException) { AudioManager.AUDIOFOCUS_REQUEST_FAILED }
        // Example: a DELAYED result sets `waitingForGain`, so a second call resolves "delayed". A
        // failure clears the stored request and listener, so the next call asks the system again.
        when (result) {
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> promise.resolve("granted")
            AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> { waitingForGain = true; promise.resolve("delayed") }
            else -> { focusRequest = null; focusListener = null; promise.resolve("failed") }
        } } }

    @ReactMethod
fun abandonPlaybackFocus() { main.post { releaseFocus() } }

    private fun releaseFocus() {
        // With no listener there is nothing held, which makes repeated releases harmless.
        val listener = focusListener ?: return
        val request = focusRequest
        focusRequest = null
        focusListener = null
        waitingForGain = false
        // Before API 26, or when no request object was stored, focus is abandoned through the
        // deprecated listener-based call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && request != null) audioManager.abandonAudioFocusRequest(request)
        else @Suppress("DEPRECATION") audioManager.abandonAudioFocus(listener)
    }

    /**
     * Maps focus codes to event strings. Codes not matched here return early and emit nothing.
     */
    private fun handleFocusChange(change: Int) {
        val event = when (change) {
            AudioManager.AUDIOFOCUS_GAIN -> {
            waitingForGain = false
            "gain"
        }

        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
            waitingForGain = true
            "lossTransient"
        }

        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> "lossTransientCanDuck"
        // A permanent loss clears the held focus, so later callbacks from this listener fail the
        // identity check and are dropped.
        AudioManager.AUDIOFOCUS_LOSS -> {
            releaseFocus()
            "loss"
        }
            else -> return
        }
        emit("QueueMasterAudioFocusChanged", Arguments.createMap().apply { putString("change", event) })
    }
    /**
     * These methods are stubs for calls from the JavaScript event emitter. Subscriptions are not
     * counted, and `emit` sends its events either way.
     */
    @ReactMethod fun addListener(eventName: String) {}
    @ReactMethod fun removeListeners(count: Int) {}

    private fun emit(eventName: String, payload: WritableMap? = null) {
        // Events raised when there is no active React instance are dropped instead of being
        // queued.
        if (context.hasActiveReactInstance()) {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, payload)
        }
    }
    /**
     * Wired headsets and the phone speaker are not counted here; only these wireless output types
     * trigger the connected event.
     */
    private fun isBluetoothMediaOutput(device: AudioDeviceInfo) = when (device.type) {
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_HEARING_AID,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER -> true
        else -> false
    }
}
