/*
 * Stand-in for the Sunmi printer library: the binding callback, with the two events the bridge
 * overrides.
 */
package com.sunmi.peripheral.printer

abstract class InnerPrinterCallback {
    abstract fun onConnected(service: SunmiPrinterService?)
    abstract fun onDisconnected()
}
