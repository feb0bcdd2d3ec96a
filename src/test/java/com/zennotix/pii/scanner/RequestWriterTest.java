/*
 * Checks that RequestWriter turns a ScanRequest into UTF-8 JSON bytes, and that it rejects values
 * it cannot encode. Successful writes are compared as strings through the write helper, which
 * gives no byte limit. Rejected requests go through fail, which uses a 1 MiB budget, so only
 * encoding errors, nesting depth or size decide the outcome. Each failure must report its kind and
 * name where the bad value sits.
 */
package com.zennotix.pii.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotix.pii.scanner.PiiScanException.Kind;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Encoding a typed request, and each value that fails it with its position named. */
class RequestWriterTest {

  @Test
  void writesTheSetOptionsAndOmitsTheOthers() {
    ScanRequest request = ScanRequest.builder()
        .data(List.of(Map.of("n", 1), Map.of()))
        .metadata(RequestMetadata.builder().entity("users").build())
        .scanType(ScanType.REGEX)
        .confidenceThresholdGt(0.5)
        .categoriesToScan(List.of(Category.CREDIT_CARD))
        .regulations(List.of(Regulation.CREDENTIALS))
        .build();

    // Data comes last, after the options in this order. The scan type is written in lower case,
    // the category by its constant name, and the regulation as "Credentials".
    assertEquals("{\"metadata\":{\"entity\":\"users\"},\"scanType\":\"regex\","
        + "\"confidenceThresholdGt\":0.5,\"categoriesToScan\":[\"CREDIT_CARD\"],"
        + "\"regulations\":[\"Credentials\"],\"data\":[{\"n\":1},{}]}", write(request));
    // Options that were never set are left out entirely, while an empty data list is still
    // written.
    assertEquals("{\"data\":[]}", write(ScanRequest.builder().data(List.of()).build()));
  }

  @Test
  void namesWhereAValueCannotBeEncoded() {
    // This map uses an Integer key, which must be refused as a non-String map key.
    Map<Object, Object> numberKey = new HashMap<>();
    numberKey.put(1, "x");
    // Each row pairs a record with the expected message prefix. Only the last row stops before a
    // position is named.
    Object[][] cases = {
        {Map.of("s", "a\uD800"), "an unpaired UTF-16 surrogate in data[1]"},
        {Map.of("s", List.of("\uDC00b")), "an unpaired UTF-16 surrogate in data[1]"},
        {Map.of("m", numberKey), "a map key that is not a String in data[1]"},
        {Map.of("d", Double.NaN), "a NaN or infinite number in data[1]"},
        {Map.of("f", Float.NEGATIVE_INFINITY), "a NaN or infinite number in data[1]"},
        {Map.of("c", 'c'), "a value of unsupported type java.lang.Character in data[1]"},
        {Map.of("b", new BigInteger("1") { }), "a value of unsupported type"},
    };
    for (Object[] c : cases) {
      @SuppressWarnings("unchecked")
      Map<String, ?> record = (Map<String, ?>) c[0];
      // The empty record at index 0 encodes cleanly, so every reported position is data[1].
      PiiScanException e = fail(ScanRequest.builder().data(List.of(Map.of(), record)).build());

      assertEquals(Kind.REQUEST_ENCODING, e.kind());
      // Only the prefix is matched, and the full message is shown if the assertion fails.
      assertTrue(e.getMessage().startsWith("request contains " + c[1]), e.getMessage());
    }
    PiiScanException skip = fail(ScanRequest.builder().data(List.of())
        .skipFields(List.of("/a", "/\uDBFF")).build());
    assertEquals("request contains an unpaired UTF-16 surrogate in skipFields[1]",
        skip.getMessage());
    PiiScanException metadata = fail(ScanRequest.builder().data(List.of())
        .metadata(RequestMetadata.builder().entity("\uDFFF").build()).build());
    assertEquals("request contains an unpaired UTF-16 surrogate in metadata", metadata.getMessage());
    // A correctly paired surrogate is written through unchanged.
    assertEquals("{\"data\":[{\"ok\":\"\uD83D\uDE00\"}]}",
        write(ScanRequest.builder().data(List.of(Map.of("ok", "\uD83D\uDE00"))).build()));
  }

  @Test
  void capsNestingBelowARecordAt512() {
    // Depth 513 is rejected and 512 is accepted, which pins the boundary exactly.
    PiiScanException e = fail(ScanRequest.builder().data(List.of(nested(513))).build());

    assertEquals("request is nested too deeply in data[0]", e.getMessage());
    write(ScanRequest.builder().data(List.of(nested(512))).build());
  }

  @Test
  void stopsAtTheByteBudget() {
    ScanRequest request = ScanRequest.builder().data(List.of(Map.of("k", "v"))).build();
    // The payload is all ASCII, so the string length equals the byte count.
    int length = write(request).length();

    assertEquals(length, RequestWriter.write(request, length).length);
    PiiScanException e = assertThrows(PiiScanException.class,
        () -> RequestWriter.write(request, length - 1));
    assertEquals(Kind.REQUEST_TOO_LARGE, e.kind());
  }

  /** A record whose innermost value sits at the given depth below it. */
  private static Map<String, ?> nested(int depth) {
    Object value = "leaf";
    // For depth 3, the loop wraps twice, giving map, list, list and leaf, so the leaf sits three
    // levels down.
    for (int i = 1; i < depth; i++) {
      value = List.of(value);
    }
    return Map.of("v", value);
  }

  private static String write(ScanRequest request) {
    return new String(RequestWriter.write(request, Long.MAX_VALUE), StandardCharsets.UTF_8);
  }

  private static PiiScanException fail(ScanRequest request) {
    // 1 << 20 is 1,048,576 bytes, which is far above these small requests.
    return assertThrows(PiiScanException.class, () -> RequestWriter.write(request, 1 << 20));
  }
}
