/*
 * Signal origins with their engine wire ids; fromWire looks an id up in an index built by
 * WireEnum.index, and null or unrecognised ids map to UNKNOWN.
 */
package com.zennotix.pii.scanner;

import java.util.Map;

/** Origin of a compact scanner decision signal. */
public enum SignalSource implements WireEnum {
    NAME("name"),
    VALUE("value"),
    NLP("nlp"),
    UNKNOWN("UNKNOWN");

    private static final Map<String, SignalSource> BY_WIRE = WireEnum.index(values());

    private final String wireId;

    SignalSource(String wireId) {
        this.wireId = wireId;
    }

    @Override
    public String wireId() {
        return wireId;
    }

    public static SignalSource fromWire(String wireId) {
        return wireId == null ? UNKNOWN : BY_WIRE.getOrDefault(wireId, UNKNOWN);
    }
}
