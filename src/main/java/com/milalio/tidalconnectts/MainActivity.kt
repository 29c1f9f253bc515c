/*
 * Builds a settings screen in code, with a host field, Save and Test buttons and a status line.
 * The field and Save start disabled. They are enabled only after the Xposed service binds and its
 * remote preferences group opens, and they are disabled again if the service dies. Save stores the
 * trimmed field text under the hosts key once Probe.parseHosts accepts it. Test works without the
 * service: it parses the field, probes each host on a background thread, and posts the results and
 * a trace back to the UI thread.
 */
package com.milalio.tidalconnectts

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputType
import android.view.WindowInsets
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import kotlin.concurrent.thread

/**
 * Экран настроек модуля: список хостов пишется в remote preferences ("settings"/"hosts") через сервис
 * Xposed, кнопка проверки опрашивает указанные хосты встроенной probe.
 */
class MainActivity : Activity() {
    /**
     * Written from the service callback and read on the UI thread; null means the service is
     * absent or its preferences could not be opened.
     */
    private var prefs: SharedPreferences? = null
    private lateinit var save: Button
    private lateinit var test: Button
    private lateinit var status: TextView
    private lateinit var hostsField: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actionBar?.hide()
        val pad = dp(16)

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)

            addView(text(getString(R.string.app_name), 22f))

            addView(text(getString(R.string.hosts_title), 18f))
            addView(text(getString(R.string.hosts_help), 14f))
            hostsField = EditText(this@MainActivity).apply {
                hint = getString(R.string.hosts_hint)
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                isSingleLine = true
                // Stays disabled until onServiceBind loads the stored value, so the setText there
                // cannot overwrite text the user has typed.
                isEnabled = false
            }
            addView(hostsField, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                save = Button(this@MainActivity).apply {
                    text = getString(R.string.save)
                    isEnabled = false
                    setOnClickListener { save() }
                }
                test = Button(this@MainActivity).apply {
                    text = getString(R.string.test)
                    setOnClickListener { test() }
                }
                addView(save)
                addView(test)
            })

            status = text(getString(R.string.service_waiting), 14f)
            addView(status)

            addView(text(getString(R.string.notes), 13f))
        }

        setContentView(ScrollView(this).apply {
            addView(content)
            // пэддим содержимое под системные инсеты, иначе поле ввода и заметки уезжают под системные панели.
            setOnApplyWindowInsetsListener { v, insets ->
                val i = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout() or WindowInsets.Type.ime())
                // The inset padding goes on the ScrollView itself, so the inner layout keeps its
                // own 16dp padding on top of it.
                v.setPadding(i.left, i.top, i.right, i.bottom)
                // The insets are returned unchanged rather than consumed.
                insets
            }
        })

        XposedServiceHelper.registerListener(object : XposedServiceHelper.OnServiceListener {
            override fun onServiceBind(service: XposedService) {
                // runCatching turns any exception from opening the group into null, which the UI
                // then reports the same way as a missing service.
                prefs = runCatching { service.getRemotePreferences(Settings.GROUP) }.getOrNull()
                runOnUiThread {
                    if (prefs == null) {
                        status.text = getString(R.string.service_missing)
                        return@runOnUiThread
                    }
                    // An absent key shows as an empty field.
                    hostsField.setText(prefs?.getString(Settings.HOSTS, "") ?: "")
                    hostsField.isEnabled = true
                    save.isEnabled = true
                    status.text = getString(R.string.service_ready)
                }
            }
            override fun onServiceDied(service: XposedService) {
                prefs = null
                runOnUiThread {
                    hostsField.isEnabled = false
                    save.isEnabled = false
                    status.text = getString(R.string.service_missing)
                }
            }
        })
    }

    private fun save() {
        val raw = hostsField.text.toString().trim()
        // Empty input is allowed and saved, which clears the host list. Non-empty input that
        // yields no hosts is rejected without writing anything.
        if (raw.isNotEmpty() && Probe.parseHosts(raw).isEmpty()) {
            status.text = getString(R.string.bad_hosts) // не сохраняем строку, из которой не разобрать ни одного хоста
            return
        }
        prefs?.edit()?.putString(Settings.HOSTS, raw)?.apply()
        status.text = getString(R.string.saved)
    }

    /** Проверка указанных хостов встроенной probe в фоновом потоке. */
    private fun test() {
        // Reads the field directly rather than the saved value, so unsaved edits can be tested.
        val hosts = Probe.parseHosts(hostsField.text.toString())
        if (hosts.isEmpty()) {
            status.text = getString(R.string.bad_hosts)
            return
        }
        status.text = getString(R.string.testing)
        // Stays disabled until the worker posts its results, so only one probe thread runs from
        // this button at a time.
        test.isEnabled = false
        thread {
            val trace = StringBuilder()
            val lines = hosts.flatMap { h ->
                val found = Probe.services(h) { trace.append(it).append('\n') }
                // The range is inclusive: with a firstPort of 8000 and a WINDOW of 10, the message
                // shows 8000–8009.
                if (found.isEmpty()) listOf(getString(R.string.nothing_at, "${h.host}:${h.firstPort}–${h.firstPort + Probe.WINDOW - 1}"))
                else found.map { "✓ ${it.txt["fn"]} — ${it.address.hostAddress}:${it.port}" }
            }
            runOnUiThread {
                // Result lines come first, then the trace. trim drops the trailing newline and the
                // separator when the trace is empty.
                status.text = (lines.joinToString("\n") + "\n" + trace).trim()
                test.isEnabled = true
            }
        }
    }

    private fun text(s: String, sp: Float) = TextView(this).apply {
        text = s
        textSize = sp
        setPadding(0, dp(8), 0, dp(8))
    }

    /**
     * Converts dp to pixels and truncates, so 16 at a density of 2.75 gives 44.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
