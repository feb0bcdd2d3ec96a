package com.zennotix.pii.scanner;

import java.util.Map;

/**
 * A sensitive-data category the scanner classifies matches into.
 *
 * <p>Each constant maps to the wire identifier the native side emits. {@link #fromWire} maps an
 * unrecognised identifier to {@link #UNKNOWN}.
 */
public enum Category implements WireEnum {
  /** Personal names. Wire: {@code "NAME"}. */
  NAME("NAME"),
  /** Email addresses. Wire: {@code "EMAIL"}. */
  EMAIL("EMAIL"),
  /** Phone numbers. Wire: {@code "PHONE"}. */
  PHONE("PHONE"),
  /** Street addresses. Wire: {@code "ADDRESS"}. */
  ADDRESS("ADDRESS"),
  /** Dates of birth. Wire: {@code "DOB"}. */
  DOB("DOB"),
  /** US-style SSN / TIN. Wire: {@code "SSN"}. */
  SSN("SSN"),
  /** National IDs. Wire: {@code "NATIONAL_ID"}. */
  NATIONAL_ID("NATIONAL_ID"),
  /** Payment-card numbers. Wire: {@code "CREDIT_CARD"}. */
  CREDIT_CARD("CREDIT_CARD"),
  /** Bank account numbers. Wire: {@code "BANK_ACCOUNT"}. */
  BANK_ACCOUNT("BANK_ACCOUNT"),
  /** Health conditions / diagnoses. Wire: {@code "HEALTH"}. */
  HEALTH("HEALTH"),
  /** Credentials / secrets. Wire: {@code "CREDENTIALS"}. */
  CREDENTIALS("CREDENTIALS"),
  /** IP addresses. Wire: {@code "IP_ADDRESS"}. */
  IP_ADDRESS("IP_ADDRESS"),
  /** Device identifiers. Wire: {@code "DEVICE_ID"}. */
  DEVICE_ID("DEVICE_ID"),
  /** Escape for an unrecognised category label. Wire: {@code "UNKNOWN"}. */
  UNKNOWN("UNKNOWN");

  /**
   * Built once from values() when the class initialises; fromWire reads only this map.
   */
  private static final Map<String, Category> BY_WIRE = WireEnum.index(values());

  private final String wireId;

  Category(String wireId) {
    this.wireId = wireId;
  }

  @Override
  public String wireId() {
    return wireId;
  }

  /**
   * The constant for {@code wireId}, or {@link #UNKNOWN} when it is absent or unsupported.
   */
  public static Category fromWire(String wireId) {
    // Null is checked first so the map is never asked for a null key. Any other id with no entry,
    // including a different spelling or case, also yields UNKNOWN rather than failing.
    return wireId == null ? UNKNOWN : BY_WIRE.getOrDefault(wireId, UNKNOWN);
  }
}
