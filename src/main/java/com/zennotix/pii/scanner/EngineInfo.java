package com.zennotix.pii.scanner;

import java.util.Objects;

/**
 * The engine facts from the output {@code engine_info} block.
 *
 * @param abiVersion native ABI revision
 * @param connectorVersion connector version as the engine reports it
 * @param engineVersion engine version as the engine reports it
 * @param nlpAvailable whether NLP is available in this build
 * @param limits the native scanner bounds the engine reports
 * @param requestLimits the request-envelope bounds the engine reports
 */
public record EngineInfo(
    int abiVersion,
    String connectorVersion,
    String engineVersion,
    boolean nlpAvailable,
    ScannerLimits limits,
    RequestLimits requestLimits) {
  /**
   * The four reference components are required. abiVersion and nlpAvailable are primitives and
   * need no check, and no range is enforced on abiVersion here.
   */
  public EngineInfo {
    Objects.requireNonNull(connectorVersion, "connectorVersion");
    Objects.requireNonNull(engineVersion, "engineVersion");
    Objects.requireNonNull(limits, "limits");
    Objects.requireNonNull(requestLimits, "requestLimits");
  }
}
