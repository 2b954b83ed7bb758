@file:JvmName("CardProcessKt")

package eu.quamera.pia.card

// Used on a `when` result so that the compiler requires every branch to be handled
fun Any.exhaustive() {}
