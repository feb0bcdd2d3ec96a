/*
 * Sends a request to the native scan entry point, copies any returned output buffer into a Java
 * array, and always passes that buffer back to the native free call. It then maps the status code
 * to either the report bytes or a PiiScanException. For an error status, the exception is built
 * from the structured error body when it can be read, and otherwise from the status alone with a
 * fallback kind chosen per status.
 */
package com.zennotix.pii.scanner;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Objects;

final class NativeCall {
  private static final int STATUS_OK = 0;
  private static final int STATUS_SCAN_ERROR = 1;
  private static final int STATUS_BAD_INPUT = 2;
  private static final int STATUS_PANIC = 3;
  private static final int STATUS_NULL_ARG = 4;
  /**
   * Capped at the buffer cap so that a checked length can be cast to int.
   */
  private static final long MAX_BODY_BYTES = LimitedBuffer.MAX_CAPACITY;

  private NativeCall() {
  }

  static byte[] scanRaw(PiiNative api, byte[] request) {
    Objects.requireNonNull(request, "request");
    PointerByReference out = new PointerByReference();
    LongByReference outLen = new LongByReference();
    int status = api.scan(request, request.length, out, outLen);
    Pointer buffer = out.getValue();
    long length = outLen.getValue();
    // Stays null when the native side returned no buffer; interpret decides whether that is an
    // error.
    byte[] body = null;
    try {
      if (buffer != null) {
        body = copy(buffer, length);
      }
    } finally {
      // Freeing in finally releases the native buffer even when copy rejects its length.
      if (buffer != null) {
        api.free(buffer, length);
      }
    }
    // The status is judged only after the buffer is freed, so the thrown exceptions cannot skip
    // the free.
    return interpret(status, body);
  }

  private static byte[] copy(Pointer buffer, long length) {
    // The length must be positive and fit a Java byte array.
    if (length < 1 || length > MAX_BODY_BYTES) {
      throw new PiiScanException(PiiScanException.Kind.MALFORMED_RESPONSE,
          "native scan returned an output buffer with an invalid length");
    }
    return buffer.getByteArray(0, (int) length);
  }

  private static byte[] interpret(int status, byte[] body) {
    return switch (status) {
      case STATUS_OK -> okBody(body);
      case STATUS_SCAN_ERROR -> throw nativeError(status, body, PiiScanException.Kind.SCAN_ERROR);
      case STATUS_BAD_INPUT -> throw nativeError(status, body, PiiScanException.Kind.INVALID_REQUEST);
      case STATUS_PANIC -> throw nativeError(status, body, PiiScanException.Kind.PANIC);
      case STATUS_NULL_ARG -> throw nativeError(status, body, PiiScanException.Kind.NULL_ARGUMENT);
      // Any status outside 0 to 4 ignores the body entirely.
      default -> throw PiiScanException.fromStatusOnly(status, PiiScanException.Kind.UNKNOWN_STATUS,
          "native scan returned unknown status " + status);
    };
  }

  private static byte[] okBody(byte[] body) {
    // A successful status must carry a report.
    if (body == null) {
      throw new PiiScanException(PiiScanException.Kind.MALFORMED_RESPONSE,
          "native scan reported success without a report");
    }
    return body;
  }

  private static PiiScanException nativeError(int status, byte[] body,
      PiiScanException.Kind fallback) {
    // The structured error body carries the detail; a missing or unreadable body falls back to the
    // status category.
    if (body == null) {
      return PiiScanException.fromStatusOnly(status, fallback, "native error body missing");
    }
    // An empty result from errorBody, meaning the body could not be read, falls back to the status
    // kind.
    return ReportReader.errorBody(body)
        .map(error -> PiiScanException.fromNative(status, error.kind(), error.message()))
        .orElseGet(() -> PiiScanException.fromStatusOnly(status, fallback,
            "native error body unreadable"));
  }
}
