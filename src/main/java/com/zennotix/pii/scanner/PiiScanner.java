package com.zennotix.pii.scanner;

import com.zennotix.pii.scanner.PiiScanException.Kind;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/**
 * A scanner backed by a loaded native engine. Create one with {@link #load()} and reuse it.
 *
 * <p>The native library is located through the {@code pii.scanner.library.path} system property
 * or the natives available to this jar's class loader.
 *
 * <p>The loaded library's ABI version and engine info are checked against this jar before the
 * scanner is returned: a missing or incompatible library surfaces as a
 * {@link PiiScannerUnavailableException} whose reason says what is wrong.
 *
 * <p>Every scan rejects requests over the engine's reported byte limit locally, before the native
 * call.
 */
public final class PiiScanner {

  /** System property naming the native {@code pii_scanner_ffi} shared-library file to load. */
  public static final String LIBRARY_PATH_PROPERTY = "pii.scanner.library.path";

  private final PiiNative api;
  private final EngineInfo engineInfo;
  // May be null, in which case nativeLibraryPath() is empty.
  private final Path libraryPath;

  /**
   * Built only after the loader's handshake. A null libraryPath is allowed.
   */
  PiiScanner(PiiNative api, EngineInfo engineInfo, Path libraryPath) {
    this.api = Objects.requireNonNull(api, "api");
    this.engineInfo = Objects.requireNonNull(engineInfo, "engineInfo");
    this.libraryPath = libraryPath;
  }

  /**
   * Loads the native scanner. The ABI version and engine info of the library are checked first;
   * a missing or incompatible library throws {@link PiiScannerUnavailableException}.
   */
  public static PiiScanner load() throws PiiScannerUnavailableException {
    return NativeLoader.loadDefault();
  }

  /**
   * Scans a typed request. Requests over the engine's reported byte limit are rejected before the
   * native call.
   *
   * @throws PiiScanException when the request fails
   */
  public ScanReport scan(ScanRequest request) {
    Objects.requireNonNull(request, "request");
    // The budget goes to the writer so encoding can fail early. scanRaw checks the size again
    // before the native call.
    long budget = engineInfo.requestLimits().maxRequestBytes();
    byte[] body = RequestWriter.write(request, budget);
    return ReportReader.report(scanRaw(body));
  }

  /**
   * Scans raw JSON request bytes; the bytes are passed through untouched, only the size limit is
   * enforced locally.
   *
   * @throws PiiScanException when the request fails
   */
  public ScanReport scanJson(byte[] requestUtf8) {
    Objects.requireNonNull(requestUtf8, "requestUtf8");
    // No UTF-8 or JSON validation happens here. Malformed input is reported by the engine.
    return ReportReader.report(scanRaw(requestUtf8));
  }

  /** The engine identity reported by the loaded library; no scan is run to obtain it. */
  public EngineInfo engineInfo() {
    return engineInfo;
  }

  /** The path the native library was loaded from, when known. */
  public Optional<Path> nativeLibraryPath() {
    return Optional.ofNullable(libraryPath);
  }

  /** Raw scan over an already-encoded request body, with the size limit enforced. */
  byte[] scanRaw(byte[] requestUtf8) {
    long budget = engineInfo.requestLimits().maxRequestBytes();
    // A request of exactly the budget is accepted. Since array lengths fit an int, a budget of
    // Integer.MAX_VALUE or more never rejects anything.
    if (requestUtf8.length > budget) {
      throw new PiiScanException(
          Kind.REQUEST_TOO_LARGE,
          "request is " + requestUtf8.length + " bytes; the limit is " + budget);
    }
    return NativeCall.scanRaw(api, requestUtf8);
  }
}
