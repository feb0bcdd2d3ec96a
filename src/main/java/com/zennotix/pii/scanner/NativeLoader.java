package com.zennotix.pii.scanner;

import com.zennotix.pii.scanner.PiiScannerUnavailableException.Reason;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.function.IntSupplier;

/**
 * Locates, loads and verifies the native scanner library.
 *
 * <p>Loading is a chain of checks: supported platform → library found → shared library can be
 * opened and every symbol resolves → ABI version matches → engine info is readable → versions are
 * compatible. Any failure throws {@link PiiScannerUnavailableException}; once this returns, the
 * scanner is bound to a library of the right version and ABI.
 *
 * <p>The locate, open and platform-size steps can be injected.
 */
final class NativeLoader {

  /** Name without the {@code lib} prefix or the platform extension. */
  static final String LIBRARY_NAME = "pii_scanner_ffi";

  /** The ABI version this jar's wire documents describe. */
  static final int ABI_VERSION = 1;

  private static final String VERSION_RESOURCE = "connector.properties";
  /**
   * Upper bound on the scan for the terminating NUL. If no NUL appears within the first 65536
   * bytes, the engine info is rejected, so a usable document has at most 65535 bytes.
   */
  private static final int MAX_ENGINE_INFO_BYTES = 64 * 1024;
  /**
   * Both the pointer size and the size_t size must be 8 bytes. The native signatures pass lengths
   * as Java long, which is only correct for a 64-bit size_t.
   */
  private static final int EXPECTED_WORD_SIZE = 8;

  private NativeLoader() {}

  /** Locates from the JVM environment and checks against this jar's version. */
  static PiiScanner loadDefault() throws PiiScannerUnavailableException {
    return load(ABI_VERSION, jarVersion());
  }

  /**
   * Locates the library and opens it with JNA, resolving every mapped symbol up front.
   */
  static PiiScanner load(int expectedAbi, String jarVersion)
      throws PiiScannerUnavailableException {
    // Production wiring: JNA reports the real word sizes, and NativeLibrary.getFunction performs
    // the eager symbol check.
    return load(NativeLoader::locateLibrary, expectedAbi, jarVersion,
        () -> Native.POINTER_SIZE, () -> Native.SIZE_T_SIZE, jnaOpener(NativeLibrary::getFunction));
  }

  /**
   * Injected-everything variant: {@code locate} may stage a temporary copy, and the copy is
   * discarded as soon as the open attempt ends, success or failure.
   */
  static PiiScanner load(
      LibraryLocator locator,
      int expectedAbi,
      String jarVersion,
      IntSupplier pointerSize,
      IntSupplier sizeTSize,
      LibraryOpener opener)
      throws PiiScannerUnavailableException {
    // Declared outside the try so the LOAD_FAILED message can still name the path after the open
    // has thrown.
    Path located = null;
    try {
      // Runs before locate, so nothing is staged on a platform that would be rejected anyway.
      requireSupportedPlatform(pointerSize.getAsInt(), sizeTSize.getAsInt());
      LibraryLocation location = locator.locate();
      located = location.path();
      PiiNative api;
      try {
        api = opener.open(location.path());
      } finally {
        location.discardIfTemporary();
      }
      return handshake(api, location.path(), expectedAbi, jarVersion);
    } catch (PiiScannerUnavailableException e) {
      throw e;
    } catch (VirtualMachineError e) {
      throw e;
    } catch (Error | RuntimeException e) {
      throw new PiiScannerUnavailableException(
          Reason.LOAD_FAILED,
          "could not load native library"
              + (located == null ? "" : " " + located)
              + ": "
              + e.getMessage(),
          e);
    }
  }

  /**
   * JNA opener for {@link #load(LibraryLocator, int, String, IntSupplier, IntSupplier, LibraryOpener)}.
   *
   * <p>The library is loaded by its absolute path; relative paths are rejected. The proxy's native
   * library is recovered through the proxy's invocation handler and its file must be exactly the
   * requested one. Every mapped symbol is then looked up with {@code symbolLookup}, so a library
   * missing a symbol fails here rather than at the first call.
   */
  static LibraryOpener jnaOpener(BiConsumer<NativeLibrary, String> symbolLookup) {
    return path -> openLibrary(path, symbolLookup);
  }

  /** Locates via the {@code pii.scanner.library.path} property and this class loader. */
  static LibraryLocation locateLibrary() throws PiiScannerUnavailableException {
    return LibraryLocation.resolve(
        System.getProperty(PiiScanner.LIBRARY_PATH_PROPERTY), PiiScanner.class.getClassLoader());
  }

  /** ABI and version handshake; builds the scanner on success. */
  static PiiScanner handshake(
      PiiNative api, Path libraryPath, int expectedAbi, String jarVersion)
      throws PiiScannerUnavailableException {
    // The ABI is checked through the plain int call first. The engine info document is read only
    // once the ABI is known to match.
    checkAbi(api, expectedAbi, libraryPath);
    EngineInfo info = readEngineInfo(api, expectedAbi);
    checkVersions(info, jarVersion, libraryPath);
    return new PiiScanner(api, info, libraryPath);
  }

  /**
   * Reads the jar's own version from the {@value #VERSION_RESOURCE} resource. Fails when the
   * resource is absent, unreadable or still holds an unfiltered {@code ${...}} placeholder.
   */
  static String jarVersion() throws PiiScannerUnavailableException {
    try (InputStream in = NativeLoader.class.getResourceAsStream(VERSION_RESOURCE)) {
      return jarVersion(in);
    } catch (IOException e) {
      throw unknownJarVersion();
    }
  }

  /** Extracts the {@code version} property from the given stream. */
  static String jarVersion(InputStream in) throws PiiScannerUnavailableException {
    if (in == null) {
      throw unknownJarVersion();
    }
    Properties properties = new Properties();
    try {
      properties.load(in);
    } catch (IOException | IllegalArgumentException e) {
      throw unknownJarVersion();
    }
    String version = properties.getProperty("version");
    // A value still containing "${" means resource filtering did not run. The version is trimmed
    // on return, and a blank value is rejected.
    if (version == null || version.isBlank() || version.contains("${")) {
      throw unknownJarVersion();
    }
    return version.trim();
  }

  private static PiiScannerUnavailableException unknownJarVersion() {
    return new PiiScannerUnavailableException(
        Reason.VERSION_MISMATCH,
        "the jar version is unknown: " + VERSION_RESOURCE + " is missing or was not filtered at build time");
  }

  private static void requireSupportedPlatform(int pointerSize, int sizeTSize)
      throws PiiScannerUnavailableException {
    if (pointerSize == EXPECTED_WORD_SIZE && sizeTSize == EXPECTED_WORD_SIZE) {
      return;
    }
    throw new PiiScannerUnavailableException(
        Reason.UNSUPPORTED_PLATFORM,
        "the scanner ABI is defined for 64-bit platforms only (pointer size "
            + pointerSize
            + ", size_t size "
            + sizeTSize
            + ")");
  }

  private static PiiNative openLibrary(Path path, BiConsumer<NativeLibrary, String> symbolLookup) {
    // A bare name would let JNA search its library paths. An absolute path pins the exact file.
    if (!path.isAbsolute()) {
      throw new IllegalArgumentException(
          "the native library must be opened by an absolute path: " + path);
    }
    // Methods map to symbols through the fixed table; JNA uses this package's class loader.
    Map<String, Object> options =
        Map.of(Library.OPTION_FUNCTION_MAPPER, PiiNative.Symbols.INSTANCE,
            Library.OPTION_CLASSLOADER, PiiScanner.class.getClassLoader());
    // Loaded by explicit path, not by name; JNA throws UnsatisfiedLinkError if it cannot be opened.
    PiiNative api = Native.load(path.toString(), PiiNative.class, options);
    NativeLibrary library = libraryOf(api);
    // The comparison is Path.equals with no normalization. A requested path containing ".." or a
    // symlink can therefore mismatch the file JNA reports.
    requireSameFile(library, path);
    // Every mapped symbol is resolved now, so an incomplete library fails at load instead of at
    // its first call.
    for (String symbol : PiiNative.Symbols.BY_METHOD.values()) {
      try {
        symbolLookup.accept(library, symbol);
      } catch (UnsatisfiedLinkError e) {
        UnsatisfiedLinkError missing =
            new UnsatisfiedLinkError("the native library does not export the symbol " + symbol);
        // Keeps JNA's own failure as the cause.
        missing.initCause(e);
        throw missing;
      }
    }
    return api;
  }

  /**
   * The file JNA opened must be the requested one; otherwise fails with
   * {@link UnsatisfiedLinkError}.
   */
  private static void requireSameFile(NativeLibrary library, Path requested) {
    File file = library.getFile();
    if (file != null && file.toPath().equals(requested)) {
      return;
    }
    throw new UnsatisfiedLinkError(
        "JNA loaded "
            + (file == null ? "no file" : file.toString())
            + " instead of the requested "
            + requested);
  }

  private static NativeLibrary libraryOf(PiiNative api) {
    // Valid only for proxies created by Native.load, whose handler is a Library.Handler.
    Library.Handler handler = (Library.Handler) Proxy.getInvocationHandler(api);
    return handler.getNativeLibrary();
  }

  private static void checkAbi(PiiNative api, int expectedAbi, Path libraryPath)
      throws PiiScannerUnavailableException {
    int found = api.abiVersion();
    if (found != expectedAbi) {
      throw new PiiScannerUnavailableException(
          Reason.ABI_MISMATCH,
          "native library implements ABI version "
              + Integer.toUnsignedString(found)
              + " but this jar needs "
              + expectedAbi
              + (libraryPath == null ? "" : " (library " + libraryPath + ")"));
    }
  }

  private static EngineInfo readEngineInfo(PiiNative api, int expectedAbi)
      throws PiiScannerUnavailableException {
    Pointer pointer = api.engineInfo();
    if (pointer == null) {
      throw invalidEngineInfo("the native library returned no engine info");
    }
    EngineInfo info;
    try {
      info = ReportReader.engineInfo(readNulTerminated(pointer));
    } catch (PiiScanException e) {
      // An unparseable engine info document makes the library unusable.
      throw invalidEngineInfo(e.getMessage());
    }
    // The document's own ABI must agree with what abiVersion() returned.
    if (info.abiVersion() != expectedAbi) {
      throw invalidEngineInfo(
          "engine info reports ABI version "
              + info.abiVersion()
              + ", expected "
              + expectedAbi);
    }
    return info;
  }

  private static byte[] readNulTerminated(Pointer pointer)
      throws PiiScannerUnavailableException {
    int length = 0;
    // Reads one byte at a time and never looks at more than MAX_ENGINE_INFO_BYTES bytes past the
    // pointer.
    while (length < MAX_ENGINE_INFO_BYTES && pointer.getByte(length) != 0) {
      length++;
    }
    // A length of 0 is an empty string. A length equal to the cap means no NUL was found.
    if (length == 0 || length == MAX_ENGINE_INFO_BYTES) {
      throw invalidEngineInfo("the native engine info is empty or not NUL-terminated");
    }
    return pointer.getByteArray(0, length);
  }

  private static void checkVersions(EngineInfo info, String jarVersion, Path libraryPath)
      throws PiiScannerUnavailableException {
    // The connector version must match the jar-derived value exactly. The engine version is then
    // checked against that same expected connector version.
    String expected = VersionRule.expectedConnectorVersion(jarVersion);
    String where = libraryPath == null ? "" : " (library " + libraryPath + ")";
    if (!info.connectorVersion().equals(expected)) {
      throw new PiiScannerUnavailableException(
          Reason.VERSION_MISMATCH,
          "native connector version is " + info.connectorVersion() + " but this jar needs " + expected + where);
    }
    if (!VersionRule.engineMatches(expected, info.engineVersion())) {
      throw new PiiScannerUnavailableException(
          Reason.VERSION_MISMATCH,
          "native engine version is "
              + info.engineVersion()
              + " which does not belong to connector version "
              + expected
              + where);
    }
  }

  private static PiiScannerUnavailableException invalidEngineInfo(String detail) {
    return new PiiScannerUnavailableException(Reason.ENGINE_INFO_INVALID, detail);
  }
}
