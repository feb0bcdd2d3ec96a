package com.zennotix.pii.scanner;

import java.util.Optional;

/**
 * A location of a category detection inside a string field's prose.
 *
 * <p>Coordinates are Unicode code point offsets; {@code end} is exclusive. Use {@link #utf16Span}
 * to convert to UTF-16 indices of a Java string.
 */
public record ProseMatch(int recordIndex, int start, int end) {

  /**
   * The location as a {@link Utf16Span} of {@code value}.
   *
   * <p>Empty when the offsets do not fit {@code value}, or when they are malformed
   * ({@code start < 0} or {@code end < start}).
   */
  public Optional<Utf16Span> utf16Span(String value) {
    if (start < 0 || end < start) {
      return Optional.empty();
    }
    // Example: in "a😀b", start 1 and end 2 give the UTF-16 span 1..3, because the emoji takes two
    // chars.
    int codePoints = value.codePointCount(0, value.length());
    if (end > codePoints) {
      return Optional.empty();
    }
    // A null value throws NullPointerException instead of returning empty.
    int s = value.offsetByCodePoints(0, start);
    int e = value.offsetByCodePoints(s, end - start);
    return Optional.of(new Utf16Span(s, e));
  }
}
