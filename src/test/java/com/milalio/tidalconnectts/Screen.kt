package com.milalio.tidalconnectts

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** The settings screen as a person reads it: its views in order, its field, buttons and status. */
fun Activity.views(): List<View> {
    val out = mutableListOf<View>()
    fun walk(view: View) {
        out += view
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(window.decorView)
    return out
}

fun Activity.texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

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
