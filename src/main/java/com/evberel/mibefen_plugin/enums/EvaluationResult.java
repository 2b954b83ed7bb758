package com.evberel.mibefen_plugin.enums;

/**
 * Outcome of a gate evaluation.
 */
public enum EvaluationResult {
    /**
     * NO_RESULT differs from FALSE: the evaluation gave no answer at all.
     */
    NO_RESULT, TRUE, FALSE
}
