/*
 * Holds a start and end pair; the record checks neither their order nor their range.
 */
package com.zennotix.pii.scanner;

public record Utf16Span(
        int start,
        int end
) {
}
