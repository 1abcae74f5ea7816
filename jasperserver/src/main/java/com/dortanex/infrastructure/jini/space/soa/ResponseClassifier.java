/*
 * Outcome a response reports: success, failure or refusal.
 */
package com.dortanex.infrastructure.jini.space.soa;

public enum ResponseClassifier {
    Success, Failed, Refused
}
