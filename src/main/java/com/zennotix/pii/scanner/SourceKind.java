/*
 * Kinds of data source, each with the wire id written as the metadata "kind"; unlike the other
 * wire enums here, it has no index or fromWire lookup.
 */
package com.zennotix.pii.scanner;

/** Kind of data source represented by a request. */
public enum SourceKind implements WireEnum {
    DATABASE("Database"),
    EVENT_STREAM("EventStream"),
    EMAIL("Email"),
    MESSENGER("Messenger"),
    FILE_STORE("FileStore"),
    UNKNOWN("Unknown");

    private final String wireId;

    SourceKind(String wireId) {
        this.wireId = wireId;
    }

    @Override
    public String wireId() {
        return wireId;
    }

}
