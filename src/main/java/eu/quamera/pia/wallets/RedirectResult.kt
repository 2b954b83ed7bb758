/*
 * Sealed serializable base for redirect outcomes, so every subclass is declared in this package
 * and module.
 */
package eu.quamera.pia.wallets

import java.io.Serializable

sealed class RedirectResult : Serializable
