/*
 * Each test builds one HostContext, passes it to the package as its React context, and must close
 * it afterwards so that the static Arguments mock ends with the test.
 */
package com.talvetor.queuemaster

import android.app.Application
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.mockito.Mockito

/**
 * Stands in for React Native's JavaScript side and JNI, which do not run on a JVM: a React context
 * whose active instance hands each emitted event to [onEvent], and Arguments.createMap() answered
 * with React Native's JavaOnlyMap. close() ends the map stand-in.
 */
class HostContext(application: Application, private val onEvent: (String, Any?) -> Unit) :
    BridgeReactContext(application), AutoCloseable {
    /**
     * Read by hasActiveReactInstance(); tests set it false to see events dropped.
     */
    var active = true
    /**
     * Mockito allows one static mock per class per thread, so a HostContext left open makes the
     * next one fail to build.
     */
    private val maps = Mockito.mockStatic(Arguments::class.java).apply {
        `when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
    }

    override fun hasActiveReactInstance() = active

    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) = onEvent(eventName, data)
    } as T

    override fun close() = maps.close()
}
