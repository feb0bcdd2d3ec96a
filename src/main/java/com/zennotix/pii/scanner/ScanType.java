/*
 * Detection techniques with their engine wire ids; fromWire looks an id up in an index from
 * WireEnum.index, and null or unknown ids map to UNKNOWN.
 */
package com.zennotix.pii.scanner;

import java.util.Map;

/** Detection technique used by a scan. */
public enum ScanType implements WireEnum {
    REGEX("regex"),
    NLP("nlp"),
    HYBRID("hybrid"),
    UNKNOWN("UNKNOWN");

    private static final Map<String, ScanType> BY_WIRE = WireEnum.index(values());

    private final String wireId;

    ScanType(String wireId) {
        this.wireId = wireId;
    }

    @Override
    public String wireId() {
        return wireId;
    }

    public static ScanType fromWire(String wireId) {
        return wireId == null ? UNKNOWN : BY_WIRE.getOrDefault(wireId, UNKNOWN);
    }
}
