/*
 * Scan modes with the wire ids the engine uses; fromWire looks an id up in an index built by
 * WireEnum.index, and null or unrecognised ids give UNKNOWN.
 */
package com.zennotix.pii.scanner;

import java.util.Map;

/** Scan mode sent to the scanner engine. */
public enum ScanMode implements WireEnum {
    FULL("full"),
    SCHEMA("schema"),
    UNKNOWN("UNKNOWN");

    private static final Map<String, ScanMode> BY_WIRE = WireEnum.index(values());

    private final String wireId;

    ScanMode(String wireId) {
        this.wireId = wireId;
    }

    @Override
    public String wireId() {
        return wireId;
    }

    public static ScanMode fromWire(String wireId) {
        return wireId == null ? UNKNOWN : BY_WIRE.getOrDefault(wireId, UNKNOWN);
    }
}
