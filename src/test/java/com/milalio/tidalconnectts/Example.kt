/*
 * Runs the app end to end under Robolectric and prints rather than asserts. It opens the launcher
 * activity, binds the Xposed service, then saves and tests the hosts from the "hosts" system
 * property. It then loads the module into Tidal's package and calls NsdManager and
 * ScMediaRouteProvider methods through Framework, so that their hooks run. Whether resolve and the
 * info callback are tried depends on discovery finding a device.
 */
package com.milalio.tidalconnectts

import android.app.Activity
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.sony.sonycast.sdk.ScMediaRouteProvider
import io.github.libxposed.Framework
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit.SECONDS
import java.util.function.Function

/**
 * The start here, with Robolectric as Android, the stand-in framework's part and Tidal's part.
 * `mvn -B test -Dtest=Example -Dhosts=127.0.0.1:5353`
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * The "fn" attribute arrives as bytes and is turned back into text; when it is absent, the
     * line reads "fn null".
     */
    private fun describe(info: NsdServiceInfo) =
        "${info.serviceName} (${info.serviceType}) at ${info.host.hostAddress}:${info.port}, fn ${info.attributes["fn"]?.let(::String)}"

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Set before the screen opens, because every Framework.preferences call goes through this
        // function; the group name picks the store.
        Framework.stores = Function { app.getSharedPreferences(it, 0) }
        // The !! makes the run fail at once if the package has no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        fun show(step: String) = println("--- screen after $step:\n  " + screen.texts().joinToString("\n  "))
        show("launch")
        Framework.bind()
        show("the service binds")
        screen.field().setText(System.getProperty("hosts", "127.0.0.1:5353"))
        screen.button(R.string.save).performClick()
        show("Save")
        screen.button(R.string.test).performClick()
        // Test works off the main thread, so the main looper is run until the status leaves its
        // testing text or 15 s pass.
        screen.awaitTest()
        show("Test")

        // Returns no modules and installs no hooks unless Tidal's package is listed in scope.list.
        Framework.load(ModuleMain.TIDAL, javaClass.classLoader)
        val nsd = app.getSystemService(NsdManager::class.java)
        val listener = Found()
        Framework.call(nsd, "discoverServices", ModuleMain.TIDAL_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        // Waits up to 10 s for the first device; on null, the resolve and callback calls are
        // skipped.
        val device = listener.services.poll(10, SECONDS)
        println("found: ${device?.serviceName}")
        if (device != null) {
            Framework.call(nsd, "resolveService", device, object : NsdManager.ResolveListener {
                override fun onServiceResolved(info: NsdServiceInfo) = println("resolveService: ${describe(info)}")
                override fun onResolveFailed(info: NsdServiceInfo, code: Int) = println("resolve failed: $code")
            })
            Framework.call(nsd, "registerServiceInfoCallback", device, Executor { it.run() }, object : NsdManager.ServiceInfoCallback {
                override fun onServiceUpdated(info: NsdServiceInfo) = println("registerServiceInfoCallback: ${describe(info)}")
                override fun onServiceLost() {}
                override fun onServiceInfoCallbackUnregistered() {}
                override fun onServiceInfoCallbackRegistrationFailed(code: Int) {}
            })
        }
        val sony = ScMediaRouteProvider(app)
        // The first value is the provider's own Wi-Fi check, the second is the same call through
        // the module's hook.
        println("isWifiAvailable: ${sony.isWifiAvailable} by itself, ${Framework.call(sony, "isWifiAvailable")} through the module")
        Framework.call(nsd, "stopServiceDiscovery", listener)
    }
}
