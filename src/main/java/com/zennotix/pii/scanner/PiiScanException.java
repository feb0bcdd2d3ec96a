package com.zennotix.pii.scanner;

import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * An error reported by the native scanner or the connector, carrying its {@link Kind}.
 *
 * <p>The accessors are {@link #kind()}, {@link #nativeStatus()} and {@link #nativeKind()}. For
 * errors reported by the engine, the message quotes the native detail as
 * {@code "[kind] message"}.
 */
public final class PiiScanException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Native kinds map through NATIVE_KINDS, so a new engine token needs both a constant and a map
   * entry.
   */
  public enum Kind {

    // These kinds mirror the native engine's error kind tokens.

    /** Record is malformed. */
    INVALID_RECORD,

    /** Scan type was missing. */
    MISSING_SCAN_TYPE,

    /** NLP model is unavailable. */
    NLP_MODEL_UNAVAILABLE,

    /** Confidence threshold was invalid. */
    INVALID_CONFIDENCE_THRESHOLD,

    /** Skip field was invalid. */
    INVALID_SKIP_FIELD,

    /** NLP engine produced an error during inference. */
    NLP_INFERENCE,

    /** Scanner returned an error during a scan. */
    SCAN_ERROR,

    /** Internal engine failure. */
    INTERNAL,

    /** Input was not valid UTF-8. */
    INVALID_UTF8,

    /** Input was not valid JSON. */
    INVALID_JSON,

    /** Request structure was invalid. */
    INVALID_REQUEST,

    /** Request exceeded the size limit. */
    REQUEST_TOO_LARGE,

    /** The scan panicked. */
    PANIC,

    /** A native argument was null. */
    NULL_ARGUMENT,

    // Connector-level kinds.

    /** A scan request could not be encoded on the Java side. */
    REQUEST_ENCODING,

    /** The native engine returned a malformed document. */
    MALFORMED_RESPONSE,

    /** The native engine returned a status outside the documented set. */
    UNKNOWN_STATUS,

    /** An unrecognized native kind. */
    UNKNOWN
  }

  /**
   * Lookups are case-sensitive on the engine's lowercase tokens. An unrecognized token becomes
   * UNKNOWN.
   */
  private static final Map<String, Kind> NATIVE_KINDS =
      Map.ofEntries(
          Map.entry("invalid_record", Kind.INVALID_RECORD),
          Map.entry("missing_scan_type", Kind.MISSING_SCAN_TYPE),
          Map.entry("nlp_model_unavailable", Kind.NLP_MODEL_UNAVAILABLE),
          Map.entry("invalid_confidence_threshold", Kind.INVALID_CONFIDENCE_THRESHOLD),
          Map.entry("invalid_skip_field", Kind.INVALID_SKIP_FIELD),
          Map.entry("nlp_inference", Kind.NLP_INFERENCE),
          Map.entry("scan_error", Kind.SCAN_ERROR),
          Map.entry("internal", Kind.INTERNAL),
          Map.entry("invalid_utf8", Kind.INVALID_UTF8),
          Map.entry("invalid_json", Kind.INVALID_JSON),
          Map.entry("invalid_request", Kind.INVALID_REQUEST),
          Map.entry("request_too_large", Kind.REQUEST_TOO_LARGE),
          Map.entry("panic", Kind.PANIC),
          Map.entry("null_argument", Kind.NULL_ARGUMENT));

  private final Kind kind;

  // The native status, when the failure carried one; null for connector-side failures.
  private final Integer nativeStatus;

  // The native kind token as reported, when there was one.
  private final String nativeKind;

  PiiScanException(Kind kind, String message) {
    super(message);
    this.kind = kind;
    // Connector-side failures carry neither a status nor a token.
    this.nativeStatus = null;
    this.nativeKind = null;
  }

  /** A failure that carried a native status and, possibly, a native kind token. */
  private PiiScanException(Kind kind, int nativeStatus, String nativeKind, String message) {
    super(message);
    this.kind = kind;
    this.nativeStatus = nativeStatus;
    this.nativeKind = nativeKind;
  }

  static PiiScanException fromNative(int status, String nativeKind, String nativeMessage) {
    // The raw token is kept in nativeKind and in the message prefix even when it maps to UNKNOWN,
    // for example "[panic] details".
    Kind kind = NATIVE_KINDS.getOrDefault(nativeKind, Kind.UNKNOWN);
    return new PiiScanException(kind, status, nativeKind, "[" + nativeKind + "] " + nativeMessage);
  }

  /** A failure reported with a native status but without a native kind token. */
  static PiiScanException fromStatusOnly(int status, Kind kind, String message) {
    return new PiiScanException(kind, status, null, message);
  }

  public Kind kind() {
    return kind;
  }

  /** The native status code, when the failure carried one. */
  public OptionalInt nativeStatus() {
    // The field is boxed so that "no status" stays distinct from a status of 0.
    return nativeStatus == null ? OptionalInt.empty() : OptionalInt.of(nativeStatus);
  }

  /** The native kind token, when the native error body carried one. */
  public Optional<String> nativeKind() {
    return Optional.ofNullable(nativeKind);
  }

}
