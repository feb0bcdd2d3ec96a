/*
 * Tests ReportReader's strict reading of the engine's report, engine info and error body
 * documents. Wire ids the enums do not know become UNKNOWN, and counts that land on the same
 * UNKNOWN key are added together. A document that is not strict UTF-8 JSON with an object at the
 * top fails as MALFORMED_RESPONSE. So does any missing or mistyped field, with a message naming
 * its path. An error body is read only when kind and message are both strings, and otherwise comes
 * back empty.
 */
package com.zennotix.pii.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotix.pii.scanner.PiiScanException.Kind;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.junit.jupiter.api.Test;

/** Strict parsing of the engine's documents, each problem named by its path. */
class ReportReaderTest {

  /**
   * date, time, PASSPORT, SOX and ml are not among the enums' known ids, so each should map to
   * UNKNOWN.
   */
  private static final String FINDING = "{\"path\":\"/a\",\"types\":[\"string\",\"date\"],"
      + "\"typeCounts\":{\"string\":2,\"date\":1,\"time\":4},\"confidence\":0.5,"
      + "\"categories\":[{\"id\":\"PASSPORT\",\"occurrences\":1,\"confidence\":0.5,"
      + "\"policyIds\":[\"SOX\"]}],\"signals\":[{\"name\":\"n\",\"source\":\"ml\",\"weight\":0.5}],"
      + "\"occurrences\":3,\"nullCount\":0,\"totalScanned\":3}";
  /**
   * A minimal report that parses. The input carries only scanMode and the corpus only recordCount.
   */
  private static final String REPORT = "{\"metadata\":{\"engineVersion\":\"1\","
      + "\"taxonomyVersion\":\"t\",\"policyVersion\":\"p\",\"startedAt\":\"s\",\"finishedAt\":\"f\","
      + "\"durationMs\":0,\"input\":{\"scanMode\":\"full\"},\"corpus\":{\"recordCount\":3}},"
      + "\"policies\":[],\"findingsReport\":[" + FINDING + "]}";

  @Test
  void mapsUnknownWireIdsToUnknownAndSumsTheirCounts() {
    Finding finding = ReportReader.report(bytes(REPORT)).findingsReport().get(0);

    assertEquals(List.of(JsonType.STRING, JsonType.UNKNOWN), finding.types());
    // date with 1 and time with 4 both become UNKNOWN, and their counts add up to 5.
    assertEquals(Map.of(JsonType.STRING, 2L, JsonType.UNKNOWN, 5L), finding.typeCounts());
    // A category without a matches field reads as Optional.empty.
    assertEquals(new CategoryFinding(Category.UNKNOWN, 1, 0.5, List.of(Regulation.UNKNOWN),
        Optional.empty()), finding.categories().get(0));
    assertEquals(SignalSource.UNKNOWN, finding.signals().get(0).source());
  }

  @Test
  void refusesWhatIsNotOneStrictUtf8JsonDocument() {
    // 0xc3 starts a two-byte sequence but is followed by a quote, so the UTF-8 is invalid.
    byte[] notUtf8 = {'{', '"', 'a', '"', ':', '"', (byte) 0xc3, '"', '}'};
    assertMalformed("malformed native report: the document is not valid UTF-8", notUtf8);
    // Two documents, single quotes, a trailing comment, NaN and empty input are each rejected as
    // not JSON.
    for (String text : new String[] {"{}{}", "{'a':1}", "{\"a\":1} // c", "{\"a\":NaN}", ""}) {
      assertMalformed("malformed native report: the document is not valid JSON", bytes(text));
    }
    assertMalformed("malformed native report: the document is not an object", bytes("[]"));
  }

  @Test
  void namesAMissingOrMistypedFieldByItsPath() {
    // Each row gives the text to find in REPORT, its replacement and the expected path message.
    // 1.0 is refused where an integer is required, 1e400 overflows to infinity, and any typeCounts
    // key is shown as *.
    String[][] cases = {
        {"\"confidence\":0.5,\"policyIds\"", "\"policyIds\"",
            "findingsReport[0].categories[0].confidence is missing"},
        {"\"nullCount\":0", "\"nullCount\":\"0\"", "findingsReport[0].nullCount is not a number"},
        {"\"nullCount\":0", "\"nullCount\":-1", "findingsReport[0].nullCount is negative"},
        {"\"nullCount\":0", "\"nullCount\":1.0",
            "findingsReport[0].nullCount is not an integer in range"},
        {"\"time\":4", "\"time\":null", "findingsReport[0].typeCounts.* is not a number"},
        {"\"weight\":0.5", "\"weight\":1e400",
            "findingsReport[0].signals[0].weight is not a finite number"},
        {"\"policyIds\":[\"SOX\"]", "\"policyIds\":[1]",
            "findingsReport[0].categories[0].policyIds[0] is not a string"},
        {"\"policies\":[]", "\"policies\":[[]]", "policies[0] is not an object"},
        {"\"recordCount\":3", "\"recordCount\":3,\"source\":[]", "metadata.corpus.source is not an object"},
        {"{\"scanMode\":\"full\"}", "{\"scanMode\":\"full\",\"scanType\":null}",
            "metadata.input.scanType is not a string"},
    };
    for (String[] c : cases) {
      // Checking that the text is present ensures the replacement really changed REPORT and the
      // row tests what it claims.
      assertTrue(REPORT.contains(c[0]), c[0]);
      assertMalformed("malformed native report: " + c[2], bytes(REPORT.replace(c[0], c[1])));
    }
  }

  @Test
  void readsEngineInfoStrictly() {
    // maxRequestBytes of 5000000000 exceeds int and is read as a long. maxPaths of 2147483648 is
    // one past Integer.MAX_VALUE and is refused as out of range.
    String info = "{\"abiVersion\":1,\"connectorVersion\":\"1.0.0\",\"engineVersion\":\"1.0.0\","
        + "\"features\":{\"nlp\":true},\"limits\":{\"maxDepth\":1,\"maxPaths\":2,"
        + "\"maxArrayElements\":3,\"maxProseChars\":4},"
        + "\"requestLimits\":{\"maxRequestBytes\":5000000000,\"maxRequestNesting\":6}}";

    assertEquals(new EngineInfo(1, "1.0.0", "1.0.0", true, new ScannerLimits(1, 2, 3, 4),
        new RequestLimits(5000000000L, 6)), ReportReader.engineInfo(bytes(info)));
    PiiScanException e = assertThrows(PiiScanException.class, () -> ReportReader.engineInfo(
        bytes(info.replace("\"nlp\":true", "\"nlp\":\"true\""))));
    assertEquals("malformed native engine info: features.nlp is not a boolean", e.getMessage());
    e = assertThrows(PiiScanException.class, () -> ReportReader.engineInfo(
        bytes(info.replace("\"maxPaths\":2", "\"maxPaths\":2147483648"))));
    assertEquals("malformed native engine info: limits.maxPaths is out of range", e.getMessage());
  }

  @Test
  void readsAnErrorBodyOnlyWithBothFieldsAsStrings() {
    // errorBody does not throw: a non-string message or a body that is not JSON gives an empty
    // Optional.
    assertEquals(Optional.of(new ReportReader.ErrorBody("k", "m")),
        ReportReader.errorBody(bytes("{\"kind\":\"k\",\"message\":\"m\"}")));
    assertEquals(Optional.empty(), ReportReader.errorBody(bytes("{\"kind\":\"k\",\"message\":1}")));
    assertEquals(Optional.empty(), ReportReader.errorBody(bytes("kind")));
  }

  private static void assertMalformed(String message, byte[] document) {
    // Every failure here must be MALFORMED_RESPONSE with exactly the given message.
    PiiScanException e = assertThrows(PiiScanException.class, () -> ReportReader.report(document));
    assertEquals(Kind.MALFORMED_RESPONSE, e.kind());
    assertEquals(message, e.getMessage());
  }

  private static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }
}
