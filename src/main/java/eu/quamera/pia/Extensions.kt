package eu.quamera.pia

// No-op.
fun Any.assertDegub(expected: Boolean, message: String) {
}
