/*
 * Scan request put together by a Builder whose setters check each value as it is given and copy
 * collections with List.copyOf, while build only checks that data was set. Options never set stay
 * null, and the accessors report them as empty Optional or OptionalDouble, which RequestWriter
 * uses to leave them out of the JSON. skipFields instead defaults to an empty list and is left out
 * when empty. Enum options on the request itself reject UNKNOWN.
 */
package com.zennotix.pii.scanner;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;

/**
 * Describes the data to scan and the options to scan it with.
 *
 * <p>{@link #data()} is required; every other field is optional and is empty
 * when not specified, so an unset option is omitted from the encoded request.
 */
public final class ScanRequest {

    /**
     * The list is a copy, but the maps inside it are shared with the caller, so later changes to
     * them appear when the request is encoded.
     */
    private final List<Map<String, ?>> data;
    private final ScanMode scanMode;
    private final ScanType scanType;
    private final RequestMetadata metadata;
    /**
     * Boxed so that null can mean not set; only finite values are ever stored here.
     */
    private final Double confidenceThresholdGt;
    private final List<Category> categoriesToScan;
    /**
     * Never null, since the builder starts it as an empty list; emptiness, not absence, is what
     * makes the writer skip it.
     */
    private final List<String> skipFields;
    private final List<Regulation> regulations;

    /**
     * The lists were already copied by the setters, so later builder calls replace the builder's
     * fields rather than changing lists this request holds.
     */
    private ScanRequest(Builder builder) {
        data = builder.data;
        scanMode = builder.scanMode;
        scanType = builder.scanType;
        metadata = builder.metadata;
        confidenceThresholdGt = builder.confidenceThresholdGt;
        categoriesToScan = builder.categoriesToScan;
        skipFields = builder.skipFields;
        regulations = builder.regulations;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Map<String, ?>> data() {
        return data;
    }

    public Optional<ScanMode> scanMode() {
        return Optional.ofNullable(scanMode);
    }

    public Optional<ScanType> scanType() {
        return Optional.ofNullable(scanType);
    }

    public Optional<RequestMetadata> metadata() {
        return Optional.ofNullable(metadata);
    }

    public OptionalDouble confidenceThresholdGt() {
        return confidenceThresholdGt == null
                ? OptionalDouble.empty()
                : OptionalDouble.of(confidenceThresholdGt.doubleValue());
    }

    public Optional<List<Category>> categoriesToScan() {
        return Optional.ofNullable(categoriesToScan);
    }

    public List<String> skipFields() {
        return skipFields;
    }

    public Optional<List<Regulation>> regulations() {
        return Optional.ofNullable(regulations);
    }

    /** Collects the individual fields of a scan request before build. */
    public static final class Builder {

        private List<Map<String, ?>> data;
        private ScanMode scanMode;
        private ScanType scanType;
        private RequestMetadata metadata;
        private Double confidenceThresholdGt;
        private List<Category> categoriesToScan;
        private List<String> skipFields = List.of();
        private List<Regulation> regulations;

        private Builder() {
        }

        /**
         * Sets the JSON-compatible records to scan.
         *
         * <p>String map keys, lists, nested values, nulls, booleans,
         * finite numbers, and strings without unpaired UTF-16 surrogates only.
         */
        public Builder data(List<? extends Map<String, ?>> data) {
            // List.copyOf rejects null records and snapshots the list, but values inside the maps
            // are not checked here; an unsupported value only fails later, when RequestWriter
            // encodes the request.
            this.data = List.copyOf(Objects.requireNonNull(data, "data"));
            return this;
        }

        public Builder scanMode(ScanMode scanMode) {
            this.scanMode = requireKnown(scanMode, ScanMode.UNKNOWN, "scanMode");
            return this;
        }

        public Builder scanType(ScanType scanType) {
            this.scanType = requireKnown(scanType, ScanType.UNKNOWN, "scanType");
            return this;
        }

        public Builder metadata(RequestMetadata metadata) {
            this.metadata = Objects.requireNonNull(metadata, "metadata");
            return this;
        }

        /** Sets a finite confidence threshold. */
        public Builder confidenceThresholdGt(double confidenceThresholdGt) {
            // NaN and infinities are refused because JSON cannot represent them; for example, 0.5
            // is stored, while Double.NaN throws.
            if (!Double.isFinite(confidenceThresholdGt)) {
                throw new IllegalArgumentException("confidenceThresholdGt must be finite");
            }
            this.confidenceThresholdGt = confidenceThresholdGt;
            return this;
        }

        /** Sets the categories to scan for. */
        public Builder categoriesToScan(Collection<Category> categoriesToScan) {
            this.categoriesToScan = copyKnown(categoriesToScan, Category.UNKNOWN, "categoriesToScan");
            return this;
        }

        /** Sets the field names to skip. */
        public Builder skipFields(Collection<String> skipFields) {
            // List.copyOf throws on null names; an empty collection gives an empty list, which the
            // writer leaves out.
            this.skipFields = List.copyOf(Objects.requireNonNull(skipFields, "skipFields"));
            return this;
        }

        /** Sets the regulation profiles to apply. */
        public Builder regulations(Collection<Regulation> regulations) {
            this.regulations = copyKnown(regulations, Regulation.UNKNOWN, "regulations");
            return this;
        }

        /** Builds a scan request. */
        public ScanRequest build() {
            // Data is the only required field, so a builder with only data set produces a valid
            // request.
            if (data == null) {
                throw new IllegalStateException("data is required");
            }
            return new ScanRequest(this);
        }

        /**
         * Null fails with a NullPointerException that names the field, and UNKNOWN fails with an
         * IllegalArgumentException; for example, requireKnown(ScanType.UNKNOWN, ScanType.UNKNOWN,
         * "scanType") throws "scanType must not be UNKNOWN".
         */
        private static <E extends Enum<E>> E requireKnown(E value, E unknown, String name) {
            Objects.requireNonNull(value, name);
            if (value == unknown) {
                throw new IllegalArgumentException(name + " must not be UNKNOWN");
            }
            return value;
        }

        /**
         * List.copyOf rejects null elements before requireKnown sees them. An empty collection is
         * accepted and is still written as an empty array, because the option counts as present.
         */
        private static <E extends Enum<E>> List<E> copyKnown(Collection<E> values, E unknown, String name) {
            List<E> copy = List.copyOf(Objects.requireNonNull(values, name));
            copy.forEach(value -> requireKnown(value, unknown, name));
            return copy;
        }
    }
}
