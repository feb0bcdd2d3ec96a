package com.zennotix.pii.scanner;

import java.util.Map;

/**
 * An engine-emitted JSON structural type name on a {@link Finding}.
 *
 * <p>{@link #UNKNOWN} is the escape for an absent or unsupported type.
 */
public enum JsonType implements WireEnum {
  /** Wire: {@code "array"}. */
  ARRAY("array"),
  /** Wire: {@code "boolean"}. */
  BOOLEAN("boolean"),
  /** Wire: {@code "null"}. */
  NULL("null"),
  /** Wire: {@code "number"}. */
  NUMBER("number"),
  /** Wire: {@code "object"}. */
  OBJECT("object"),
  /** Wire: {@code "string"}. */
  STRING("string"),
  /** Wire: {@code "UNKNOWN"}. */
  UNKNOWN("UNKNOWN");

  /**
   * Built once from values() when the class initialises; fromWire reads only this map.
   */
  private static final Map<String, JsonType> BY_WIRE = WireEnum.index(values());

  private final String wireId;

  JsonType(String wireId) {
    this.wireId = wireId;
  }

  @Override
  public String wireId() {
    return wireId;
  }

  /** The constant for {@code wireId}, or {@link #UNKNOWN} when absent or unsupported. */
  public static JsonType fromWire(String wireId) {
    // Null is checked first, and any unmatched id, including a different case, yields UNKNOWN.
    return wireId == null ? UNKNOWN : BY_WIRE.getOrDefault(wireId, UNKNOWN);
  }
}
