/*
 * Stand-in for the POS's built-in thermal printer, a device that is not rebuilt here. It does the
 * printer's part on what it is sent: while the buffer is entered it holds the output, a commit
 * prints it and a discard drops it; it keeps alignment, font size and bold (ESC E n arriving as
 * raw data); it records each printed line with those marks, the line feeds, the bitmap's size,
 * the QR code's data and the cut, and logs each one under the tag "Impressora", so a run shows the
 * receipt. A model without a cutter or without the buffer throws on those calls.
 */
package com.sunmi.peripheral.printer

import android.graphics.Bitmap
import android.util.Log

class ImpressoraTermica(
    override val printerPaper: Int = 1,
    private val temCortador: Boolean = true,
    private val temBuffer: Boolean = true
) : SunmiPrinterService {

    /** Uma linha no papel, com as marcas em vigor quando ela saiu. */
    data class Linha(val texto: String, val alinhamento: Int, val tamanho: Float, val negrito: Boolean) {
        // Example: "[C 28 N] BANCA EXEMPLO" is a centred, bold line at size 28.
        override fun toString() = "[${"ECD"[alinhamento]} ${tamanho.toInt()}${if (negrito) " N" else ""}] $texto"
    }

    private var alinhamento = 0
    private var tamanho = 24f
    private var negrito = false
    private var emBuffer = false
    private val pendentes = mutableListOf<Linha>()
    private val linhaAtual = StringBuilder()
    private val papel = mutableListOf<Linha>()

    /** O que já saiu no papel, na ordem. */
    val impresso: List<Linha> get() = papel

    /** Só os textos, uma linha do papel por linha. */
    fun texto(): String = papel.joinToString("\n") { it.texto }

    override fun enterPrinterBuffer(limpar: Boolean) {
        if (!temBuffer) throw UnsupportedOperationException("modelo sem buffer")
        if (limpar) pendentes.clear()
        emBuffer = true
    }

    override fun exitPrinterBuffer(commit: Boolean) {
        if (!temBuffer) throw UnsupportedOperationException("modelo sem buffer")
        if (commit) pendentes.forEach(::sair)
        pendentes.clear()
        emBuffer = false
    }

    override fun cutPaper(callback: Any?) {
        if (!temCortador) throw UnsupportedOperationException("modelo sem cortador")
        emitir("<corte>")
    }

    override fun setFontSize(tamanho: Float, callback: Any?) {
        this.tamanho = tamanho
    }

    override fun setAlignment(alinhamento: Int, callback: Any?) {
        this.alinhamento = alinhamento
    }

    /** Only ESC E n (bold on when n is odd) is understood; other bytes are ignored. */
    override fun sendRAWData(dados: ByteArray, callback: Any?) {
        var i = 0
        while (i < dados.size) {
            if (dados[i] == ESC && i + 2 < dados.size && dados[i + 1] == 'E'.code.toByte()) {
                negrito = dados[i + 2].toInt() and 1 == 1
                i += 3
            } else {
                i++
            }
        }
    }

    /** Text collects into the current line; each "\n" sends it out. */
    override fun printText(texto: String, callback: Any?) {
        for (c in texto) {
            if (c == '\n') fecharLinha() else linhaAtual.append(c)
        }
    }

    /** Each feed ends the current line, so `n` feeds after a full line leave `n` blank lines. */
    override fun lineWrap(linhas: Int, callback: Any?) {
        repeat(linhas) { fecharLinha() }
    }

    override fun printQRCode(dados: String, tamanhoModulo: Int, nivelErro: Int, callback: Any?) {
        emitir("<qr $dados>")
    }

    override fun printBitmap(bitmap: Bitmap, callback: Any?) {
        emitir("<imagem ${bitmap.width}x${bitmap.height}>")
    }

    private fun fecharLinha() {
        emitir(linhaAtual.toString())
        linhaAtual.clear()
    }

    private fun emitir(texto: String) {
        val linha = Linha(texto, alinhamento, tamanho, negrito)
        if (emBuffer) pendentes.add(linha) else sair(linha)
    }

    private fun sair(linha: Linha) {
        papel.add(linha)
        Log.i(TAG, linha.toString())
    }

    private companion object {
        const val TAG = "Impressora"
        const val ESC: Byte = 0x1B
    }
}
