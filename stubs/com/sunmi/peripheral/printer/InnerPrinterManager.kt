/*
 * Stand-in for the Sunmi printer library: binds a caller to the POS's printer. As on the device,
 * the service is not handed over during `bindService` but later, from the main looper.
 */
package com.sunmi.peripheral.printer

import android.content.Context
import android.os.Handler

class InnerPrinterManager private constructor() {

    /** O aparelho desta máquina; cada ligação recebe o que estiver aqui no momento do bind. */
    var impressora: SunmiPrinterService = ImpressoraTermica()

    /** As ligações em aberto; uma desfeita antes de o serviço chegar já não o recebe. */
    private val ligacoes = mutableSetOf<InnerPrinterCallback>()

    /** Returns whether binding started; the service follows through `callback.onConnected`. */
    fun bindService(context: Context, callback: InnerPrinterCallback): Boolean {
        val servico = impressora
        ligacoes.add(callback)
        return Handler(context.mainLooper).post { if (callback in ligacoes) callback.onConnected(servico) }
    }

    /** Releases the binding that `bindService` made for this callback. */
    fun unBindService(context: Context, callback: InnerPrinterCallback) {
        ligacoes.remove(callback)
    }

    companion object {
        private val instancia = InnerPrinterManager()

        @JvmStatic
        fun getInstance(): InnerPrinterManager = instancia
    }
}
