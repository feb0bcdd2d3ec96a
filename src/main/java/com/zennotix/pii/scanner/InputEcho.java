package com.zennotix.pii.scanner;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;

/**
 * The echo of the input configuration.
 *
 * @param scanMode the scan mode the engine ran
 * @param scanType the scan type, when present
 * @param confidenceThresholdGt the confidence threshold the engine applied, when present
 * @param categoriesToScan the categories the engine scanned, when present
 * @param skipFields the skip-field JSON Pointers, when present
 * @param regulations the regulation ids the engine evaluated, when present
 */
public record InputEcho(
    ScanMode scanMode,
    Optional<ScanType> scanType,
    OptionalDouble confidenceThresholdGt,
    Optional<List<Category>> categoriesToScan,
    Optional<List<String>> skipFields,
    Optional<List<Regulation>> regulations) {
  /**
   * Each Optional must itself be non-null. Present lists are copied, so later changes to the
   * caller's lists do not show through, and a null element fails the copy.
   */
  public InputEcho {
    Objects.requireNonNull(scanMode, "scanMode");
    Objects.requireNonNull(scanType, "scanType");
    Objects.requireNonNull(confidenceThresholdGt, "confidenceThresholdGt");
    categoriesToScan = Objects.requireNonNull(categoriesToScan, "categoriesToScan").map(List::copyOf);
    skipFields = Objects.requireNonNull(skipFields, "skipFields").map(List::copyOf);
    regulations = Objects.requireNonNull(regulations, "regulations").map(List::copyOf);
  }

  /**
   * Projection that shows only the number of {@code skipFields}; those JSON Pointers are
   * caller-supplied data.
   */
  @Override
  public String toString() {
    // Categories and regulations are fixed enum values and print in full. Only skipFields is
    // reduced, for example to "3 entries".
    return "InputEcho[scanMode=" + scanMode
        + ", scanType=" + scanType
        + ", confidenceThresholdGt=" + confidenceThresholdGt
        + ", categoriesToScan=" + categoriesToScan
        + ", skipFields=" + skipFields.map(entries -> entries.size() + " entries").orElse("absent")
        + ", regulations=" + regulations
        + "]";
  }
}
