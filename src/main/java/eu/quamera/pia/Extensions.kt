package eu.quamera.pia

// No-op.
fun assertDegub(caller: Any, expected: Boolean, message: String) {
}
