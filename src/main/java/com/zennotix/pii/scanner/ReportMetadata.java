/*
 * Holds a scan report's engine, taxonomy and policy versions, timestamps, duration, input echo and
 * corpus summary, as built by ReportReader from the report's metadata object.
 */
package com.zennotix.pii.scanner;

import java.util.Objects;

/** Engine and policy versions, timings, input echo and corpus summary of a report. */
public record ReportMetadata(
    String engineVersion,
    String taxonomyVersion,
    String policyVersion,
    String startedAt,
    String finishedAt,
    long durationMs,
    InputEcho input,
    CorpusInfo corpus) {

  /**
   * Throws NullPointerException naming the first null component; durationMs is a primitive long,
   * so it gets no check here.
   */
  public ReportMetadata {
    Objects.requireNonNull(engineVersion, "engineVersion");
    Objects.requireNonNull(taxonomyVersion, "taxonomyVersion");
    Objects.requireNonNull(policyVersion, "policyVersion");
    Objects.requireNonNull(startedAt, "startedAt");
    Objects.requireNonNull(finishedAt, "finishedAt");
    Objects.requireNonNull(input, "input");
    Objects.requireNonNull(corpus, "corpus");
  }
}
