package com.milalio.tidalconnectts

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkRequest
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import com.sony.sonycast.sdk.ScMediaRouteProvider
import device.ConnectDevice
import io.github.libxposed.Framework
import io.github.libxposed.api.XposedModuleInterface.PackageReadyParam
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit.SECONDS
import java.util.function.Function

@RunWith(RobolectricTestRunner::class)
class ModuleMainTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nsd = app.getSystemService(NsdManager::class.java)
    /**
     * A new device socket opens for each test, since JUnit makes a new instance per test, and
     * tearDown closes it so the port is free again.
     */
    private val device = ConnectDevice(45420, "Kitchen Speaker", "Kitchen", 2020)
    private val type = ModuleMain.TIDAL_TYPE

    @Before
    fun setUp() {
        Framework.reset()
        Framework.stores = Function { app.getSharedPreferences(it, 0) }
        app.getSharedPreferences(Settings.GROUP, 0).edit().putString(Settings.HOSTS, "127.0.0.1:45420").commit()
    }

    @After
    fun tearDown() = device.close()

    private fun load() = Framework.load(ModuleMain.TIDAL, javaClass.classLoader)

    /**
     * A service as discovery reports it, with its type ending in a dot.
     */
    private fun info(name: String) = NsdServiceInfo().apply {
        serviceName = name
        serviceType = "$type."
    }

    @Test
    fun hooksOnlyTidalsFirstPackage() {
        // One module is loaded, and exactly these seven methods are hooked.
        assertEquals(1, load().size)
        assertEquals(
            setOf("discoverServices", "stopServiceDiscovery", "resolveService", "registerServiceInfoCallback",
                "unregisterServiceInfoCallback", "isWifiAvailable", "registerNetworkCallback"),
            Framework.hooks.keys.map { it.name }.toSet(),
        )
        // After clearing, onPackageReady is called directly: neither another package as the first
        // nor Tidal as a later package may install a hook.
        Framework.hooks.clear()
        for ((name, first) in listOf("com.other" to true, ModuleMain.TIDAL to false)) {
            ModuleMain().onPackageReady(object : PackageReadyParam {
                override fun getPackageName() = name
                override fun isFirstPackage() = first
                override fun getClassLoader() = app.classLoader
            })
        }
        assertTrue(Framework.hooks.isEmpty())
    }

    @Test
    fun discoveryReportsOurDevicesWhichResolveAndAnswerCallbacks() {
        load()
        val other = Found()
        val ours = Found()
        Framework.call(nsd, "discoverServices", "_http._tcp", NsdManager.PROTOCOL_DNS_SD, other)
        Framework.call(nsd, "discoverServices", type, NsdManager.PROTOCOL_DNS_SD, ours)
        // Tidal's listener also reaches NsdManager, so the hook passes the call on as well as
        // probing.
        assertEquals(listOf(ours), shadowOf(nsd).getDiscoveryListeners(type))
        assertEquals("Kitchen Speaker", ours.services.poll(10, SECONDS)?.serviceName)
        // The _http._tcp listener hears nothing of the device.
        assertTrue(other.services.isEmpty())

        val resolved = mutableListOf<String>()
        val resolver = object : NsdManager.ResolveListener {
            override fun onServiceResolved(info: NsdServiceInfo) {
                resolved += "${info.serviceType} ${info.host.hostAddress}:${info.port} ${String(info.attributes["fn"]!!)}"
            }
            override fun onResolveFailed(info: NsdServiceInfo, code: Int) {}
        }
        Framework.call(nsd, "resolveService", info("Kitchen Speaker"), resolver)
        // The resolved type gains a leading dot; the address comes from the A record, the port
        // from SRV and fn from TXT.
        assertEquals(listOf(".$type 127.0.0.1:2020 Kitchen"), resolved)
        val stranger = info("Elsewhere")
        Framework.call(nsd, "resolveService", stranger, resolver)
        // An unknown name is passed on, so NsdManager's shadow holds the resolver.
        assertEquals(listOf(resolver), shadowOf(nsd).getResolveListeners(stranger))

        val events = mutableListOf<String>()
        val executor = Executor { events += "executor"; it.run() }
        val callback = object : NsdManager.ServiceInfoCallback {
            override fun onServiceUpdated(info: NsdServiceInfo) { events += "${info.serviceType} ${info.port}" }
            override fun onServiceInfoCallbackUnregistered() { events += "unregistered" }
            override fun onServiceLost() {}
            override fun onServiceInfoCallbackRegistrationFailed(code: Int) {}
        }
        Framework.call(nsd, "registerServiceInfoCallback", info("Kitchen Speaker"), executor, callback)
        Framework.call(nsd, "unregisterServiceInfoCallback", callback)
        // Each callback runs through the given executor, and here the type has no leading dot,
        // unlike resolve's.
        assertEquals(listOf("executor", "$type 2020", "executor", "unregistered"), events)
    }

    @Test
    fun stopEndsTheReports() {
        load()
        val ours = Found()
        Framework.call(nsd, "discoverServices", type, NsdManager.PROTOCOL_DNS_SD, ours)
        Framework.call(nsd, "stopServiceDiscovery", ours)
        // Stopping at once means nothing is reported within 3 s and the listener is gone from
        // NsdManager.
        assertNull(ours.services.poll(3, SECONDS))
        assertTrue(shadowOf(nsd).getDiscoveryListeners(type).isNullOrEmpty())

        // A restart while the thread sleeps: one loss.
        for (run in 1..2) {
            Framework.call(nsd, "discoverServices", type, NsdManager.PROTOCOL_DNS_SD, ours)
            assertEquals("Kitchen Speaker", ours.services.poll(10, SECONDS)?.serviceName)
            if (run == 1) Framework.call(nsd, "stopServiceDiscovery", ours)
        }
        // Once the device is closed, later probes find nothing; its loss must come within 40 s,
        // with no second loss in the 5 s after.
        device.close()
        assertEquals("Kitchen Speaker", ours.lost.poll(40, SECONDS)?.serviceName)
        assertNull(ours.lost.poll(5, SECONDS))
    }

    @Test
    fun wifiGateFollowsAnyActiveNetwork() {
        load()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val provider = ScMediaRouteProvider(app)
        val cellular = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(TRANSPORT_CELLULAR) }
        // Only a cellular network is active, so the provider's own check says false while the
        // hooked call says true.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, cellular)
        assertFalse(provider.isWifiAvailable)
        assertEquals(true, Framework.call(provider, "isWifiAvailable"))

        val wifi = NetworkRequest.Builder().addTransportType(TRANSPORT_WIFI).build()
        val appCallback = object : ConnectivityManager.NetworkCallback() {}
        // Both callbacks are registered through the hook for a Wi-Fi request.
        Framework.call(cm, "registerNetworkCallback", wifi, provider.wifiCallback)
        Framework.call(cm, "registerNetworkCallback", wifi, appCallback)
        shadowOf(cm).setNetworkCallbacksEnabled(true)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, cellular)
        shadowOf(Looper.getMainLooper()).idle()
        // The provider discovers even though the active network is cellular, so its callback was
        // told of an available network; the app's own callback stays registered with
        // ConnectivityManager.
        assertTrue(provider.isDiscovering)
        assertTrue(appCallback in shadowOf(cm).networkCallbacks)

        // With no active network, the hooked check returns false.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals(false, Framework.call(provider, "isWifiAvailable"))
    }
}
