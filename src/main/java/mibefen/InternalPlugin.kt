/*
 * Contract for starting a session from a ticket with optional persistence flags, stopping it,
 * downloading a ticket through a callback, and reporting whether it is supported.
 */
package mibefen

import com.evberel.mibefen_plugin.callback.MibeFenTicketDownloadCallback
import com.evberel.mibefen_plugin.`object`.MibeFenTicket
import java.util.Optional

/**
 * The engine behind the public MibeFenPlugin object.
 */
interface InternalPlugin {
    fun startMibeFen(mibeFenTicket: MibeFenTicket, vararg deactivatePersistence: Boolean?): Optional<String>

    fun stopMibeFen()

    fun downloadTicket(downloadUrl: String, callback: MibeFenTicketDownloadCallback)

    val isSupported: Boolean
}
