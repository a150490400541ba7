/*
 * Stand-in for the Sunmi printer library (not served by any registry here): the printer service
 * interface, with only the members the bridge calls. The callback argument is always null in the
 * bridge, so its type is left open; failures arrive as exceptions.
 */
package com.sunmi.peripheral.printer

import android.graphics.Bitmap

interface SunmiPrinterService {
    /** Código do papel instalado. */
    val printerPaper: Int

    fun enterPrinterBuffer(limpar: Boolean)
    fun exitPrinterBuffer(commit: Boolean)
    fun cutPaper(callback: Any?)
    fun setFontSize(tamanho: Float, callback: Any?)
    fun setAlignment(alinhamento: Int, callback: Any?)
    fun sendRAWData(dados: ByteArray, callback: Any?)
    fun printText(texto: String, callback: Any?)
    fun lineWrap(linhas: Int, callback: Any?)
    fun printQRCode(dados: String, tamanhoModulo: Int, nivelErro: Int, callback: Any?)
    fun printBitmap(bitmap: Bitmap, callback: Any?)
}
