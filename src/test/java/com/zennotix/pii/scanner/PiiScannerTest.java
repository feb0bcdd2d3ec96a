/*
 * Runs the scanner end to end through PiiScanner.load() on the library named by the system
 * property. The tests cover loading from a file, a directory and the class path, and typed and raw
 * JSON scans whose reports are compared field by field. They also cover converting prose match
 * spans to UTF-16 indices, mapping engine errors to kinds, and the engine's request byte limit.
 * load reads the property on every call, and some tests change or clear it, so restoreProperty
 * sets it back after each test.
 */
package com.zennotix.pii.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jna.Platform;
import com.zennotix.pii.scanner.PiiScanException.Kind;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The library's jobs, run through PiiScanner.load() on the stand-in engine from stubs/. */
class PiiScannerTest {

  /** The stand-in's file, which the build names in the system property. */
  private static final Path STUB = Path.of(System.getProperty(PiiScanner.LIBRARY_PATH_PROPERTY));

  @AfterEach
  void restoreProperty() {
    // The AfterEach method also runs after a failed test, so the next test always starts with the
    // file path.
    System.setProperty(PiiScanner.LIBRARY_PATH_PROPERTY, STUB.toString());
  }

  @Test
  void loadsByFileAndReportsEngineInfo() throws Exception {
    PiiScanner scanner = PiiScanner.load();
    EngineInfo info = scanner.engineInfo();

    // When the property names a file, that same file is reported as the library path.
    assertEquals(Optional.of(STUB), scanner.nativeLibraryPath());
    assertEquals(1, info.abiVersion());
    // The expected connector version is derived from the jar version, and the engine version must
    // match it under VersionRule.
    assertEquals(VersionRule.expectedConnectorVersion(NativeLoader.jarVersion()),
        info.connectorVersion());
    assertTrue(VersionRule.engineMatches(info.connectorVersion(), info.engineVersion()));
    assertEquals(false, info.nlpAvailable());
    // In field order these are maxDepth 32, maxPaths 1000, maxArrayElements 1000 and maxProseChars
    // 10000. Request limits follow as 1048576 bytes and a nesting of 1024.
    assertEquals(new ScannerLimits(32, 1000, 1000, 10000), info.limits());
    assertEquals(new RequestLimits(1048576, 1024), info.requestLimits());
  }

  @Test
  void loadsFromADirectory() throws Exception {
    // A directory resolves to the same file, because the file name is the platform-mapped library
    // name.
    System.setProperty(PiiScanner.LIBRARY_PATH_PROPERTY, STUB.getParent().toString());

    assertEquals(Optional.of(STUB), PiiScanner.load().nativeLibraryPath());
  }

  @Test
  void loadsFromTheClassPath() throws Exception {
    // The test classes directory is on the class path, so a copy under RESOURCE_PREFIX there
    // becomes a class path resource.
    Path classes = Path.of(PiiScannerTest.class.getProtectionDomain().getCodeSource()
        .getLocation().toURI());
    Path bundled = classes.resolve(Platform.RESOURCE_PREFIX).resolve(STUB.getFileName());
    Files.createDirectories(bundled.getParent());
    Files.copy(STUB, bundled);
    try {
      // Clearing the property forces the class path fallback.
      System.clearProperty(PiiScanner.LIBRARY_PATH_PROPERTY);

      PiiScanner scanner = PiiScanner.load();

      // A resource in a directory is used in place, so the reported path is the copy itself.
      assertEquals(Optional.of(bundled), scanner.nativeLibraryPath());
      assertTrue(Files.exists(bundled), "the class path's own file is never discarded");
    } finally {
      // Deleting in finally keeps the copy out of the classes directory even when an assertion
      // fails.
      Files.delete(bundled);
    }
  }

  @Test
  void scansATypedRequest() throws Exception {
    // LinkedHashMap keeps key order and allows the null email value, which Map.of would reject.
    Map<String, Object> first = new LinkedHashMap<>();
    first.put("name", "Ann Lee");
    first.put("email", "ann@example.com");
    first.put("note", "call +1 555-123-4567 today");
    Map<String, Object> second = new LinkedHashMap<>();
    second.put("email", null);
    second.put("note", "card 4111 1111 1111 1111");
    second.put("tags", List.of("x", 2));
    // skipFields "/tags" keeps the tags field out of the findings, and the value is echoed back in
    // the report's input.
    ScanRequest request = ScanRequest.builder()
        .data(List.of(first, second))
        .metadata(RequestMetadata.builder().kind(SourceKind.DATABASE)
            .source(Map.of("table", "customers")).build())
        .skipFields(List.of("/tags"))
        .build();

    PiiScanner scanner = PiiScanner.load();
    ScanReport report = scanner.scan(request);

    ReportMetadata metadata = report.metadata();
    assertEquals(scanner.engineInfo().engineVersion(), metadata.engineVersion());
    // durationMs must equal the milliseconds between startedAt and finishedAt, read as ISO
    // instants.
    assertEquals(metadata.durationMs(), Duration.between(Instant.parse(metadata.startedAt()),
        Instant.parse(metadata.finishedAt())).toMillis());
    // An unset scanMode is echoed as FULL, and only the skipFields slot is filled.
    assertEquals(new InputEcho(ScanMode.FULL, Optional.empty(), OptionalDouble.empty(),
        Optional.empty(), Optional.of(List.of("/tags")), Optional.empty()), metadata.input());
    assertEquals(2, metadata.corpus().recordCount());
    assertEquals(Optional.of(Map.of("table", "customers")), metadata.corpus().source());
    List<Regulation> personal = List.of(Regulation.GDPR, Regulation.CCPA, Regulation.LGPD);
    // The email confidence of 1.0 is the name keyword's 0.4 plus the value pattern's 0.6. The name
    // keyword alone gives 0.4.
    Signal emailKeyword = new Signal("keyword:email", SignalSource.NAME, 0.4);
    // The last three numbers of a Finding are occurrences, nullCount and totalScanned, so "/email"
    // appears in 2 of 2 records with one null. ProseMatch spans are code-point ranges: "call " is
    // 5 code points and the phone number 15, giving 5 to 20. "card " plus the 19-character card
    // number gives 5 to 24.
    assertEquals(List.of(
        new Finding("/name", List.of(JsonType.STRING), Map.of(JsonType.STRING, 1L), 0.4,
            List.of(new CategoryFinding(Category.NAME, 0, 0.4, personal, Optional.of(List.of()))),
            List.of(new Signal("keyword:name", SignalSource.NAME, 0.4)), 1, 0, 2),
        new Finding("/email", List.of(JsonType.STRING, JsonType.NULL),
            Map.of(JsonType.STRING, 1L, JsonType.NULL, 1L), 1.0,
            List.of(new CategoryFinding(Category.EMAIL, 1, 1.0, personal,
                Optional.of(List.of(new ProseMatch(0, 0, 15))))),
            List.of(emailKeyword, new Signal("pattern:EMAIL", SignalSource.VALUE, 0.6)), 2, 1, 2),
        new Finding("/note", List.of(JsonType.STRING), Map.of(JsonType.STRING, 2L), 0.6,
            List.of(
                new CategoryFinding(Category.PHONE, 1, 0.6, personal,
                    Optional.of(List.of(new ProseMatch(0, 5, 20)))),
                new CategoryFinding(Category.CREDIT_CARD, 1, 0.6,
                    List.of(Regulation.GDPR, Regulation.PCI_DSS, Regulation.CCPA),
                    Optional.of(List.of(new ProseMatch(1, 5, 24))))),
            List.of(new Signal("pattern:PHONE", SignalSource.VALUE, 0.6),
                new Signal("pattern:CREDIT_CARD", SignalSource.VALUE, 0.6)), 2, 0, 2)),
        report.findingsReport());
    // The policies cover every regulation named by the findings, in this order.
    assertEquals(List.of(Regulation.GDPR, Regulation.PCI_DSS, Regulation.CCPA, Regulation.LGPD),
        report.policies().stream().map(Policy::id).toList());
  }

  @Test
  void echoesASourceNestedWithinTheWritersCap() throws Exception {
    Map<String, ?> source = Map.of("table", "customers");
    // The source is nested 300 maps deep, one plus 299 wrappers, and must come back unchanged.
    for (int depth = 1; depth < 300; depth++) {
      source = Map.of("inner", source);
    }
    ScanRequest request = ScanRequest.builder().data(List.of(Map.of("id", 1)))
        .metadata(RequestMetadata.builder().source(source).build()).build();

    ScanReport report = PiiScanner.load().scan(request);

    assertEquals(Optional.of(source), report.metadata().corpus().source());
  }

  @Test
  void scansRawJson() throws Exception {
    // The raw request sets schema mode, a threshold, two categories and one regulation, and each
    // is echoed in the input.
    String request = "{\"scanMode\":\"schema\",\"confidenceThresholdGt\":0.3,"
        + "\"categoriesToScan\":[\"EMAIL\",\"PHONE\"],\"regulations\":[\"GDPR\"],"
        + "\"data\":[{\"contact\":{\"email\":\"a@b.co\"},\"name\":\"Bo\"}]}";

    ScanReport report = PiiScanner.load().scanJson(request.getBytes(StandardCharsets.UTF_8));

    assertEquals(new InputEcho(ScanMode.SCHEMA, Optional.empty(), OptionalDouble.of(0.3),
        Optional.of(List.of(Category.EMAIL, Category.PHONE)), Optional.empty(),
        Optional.of(List.of(Regulation.GDPR))), report.metadata().input());
    // The nested object gets a finding for itself and another for its field.
    assertEquals(List.of("/contact", "/contact/email", "/name"),
        report.findingsReport().stream().map(Finding::path).toList());
    // Schema mode reads names only, so the email category has no matches.
    assertEquals(List.of(new CategoryFinding(Category.EMAIL, 0, 0.4, List.of(Regulation.GDPR),
        Optional.empty())), report.findingsReport().get(1).categories());
    // With only EMAIL and PHONE scanned, /name gets no category.
    assertEquals(List.of(), report.findingsReport().get(2).categories());
    // Only the requested GDPR appears as a policy.
    assertEquals(List.of(new Policy(Regulation.GDPR, "EU General Data Protection Regulation")),
        report.policies());
  }

  @Test
  void mapsAProseMatchOntoTheJavaString() throws Exception {
    // The emoji is one code point but two UTF-16 units. The email spans code points 11 to 25 but
    // string indices 12 to 26.
    String note = "\uD83D\uDE00 write to bo@example.org";
    ScanReport report = PiiScanner.load().scan(
        ScanRequest.builder().data(List.of(Map.of("note", note))).build());

    ProseMatch match = report.findingsReport().get(0).categories().get(0).matches().get().get(0);
    Utf16Span span = match.utf16Span(note).get();

    assertEquals(new ProseMatch(0, 11, 25), match);
    assertEquals("bo@example.org", note.substring(span.start(), span.end()));
    // An end of 26 passes the note's 25 code points, so there is no span. The next two lines cover
    // a start after the end and a negative start.
    assertEquals(Optional.empty(), new ProseMatch(0, 11, 26).utf16Span(note));
    assertEquals(Optional.empty(), new ProseMatch(0, 2, 1).utf16Span(note));
    assertEquals(Optional.empty(), new ProseMatch(0, -1, 1).utf16Span(note));
  }

  @Test
  void reportsEngineErrorsWithTheirNativeStatusAndKind() throws Exception {
    PiiScanner scanner = PiiScanner.load();
    // Columns are request bytes, expected kind, native status and native kind. 0xff can never
    // appear in UTF-8.
    Object[][] cases = {
        {new byte[] {'{', (byte) 0xff, '}'}, Kind.INVALID_UTF8, 2, "invalid_utf8"},
        {"{\"data\":[]".getBytes(StandardCharsets.UTF_8), Kind.INVALID_JSON, 2, "invalid_json"},
        {"[]".getBytes(StandardCharsets.UTF_8), Kind.INVALID_REQUEST, 2, "invalid_request"},
        {"{\"data\":[{}, 3]}".getBytes(StandardCharsets.UTF_8), Kind.INVALID_RECORD, 2,
            "invalid_record"},
        {"{\"scanType\":\"nlp\",\"data\":[]}".getBytes(StandardCharsets.UTF_8),
            Kind.NLP_MODEL_UNAVAILABLE, 1, "nlp_model_unavailable"},
    };
    for (Object[] c : cases) {
      PiiScanException e = assertThrows(PiiScanException.class,
          () -> scanner.scanJson((byte[]) c[0]));
      assertEquals(c[1], e.kind());
      assertEquals(OptionalInt.of((Integer) c[2]), e.nativeStatus());
      assertEquals(Optional.of(c[3]), e.nativeKind());
    }
    PiiScanException record = assertThrows(PiiScanException.class,
        () -> scanner.scanJson((byte[]) cases[3][0]));
    // The engine's message keeps its record index, prefixed by the native kind in brackets.
    assertEquals("[invalid_record] data[1] is not an object", record.getMessage());
  }

  @Test
  void rejectsARequestOverTheEngineByteLimitBeforeTheNativeCall() throws Exception {
    PiiScanner scanner = PiiScanner.load();
    // Exactly 1048576 bytes, the reported maxRequestBytes, is accepted: a valid request padded
    // with trailing spaces.
    byte[] atLimit = new byte[1048576];
    Arrays.fill(atLimit, (byte) ' ');
    byte[] body = "{\"data\":[]}".getBytes(StandardCharsets.UTF_8);
    System.arraycopy(body, 0, atLimit, 0, body.length);

    assertEquals(0, scanner.scanJson(atLimit).metadata().corpus().recordCount());
    // One byte more is refused before the native call, so there is no native status and the
    // contents are never parsed.
    PiiScanException e = assertThrows(PiiScanException.class,
        () -> scanner.scanJson(new byte[1048577]));
    assertEquals(Kind.REQUEST_TOO_LARGE, e.kind());
    assertEquals(OptionalInt.empty(), e.nativeStatus());
  }
}
