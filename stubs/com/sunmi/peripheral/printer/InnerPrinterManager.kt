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

    /** Returns whether binding started; the service follows through `callback.onConnected`. */
    fun bindService(context: Context, callback: InnerPrinterCallback): Boolean {
        val servico = impressora
        return Handler(context.mainLooper).post { callback.onConnected(servico) }
    }

    companion object {
        private val instancia = InnerPrinterManager()

        @JvmStatic
        fun getInstance(): InnerPrinterManager = instancia
    }
}
