/*
 * Holds optional metadata about where a request's data came from: a source kind, an entity name
 * and a source map, each set through a builder whose setters reject null. Fields left unset stay
 * null, and the accessors report them as empty Optionals. RequestWriter writes only the present
 * ones inside a "metadata" object.
 */
package com.zennotix.pii.scanner;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Optional metadata describing the entity a request's data came from. */
public final class RequestMetadata {

    private final SourceKind kind;
    private final String entity;
    private final Map<String, ?> source;

    private RequestMetadata(Builder builder) {
        kind = builder.kind;
        entity = builder.entity;
        source = builder.source;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Optional<SourceKind> kind() {
        return Optional.ofNullable(kind);
    }

    public Optional<String> entity() {
        return Optional.ofNullable(entity);
    }

    public Optional<Map<String, ?>> source() {
        return Optional.ofNullable(source);
    }

    /** Creates a metadata object. */
    public static final class Builder {
        private SourceKind kind;
        private String entity;
        private Map<String, ?> source;

        private Builder() {
        }

        public Builder kind(SourceKind kind) {
            this.kind = Objects.requireNonNull(kind, "kind");
            return this;
        }

        public Builder entity(String entity) {
            this.entity = Objects.requireNonNull(entity, "entity");
            return this;
        }

        /**
         * The map is kept by reference, not copied, so changes the caller makes before encoding
         * show up in the written source.
         */
        public Builder source(Map<String, ?> source) {
            this.source = Objects.requireNonNull(source, "source");
            return this;
        }

        /**
         * The fields are copied when the object is built, so later setter calls on the same
         * builder do not alter metadata already built.
         */
        public RequestMetadata build() {
            return new RequestMetadata(this);
        }
    }
}
