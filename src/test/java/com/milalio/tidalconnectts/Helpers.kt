package com.milalio.tidalconnectts

import android.app.Activity
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue

/** The settings screen as a person reads it: its views in order, its field, buttons and status. */
fun Activity.views() = window.decorView.views()

fun View.views(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).views() } } ?: emptyList())

fun Activity.texts() = views().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

fun Activity.field() = views().filterIsInstance<EditText>().single()

fun Activity.button(text: Int) = views().filterIsInstance<Button>().single { it.text == getString(text) }

/** Title, hosts title, help, status, notes: the status is the fourth plain text. */
fun Activity.status() = views().filter { it is TextView && it !is EditText && it !is Button }[3] as TextView

/** Runs the main looper until the probe's background work has shown its result. */
fun Activity.awaitTest() {
    val end = System.currentTimeMillis() + 15_000
    while (status().text == getString(R.string.testing) && System.currentTimeMillis() < end) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** A discovery listener, as Tidal's, that keeps what it is told of. */
class Found : NsdManager.DiscoveryListener {
    val services = LinkedBlockingQueue<NsdServiceInfo>()
    val lost = LinkedBlockingQueue<NsdServiceInfo>()
    override fun onServiceFound(info: NsdServiceInfo) = services.put(info)
    override fun onServiceLost(info: NsdServiceInfo) = lost.put(info)
    override fun onDiscoveryStarted(type: String) {}
    override fun onDiscoveryStopped(type: String) {}
    override fun onStartDiscoveryFailed(type: String, code: Int) {}
    override fun onStopDiscoveryFailed(type: String, code: Int) {}
}
