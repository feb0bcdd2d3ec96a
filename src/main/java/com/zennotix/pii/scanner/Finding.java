package com.zennotix.pii.scanner;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One per-path classification in a scan report: what was found, at what path, and how confident
 * the engine is, for a single location in the scanned input.
 */
public record Finding(
    String path,  // engine findings/path id
    List<JsonType> types,  // value/container type facts, not the value itself
    Map<JsonType, Long> typeCounts,  // value distribution by concrete JSON type
    double confidence,
    List<CategoryFinding> categories,
    List<Signal> signals,
    long occurrences,  // occurrence count for this path
    long nullCount,  // JSON null leaves at this path
    long totalScanned) {
  /**
   * path is required. The list components go through List.copyOf, which rejects a null list or a
   * null element.
   */
  public Finding {
    Objects.requireNonNull(path, "path");
    types = List.copyOf(types);
    // Copying into an EnumMap makes iteration, and so toString, follow JsonType declaration order
    // rather than the caller's map order. A null key fails on putAll.
    EnumMap<JsonType, Long> counts = new EnumMap<>(JsonType.class);
    counts.putAll(typeCounts);
    typeCounts = Collections.unmodifiableMap(counts);
    categories = List.copyOf(categories);
    signals = List.copyOf(signals);
  }

  /**
   * Projection that omits {@code path}, which is derived from the scanned input.
   */
  @Override
  public String toString() {
    return "Finding[types=" + types
        + ", typeCounts=" + typeCounts
        + ", confidence=" + confidence
        + ", categories=" + categories
        + ", signals=" + signals
        + ", occurrences=" + occurrences
        + ", nullCount=" + nullCount
        + ", totalScanned=" + totalScanned
        + "]";
  }
}
