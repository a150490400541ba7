/*
 * Builds MainActivity under Robolectric with a known printer in the manager's singleton. It checks
 * the WebView the activity shows, the URL it loads and the bridge registered under NOME_PONTE,
 * then prints the sample ticket through that bridge and reads it back.
 */
package com.ellarex.recibosunmi

import android.view.ViewGroup
import android.webkit.WebView
import com.sunmi.peripheral.printer.ImpressoraTermica
import com.sunmi.peripheral.printer.InnerPrinterManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Também é o início do app aqui: o console mostra o bilhete que a impressora simulada imprimiu. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun abreAPaginaComAPonteEImprimeUmBilhete() {
        val impressora = ImpressoraTermica()
        // Set before building the activity, since bindService captures the device at the moment it
        // binds.
        InnerPrinterManager.getInstance().impressora = impressora
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val webView = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(activity.getString(R.string.endereco_pagina), shadowOf(webView).lastLoadedUrl)

        val ponte = shadowOf(webView).getJavascriptInterface(MainActivity.NOME_PONTE) as SunmiPrinterBridge
        // Relies on setup() having run the main looper, which delivers the service posted during
        // onCreate.
        assertTrue(ponte.isReady())
        assertTrue(ponte.imprimirComprovante(javaClass.getResource("/bilhete.json")!!.readText()))
        assertTrue(impressora.texto().contains("BILHETE = Nº 123"))
    }
}
