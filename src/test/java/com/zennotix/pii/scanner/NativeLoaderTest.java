/*
 * Tests NativeLoader and LibraryLocation through injected pieces: a locator, the expected ABI, the
 * jar version, two size suppliers and a library opener. Injecting these lets each check in the
 * loader's chain fail on its own and be identified by its Reason. The tests cover the 64-bit
 * check, which runs before any locating, and resolving the library path property as a file, a
 * directory or a class path resource. They also cover jar extraction to a temporary copy, opening
 * a file that is not a library or lacks a symbol, and the handshake's ABI, engine info and version
 * checks in that order. Reading the jar version from a properties-style resource is tested last.
 */
package com.zennotix.pii.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;
import com.zennotix.pii.scanner.PiiScannerUnavailableException.Reason;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The loader's chain of checks, each failing with its own reason. */
class NativeLoaderTest {

  /**
   * The build puts the real library file's path in this system property. The opener and extraction
   * tests use its bytes.
   */
  private static final Path STUB = Path.of(System.getProperty(PiiScanner.LIBRARY_PATH_PROPERTY));
  /**
   * Template for engine info: the %d is the ABI and the two %s are the connector and engine
   * versions. maxRequestBytes is 10, so a successful handshake can be recognised by that value.
   */
  private static final String INFO = "{\"abiVersion\":%d,\"connectorVersion\":\"%s\","
      + "\"engineVersion\":\"%s\",\"features\":{\"nlp\":false},\"limits\":{\"maxDepth\":1,"
      + "\"maxPaths\":1,\"maxArrayElements\":1,\"maxProseChars\":1},"
      + "\"requestLimits\":{\"maxRequestBytes\":10,\"maxRequestNesting\":1}}";

  /**
   * A URLClassLoader with no URLs and a null parent finds no library resource, so falling back to
   * the class path always fails here.
   */
  private static final ClassLoader NO_RESOURCES = new URLClassLoader(new URL[0], null);

  @TempDir
  Path dir;

  @Test
  void refusesAPlatformThatIsNot64BitBeforeLocating() {
    // The locator throws an AssertionError if it is called, so the expected exception shows that
    // the size check runs first. One size supplier answers 4 bytes instead of 8.
    PiiScannerUnavailableException e = assertThrows(PiiScannerUnavailableException.class,
        () -> NativeLoader.load(() -> {
          throw new AssertionError("located");
        }, 1, "1.0.0", () -> 8, () -> 4, path -> null));

    assertEquals(Reason.UNSUPPORTED_PLATFORM, e.reason());
  }

  @Test
  void resolvesThePropertyAsAnAbsoluteFileOrDirectory() throws Exception {
    // This name is only used after the library file has been deleted, so it never exists when
    // resolved.
    Path missing = dir.resolve("libpii_scanner_ffi.so");
    Path library = Files.createFile(dir.resolve(System.mapLibraryName("pii_scanner_ffi")));

    // A directory resolves to the platform-mapped library file inside it, marked as not temporary.
    // The last argument chooses the Windows rules.
    assertEquals(new LibraryLocation(library, false),
        LibraryLocation.resolve(dir.toString(), NO_RESOURCES, false));
    Files.delete(library);
    assertMessage("does not exist", () -> LibraryLocation.resolve(missing.toString(),
        NO_RESOURCES, false));
    // A relative path is refused however the rest of it looks.
    assertMessage("must be one absolute file or directory path",
        () -> LibraryLocation.resolve("relative/libpii_scanner_ffi.so", NO_RESOURCES, false));
    // On Windows a name without an extension is refused before it is looked for.
    assertMessage("no usable file extension",
        () -> LibraryLocation.resolve(dir.resolve("pii.").toString(), NO_RESOURCES, true));
    // With the Windows rules, a name ending in .dll passes the extension check and fails only
    // because the file does not exist.
    assertMessage("does not exist",
        () -> LibraryLocation.resolve(dir.resolve("pii.dll").toString(), NO_RESOURCES, true));
    // A blank property falls back to the class path.
    assertMessage("no native library for platform " + Platform.RESOURCE_PREFIX,
        () -> LibraryLocation.resolve(" ", NO_RESOURCES, false));
  }

  @Test
  void extractsALibraryFromAJarAsATemporaryCopy() throws Exception {
    Path jar = dir.resolve("natives.jar");
    // The jar holds the real library bytes at RESOURCE_PREFIX plus the mapped file name, which is
    // where the class path lookup searches.
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
      out.putNextEntry(new JarEntry(Platform.RESOURCE_PREFIX + "/"
          + System.mapLibraryName("pii_scanner_ffi")));
      out.write(Files.readAllBytes(STUB));
    }
    // The null parent means only this jar is searched for the resource.
    try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, null)) {
      // A null property means class path lookup. A resource inside a jar is copied to a file and
      // flagged temporary.
      LibraryLocation location = LibraryLocation.resolve(null, loader);

      assertTrue(location.temporary());
      assertTrue(Files.isRegularFile(location.path()));
      // discardIfTemporary deletes the copy. PiiScannerTest checks that a class path file in a
      // directory is kept.
      location.discardIfTemporary();
      assertFalse(Files.exists(location.path()));
    }
  }

  @Test
  void failsToLoadWhatIsNotTheWholeLibrary() throws Exception {
    // A text file carrying a library's name makes the open itself fail.
    Path garbage = Files.writeString(dir.resolve("libpii_scanner_ffi.so"), "not a library");
    // jnaOpener runs the given check for each required symbol, and NativeLibrary::getFunction
    // resolves each symbol normally.
    PiiScannerUnavailableException notLibrary = load(garbage,
        NativeLoader.jnaOpener(NativeLibrary::getFunction));
    PiiScannerUnavailableException noFree = load(STUB,
        NativeLoader.jnaOpener((library, symbol) -> {
          if (symbol.equals("pii_free")) {
            throw new UnsatisfiedLinkError(symbol);
          }
          library.getFunction(symbol);
        }));

    assertEquals(Reason.LOAD_FAILED, notLibrary.reason());
    assertTrue(notLibrary.getMessage().startsWith("could not load native library " + garbage));
    assertEquals(Reason.LOAD_FAILED, noFree.reason());
    assertTrue(noFree.getMessage().endsWith("does not export the symbol pii_free"));
    // The UnsatisfiedLinkError is kept as the cause of the LOAD_FAILED exception.
    assertInstanceOf(UnsatisfiedLinkError.class, noFree.getCause());
  }

  @Test
  void checksTheAbiBeforeTheEngineInfo() {
    FakeNative api = new FakeNative();
    // engineInfo is still null, so getting ABI_MISMATCH rather than ENGINE_INFO_INVALID shows that
    // the ABI is checked first.
    api.abi = 2;

    assertEquals(Reason.ABI_MISMATCH, handshake(api, "1.0.0").reason());
  }

  @Test
  void refusesEngineInfoThatIsMissingUnreadableOrOfAnotherAbi() {
    // The cases are a null pointer, empty text, truncated JSON, and well-formed info claiming ABI
    // 2 while abiVersion() returns 1.
    for (String info : new String[] {null, "", "{", String.format(INFO, 2, "1.0.0", "1.0.0")}) {
      FakeNative api = new FakeNative();
      api.engineInfo = info;

      // The info string is passed as the assertion message so a failure names its case.
      assertEquals(Reason.ENGINE_INFO_INVALID, handshake(api, "1.0.0").reason(), info);
    }
  }

  @Test
  void matchesTheConnectorAndEngineVersionsToTheJar() throws Exception {
    // Each case: the jar's version, then the connector and engine versions the library reports.
    String[][] mismatches = {{"1.0.0-SNAPSHOT", "1.0.1", "1.0.1"},
        {"1.0.0-SNAPSHOT", "1.0.0", "1.0.1"}, {"1.0.0-rc1", "1.0.0-rc1", "1.0.0"}};
    // Each row is refused with VERSION_MISMATCH. The third row has a matching connector but an
    // engine that drops the -rc1 suffix.
    for (String[] versions : mismatches) {
      FakeNative api = new FakeNative();
      api.engineInfo = String.format(INFO, 1, versions[1], versions[2]);

      assertEquals(Reason.VERSION_MISMATCH, handshake(api, versions[0]).reason());
    }
    FakeNative api = new FakeNative();
    // With jar "1.2.3-2", connector "1.2.3-2" and engine "1.2.3", the handshake is accepted.
    api.engineInfo = String.format(INFO, 1, "1.2.3-2", "1.2.3");

    // The returned maxRequestBytes of 10 comes from the template, which confirms the parsed info
    // is what the handshake returns.
    assertEquals(10, NativeLoader.handshake(api, null, 1, "1.2.3-2").engineInfo()
        .requestLimits().maxRequestBytes());
  }

  @Test
  void readsTheJarVersionFromTheFilteredResource() throws Exception {
    // The real version read from the jar's resource has the form major.minor.patch with an
    // optional suffix.
    assertTrue(NativeLoader.jarVersion().matches("\\d+\\.\\d+\\.\\d+.*"));
    // The trailing space after 2.0.1 is not part of the returned version.
    assertEquals("2.0.1", NativeLoader.jarVersion(stream("version = 2.0.1 ")));
    // An unfiltered placeholder, a blank value and a missing key are each refused as
    // VERSION_MISMATCH.
    for (String text : new String[] {"version=${project.version}", "version= ", "other=1"}) {
      assertEquals(Reason.VERSION_MISMATCH, assertThrows(PiiScannerUnavailableException.class,
          () -> NativeLoader.jarVersion(stream(text))).reason());
    }
    // A null stream, as for a missing resource, also throws.
    assertThrows(PiiScannerUnavailableException.class, () -> NativeLoader.jarVersion(null));
  }

  private static ByteArrayInputStream stream(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1));
  }

  private static PiiScannerUnavailableException load(Path path, LibraryOpener opener) {
    // Both sizes are 8 and the version is the real jar version, so only opening the library can
    // fail.
    return assertThrows(PiiScannerUnavailableException.class, () -> NativeLoader.load(
        () -> new LibraryLocation(path, false), 1, NativeLoader.jarVersion(), () -> 8, () -> 8,
        opener));
  }

  private static PiiScannerUnavailableException handshake(PiiNative api, String jarVersion) {
    // Handshake with a null second argument, ABI 1 and the given jar version.
    return assertThrows(PiiScannerUnavailableException.class,
        () -> NativeLoader.handshake(api, null, 1, jarVersion));
  }

  private static void assertMessage(String part, LibraryLocator locator) {
    PiiScannerUnavailableException e =
        assertThrows(PiiScannerUnavailableException.class, locator::locate);
    assertEquals(Reason.LOAD_FAILED, e.reason());
    assertTrue(e.getMessage().contains(part), e.getMessage());
  }
}
