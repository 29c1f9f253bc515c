/*
 * Hooks Tidal's NsdManager calls and a Sony media route provider so that Tidal Connect discovery
 * also reports devices probed on hosts listed in remote preferences. onPackageReady reads the host
 * list and installs the hooks. Each discovery listener gets a daemon thread that probes every
 * host, stores what it finds in the shared found map, and announces names that appear or vanish.
 * Resolve and service-info requests for names in found are answered from that map without reaching
 * the platform. The listeners map pairs each listener with a token, and stopServiceDiscovery
 * removes that entry, which ends the thread at its next check.
 */
package com.milalio.tidalconnectts

import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.NetworkRequest
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.util.Log
import io.github.libxposed.api.XposedInterface.Chain
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface.ModuleLoadedParam
import io.github.libxposed.api.XposedModuleInterface.PackageReadyParam
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import kotlin.concurrent.thread

/**
 * Hooks NsdManager in Tidal so that Tidal Connect discovery also lists the devices found on
 * the configured Tailscale peers. The peers are probed again every [REPROBE_MS] milliseconds.
 */
class ModuleMain : XposedModule() {

    /**
     * Stays null until onPackageReady runs for Tidal. If remote preferences fail to load, it also
     * stays null and hosts() yields whatever parseHosts makes of "".
     */
    private var prefs: SharedPreferences? = null

    /**
     * Re-reads the setting on every call, so an edited host list takes effect on the next probe
     * round. A missing preference, a failed read and a blank value all become "".
     */
    private fun hosts(): List<Probe.Host> =
        Probe.parseHosts(
            runCatching { prefs?.getString(Settings.HOSTS, null) }.getOrNull()?.takeIf { it.isNotBlank() } ?: ""
        )

    /** Everything found, by instance name: the resolver asks for a name, not a list. */
    private val found = ConcurrentHashMap<String, Probe.Service>()

    /** Every listener we report devices to while the app wants it, with its current run's token. */
    private val listeners = Collections.synchronizedMap(WeakHashMap<Any, Any>())

    override fun onModuleLoaded(param: ModuleLoadedParam) {
        log(Log.INFO, TAG, "loaded in ${param.processName}")
    }

    override fun onPackageReady(param: PackageReadyParam) {
        // Only the first package loaded into Tidal's process gets the hooks, so they are installed
        // once per process.
        if (!param.isFirstPackage || param.packageName != TIDAL) return
        prefs = runCatching { getRemotePreferences(Settings.GROUP) }
            .onFailure { log(Log.WARN, TAG, "no remote preferences", it) }
            .getOrNull()
        val hosts = hosts()
        if (hosts.isEmpty()) log(Log.WARN, TAG, "no PC set: open the module's app and enter the PC's Tailscale address")
        else log(Log.INFO, TAG, "hosts: $hosts")

        // Counts only successful interceptions. An overload that fails to hook is logged and
        // skipped.
        var hooked = 0
        val hookers = mapOf(
            "discoverServices" to ::discover,
            "stopServiceDiscovery" to ::onStop,
            "registerServiceInfoCallback" to ::onRegisterInfo,
            "unregisterServiceInfoCallback" to ::onUnregisterInfo,
            "resolveService" to ::onResolve,
        )
        // Every overload whose name is in hookers gets the same hooker. For discoverServices, only
        // overloads taking a DiscoveryListener are hooked.
        for (method in NsdManager::class.java.declaredMethods) {
            val hooker = when {
                method.name == "discoverServices" ->
                    if (method.parameterTypes.any { it == NsdManager.DiscoveryListener::class.java })
                        hookers["discoverServices"]
                    else null
                else -> hookers[method.name]
            } ?: continue
            try {
                hook(method).intercept(hooker)
                hooked++
            } catch (t: Throwable) {
                log(Log.ERROR, TAG, "hook $method failed", t)
            }
        }
        log(Log.INFO, TAG, "hooked $hooked NsdManager methods")

        hookWifiGate(param.classLoader)
    }

    /**
     * Sony's ScMediaRouteProvider only discovers while Wi-Fi is up. Report Wi-Fi as available
     * whenever there is an active network, and let its Wi-Fi network callbacks follow the
     * default network instead.
     */
    private fun hookWifiGate(loader: ClassLoader) {
        // The provider is loaded through Tidal's class loader. When the class is missing, the
        // isWifiAvailable and callback hooks are both skipped.
        val sony = runCatching { loader.loadClass(SONY_PROVIDER) }.getOrNull()
        if (sony == null) {
            log(Log.WARN, TAG, "$SONY_PROVIDER not found: discovery stays Wi-Fi only")
            return
        }

        runCatching {
            hook(sony.getDeclaredMethod("isWifiAvailable")).intercept { chain ->
                val real = chain.proceed()
                // A real true is kept. Otherwise any active network makes the answer true. If the
                // private field cannot be read, cm is null and the real answer is returned.
                if (real == true) return@intercept real
                val cm = chain.thisObject.connectivity()
                if (cm?.activeNetwork != null) true else real
            }
        }.onSuccess { log(Log.INFO, TAG, "hooked isWifiAvailable") }
            .onFailure { log(Log.ERROR, TAG, "hook isWifiAvailable failed", it) }

        for (method in ConnectivityManager::class.java.declaredMethods) {
            if (method.name != "registerNetworkCallback") continue
            val args = method.parameterTypes
            // Only the (NetworkRequest, NetworkCallback) overload and the one with a trailing
            // Handler are hooked. Any other overload passes through untouched.
            if (args.size !in 2..3 ||
                args[0] != NetworkRequest::class.java ||
                args[1] != NetworkCallback::class.java ||
                (args.size == 3 && args[2] != Handler::class.java)
            ) continue

            runCatching {
                hook(method).intercept { chain ->
                    val cm = chain.thisObject as ConnectivityManager
                    val callback = chain.args[1] as NetworkCallback?
                    if (callback?.javaClass?.name?.startsWith("$SONY_PROVIDER\$") == true) {
                        val handler = chain.args.getOrNull(2) as Handler?
                        if (handler != null) cm.registerDefaultNetworkCallback(callback, handler)
                        else cm.registerDefaultNetworkCallback(callback)
                        log(Log.INFO, TAG, "Sony's Wi-Fi callback follows the default network instead")
                        null
                    } else {
                        chain.proceed()
                    }
                }
            }.onFailure { log(Log.ERROR, TAG, "hook $method failed", it) }
        }
    }

    /** The provider keeps its ConnectivityManager in a private field. */
    private fun Any.connectivity(): ConnectivityManager? =
        runCatching {
            // getDeclaredField searches only the object's own class, not its superclasses. Any
            // failure turns into null.
            javaClass.getDeclaredField("mConnectivityManager").run {
                isAccessible = true
                get(this@connectivity) as ConnectivityManager
            }
        }.getOrNull()

    /** Lets the platform start discovery, then reports our devices to its listener. */
    private fun discover(chain: Chain): Any? {
        // The platform call runs first. If it throws, no reporting starts. Errors raised by
        // onDiscover are logged and never reach the app.
        val result = chain.proceed()
        runCatching { onDiscover(chain) }.onFailure { log(Log.ERROR, TAG, "discover", it) }
        return result
    }

    /** Starts a reporting thread for a new Tidal Connect discovery listener. */
    private fun onDiscover(chain: Chain) {
        var cb: NsdManager.DiscoveryListener? = null
        var serviceType: String? = null
        // Overloads place their arguments differently, so every argument is scanned. The first
        // listener and the first recognisable service type win.
        for (arg in chain.args) {
            if (cb == null && arg is NsdManager.DiscoveryListener) cb = arg
            if (serviceType == null) serviceType = serviceTypeOf(arg)
        }
        val listener = cb ?: return
        val type = serviceType ?: return
        // For example, "_tidalconnect._tcp.local." loses its dots and ".local" and then matches.
        // Any other service type is left to the platform alone.
        if (baseType(type) != TIDAL_TYPE) return
        // One reporting thread per listener; a restart's new token ends the stopped run's thread.
        val token = Any()
        // A listener that is already running keeps its thread, and no new thread starts. After
        // stop removes the entry, a new discover stores a fresh token, so any old thread sees a
        // mismatch and exits.
        if (listeners.putIfAbsent(listener, token) != null) return

        // With no executor, the callbacks run on the reporting thread itself.
        val executor = chain.args.filterIsInstance<Executor>().firstOrNull()
        thread(name = "tidalconnect-ts", isDaemon = true) {
            report(listener, executor, token)
        }
    }

    /** Probe the peers and announce what they offer, until the listener goes away. */
    private fun report(listener: NsdManager.DiscoveryListener, executor: Executor?, token: Any) {
        var shownNow = emptySet<String>()
        // Compares the token by identity, so a restarted run's new token also ends this loop.
        while (listeners[listener] === token) {
            val configured = hosts()
            val services = buildList {
                for (host in configured) addAll(Probe.services(host) { log(Log.INFO, TAG, it) })
            }
            // Probing can take a while, so the token is checked again. This keeps a run that was
            // stopped during probing from reporting anything.
            if (listeners[listener] !== token) break
            // Store the latest descriptor, also for names already announced.
            services.forEach { found[it.name] = it }
            val shownNext = services.mapTo(mutableSetOf()) { it.name }
            for (service in services) {
                // For example, if shownNow is {A, B} and this round finds {B, C}, then C is
                // reported found here and A is reported lost below.
                if (service.name in shownNow) continue
                val info = NsdServiceInfo().apply {
                    serviceName = service.name
                    serviceType = "$TIDAL_TYPE."
                }
                dispatch(executor) { listener.onServiceFound(info) }
                log(
                    Log.INFO, TAG,
                    "shown ${service.txt["fn"]} (${service.name}) at ${service.address.hostAddress}:${service.port}"
                )
            }
            for (gone in shownNow - shownNext) {
                val info = NsdServiceInfo().apply {
                    serviceName = gone
                    serviceType = "$TIDAL_TYPE."
                }
                dispatch(executor) { listener.onServiceLost(info) }
                log(Log.INFO, TAG, "gone $gone")
            }
            shownNow = shownNext
            // A stop is noticed only after this sleep, so a stopped thread can linger for up to
            // REPROBE_MS plus the probing time.
            Thread.sleep(REPROBE_MS)
        }
    }

    private fun onStop(chain: Chain): Any? {
        // The first argument is the listener. Removing it ends its thread, while the platform stop
        // still runs.
        chain.args.firstOrNull()?.let { listeners.remove(it) }
        return chain.proceed()
    }

    /**
     * Callback API: registerServiceInfoCallback(NsdServiceInfo, Executor?, ServiceInfoCallback).
     * A callback for one of our services gets its info through the given executor and is
     * remembered; anything else reaches the platform untouched.
     */
    private fun onRegisterInfo(chain: Chain): Any? {
        val info = chain.args.filterIsInstance<NsdServiceInfo>().firstOrNull()
            ?: return chain.proceed()
        // Names that were not found by probing go to the platform unchanged.
        val service = found[info.serviceName] ?: return chain.proceed()
        val callback = chain.args.filterIsInstance<NsdManager.ServiceInfoCallback>()
            .firstOrNull() ?: return chain.proceed()
        val executor = chain.args.filterIsInstance<Executor>().firstOrNull()
            ?: Executor { it.run() }
        // The executor is remembered so that unregistering can be answered locally on the same
        // executor.
        ourCallbacks[callback] = executor
        executor.execute { callback.onServiceUpdated(service.toInfo("")) }
        log(Log.INFO, TAG, "resolved ${service.name} → ${service.address.hostAddress}:${service.port}")
        // Returning null means the platform never registers this callback.
        return null
    }

    /**
     * Weak keys let a callback the app drops be collected even if it is never unregistered.
     */
    private val ourCallbacks = Collections.synchronizedMap(
        WeakHashMap<NsdManager.ServiceInfoCallback, Executor>())

    private fun onUnregisterInfo(chain: Chain): Any? {
        val cb = chain.args.firstOrNull() as NsdManager.ServiceInfoCallback?
            ?: return chain.proceed()
        // Only callbacks taken over by onRegisterInfo are handled here. Any other callback is
        // unregistered by the platform.
        val executor = ourCallbacks.remove(cb) ?: return chain.proceed()
        executor.execute { cb.onServiceInfoCallbackUnregistered() }
        return null
    }

    /** Deprecated resolve API, same rules. */
    @Suppress("DEPRECATION")
    private fun onResolve(chain: Chain): Any? {
        val info = chain.args.filterIsInstance<NsdServiceInfo>().firstOrNull()
            ?: return chain.proceed()
        val service = found[info.serviceName] ?: return chain.proceed()
        val listener = chain.args.filterIsInstance<NsdManager.ResolveListener>()
            .firstOrNull() ?: return chain.proceed()
        val executor = chain.args.filterIsInstance<Executor>().firstOrNull()
        // The listener is answered at once, and no platform resolve takes place.
        dispatch(executor) { listener.onServiceResolved(service.toInfo(".")) }
        return null
    }

    /**
     * Without an executor, block runs on the current thread, which is either the reporting thread
     * or the app's calling thread.
     */
    private fun dispatch(executor: Executor?, block: () -> Unit) {
        if (executor != null) executor.execute { block() } else block()
    }

    companion object {
        const val TAG = "TidalConnectTs"
        const val TIDAL = "com.aspiro.tidal"
        const val TIDAL_TYPE = "_tidalconnect._tcp"
        const val REPROBE_MS = 30_000L
        const val SONY_PROVIDER = "com.sony.sonycast.sdk.ScMediaRouteProvider"

        /**
         * For example, ".A._TCP.local" becomes "a._tcp" after trimming, removing ".local" and
         * lowercasing.
         */
        fun baseType(type: String) = type.trim('.').removeSuffix(".local").lowercase()

        /** The service type from a discoverServices argument: a type string or a DiscoveryRequest. */
        fun serviceTypeOf(arg: Any?): String? = when {
            // A string counts as a type only if it contains "._". DiscoveryRequest is matched by
            // class name and read through reflection, so nothing needs that class to exist at
            // compile time.
            arg is String && arg.contains("._") -> arg
            arg != null && arg.javaClass.name == "android.net.nsd.DiscoveryRequest" ->
                runCatching { arg.javaClass.getMethod("getServiceType").invoke(arg) as String? }
                    .getOrNull()
            else -> null
        }
    }
}
