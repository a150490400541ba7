/*
 * Start of the app: one WebView shows the page, and the page reaches the printer through the
 * bridge registered on it under `NOME_PONTE`.
 */
package com.ellarex.recibosunmi

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // A ponte começa a ligar na impressora já aqui; a página só imprime depois de isReady().
        webView.addJavascriptInterface(SunmiPrinterBridge(this), NOME_PONTE)
        webView.loadUrl(getString(R.string.endereco_pagina))
        setContentView(webView)
    }

    companion object {
        /** Nome com que a página chama a ponte, por exemplo `SunmiPrinter.isReady()`. */
        const val NOME_PONTE = "SunmiPrinter"
    }
}
