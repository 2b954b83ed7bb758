package gate.predict;

/**
 * Marker for the per-gate model state a PredictiveGateConnection keeps.
 */
public interface GateModelState {
}
