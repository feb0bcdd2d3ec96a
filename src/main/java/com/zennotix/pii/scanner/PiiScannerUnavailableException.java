package com.zennotix.pii.scanner;

/**
 * The native scanner cannot be used: the library is missing or cannot be loaded, or it does not
 * match this jar. {@link #reason()} says which check failed.
 */
public final class PiiScannerUnavailableException extends Exception {

  private static final long serialVersionUID = 1L;

  /** Which step of the loader's chain failed. */
  public enum Reason {

    /** The library was not found, could not be opened, or lacks a symbol. */
    LOAD_FAILED,

    /** The jar, connector and engine versions do not agree, or the jar version is unknown. */
    VERSION_MISMATCH,

    /** The platform's pointer or size_t size is not the 64 bits the ABI is defined for. */
    UNSUPPORTED_PLATFORM,

    /** The library implements another ABI version. */
    ABI_MISMATCH,

    /** The engine info document is missing, unreadable or disagrees with the library. */
    ENGINE_INFO_INVALID
  }

  private final Reason reason;

  PiiScannerUnavailableException(Reason reason, String message) {
    super(message);
    this.reason = reason;
  }

  PiiScannerUnavailableException(Reason reason, String message, Throwable cause) {
    super(message, cause);
    this.reason = reason;
  }

  public Reason reason() {
    return reason;
  }
}
