package com.zennotix.pii.scanner;

import java.util.Map;

/** A regulation an engine finding evidences. */
public enum Regulation implements WireEnum {
  GDPR("GDPR"),
  PCI_DSS("PCI_DSS"),
  HIPAA("HIPAA"),
  CCPA("CCPA"),
  LGPD("LGPD"),
  /**
   * The wire id differs from the constant name, and wire matching is case-sensitive.
   */
  CREDENTIALS("Credentials"),
  /**
   * A literal "UNKNOWN" on the wire maps here too, the same as an unrecognized id.
   */
  UNKNOWN("UNKNOWN");

  private static final Map<String, Regulation> BY_WIRE = WireEnum.index(values());

  private final String wireId;

  Regulation(String wireId) {
    this.wireId = wireId;
  }

  @Override
  public String wireId() {
    return wireId;
  }

  /** Null or unrecognized wire ids map to {@link #UNKNOWN}. */
  public static Regulation fromWire(String wireId) {
    return wireId == null ? UNKNOWN : BY_WIRE.getOrDefault(wireId, UNKNOWN);
  }
}
