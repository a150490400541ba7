/*
 * Start of the app: one WebView shows the page, and the page reaches the printer through the
 * bridge registered on it under `NOME_PONTE`.
 */
package com.ellarex.recibosunmi

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

class MainActivity : Activity() {

    private lateinit var ponte: SunmiPrinterBridge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // A ponte começa a ligar na impressora já aqui; a página só imprime depois de isReady().
        ponte = SunmiPrinterBridge(this)
        webView.addJavascriptInterface(ponte, NOME_PONTE)
        webView.loadUrl(getString(R.string.endereco_pagina))
        setContentView(webView)
    }

    override fun onDestroy() {
        // Cada tela recriada faz a sua ponte; a desta tela solta a impressora aqui.
        ponte.desconectar()
        super.onDestroy()
    }

    companion object {
        /** Nome com que a página chama a ponte, por exemplo `SunmiPrinter.isReady()`. */
        const val NOME_PONTE = "SunmiPrinter"
    }
}
