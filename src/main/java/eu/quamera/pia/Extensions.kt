package eu.quamera.pia

// No-op.
fun assertDebug(caller: Any, expected: Boolean, message: String) {
}
