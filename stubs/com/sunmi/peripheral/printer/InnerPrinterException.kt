/*
 * Stand-in for the Sunmi printer library: the error a binding can raise.
 */
package com.sunmi.peripheral.printer

class InnerPrinterException(mensagem: String) : Exception(mensagem)
