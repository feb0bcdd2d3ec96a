package com.zennotix.pii.scanner;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The output {@code corpus} object: the {@code record_count} echo, and {@code source} as plain
 * {@link java.util.Map} data when present.
 */
public record CorpusInfo(long recordCount, Optional<Map<String, Object>> source) {
  /**
   * Only the Optional itself must be non-null. A present map is stored as given, with no copy made
   * here.
   */
  public CorpusInfo {
    Objects.requireNonNull(source, "source");
  }

  /**
   * Projection that never echoes {@code source}; it may contain connector addresses or other
   * environment identifiers, so only its presence is shown.
   */
  @Override
  public String toString() {
    return "CorpusInfo[recordCount=" + recordCount + ", source="
        + (source.isPresent() ? "present" : "absent") + "]";
  }
}
