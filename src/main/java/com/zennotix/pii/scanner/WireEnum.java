package com.zennotix.pii.scanner;

import java.util.HashMap;
import java.util.Map;

/**
 * A closed report/scan-variant enum mirroring a scanner-engine wire vocabulary value exactly.
 * {@code wireId()} equals the engine's wire symbol.
 */
interface WireEnum {

    /** The value's exact wire symbol. */
    String wireId();

    /**
     * Builds a wire-id → constant index, failing fast on a duplicate wire id so
     * one value can never shadow another.
     */
    static <E extends Enum<E> & WireEnum> Map<String, E> index(E[] values) {
        Map<String, E> byWire = new HashMap<>();
        for (E value : values) {
            // put returns the previous mapping. A duplicate therefore throws during the enum's
            // static initialisation, and the enum fails to load.
            if (byWire.put(value.wireId(), value) != null) {
                throw new IllegalStateException(
                        "duplicate wire id " + value.wireId() + " in " + value.getClass());
            }
        }
        // The returned index is immutable.
        return Map.copyOf(byWire);
    }
}
