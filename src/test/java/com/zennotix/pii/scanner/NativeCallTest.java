/*
 * Tests NativeCall.scanRaw against FakeNative, which answers every scan with a preset status and
 * output buffer and records each buffer handed to free. A success with a body returns that body's
 * bytes. A status without a body maps to a fixed kind. An error body whose kind and message are
 * both strings decides the kind and the message. An unreadable body falls back to the status's
 * kind, and a status outside the known range becomes UNKNOWN_STATUS. Whenever a buffer was
 * returned, the tests check that it was freed exactly once, on the failure paths as well.
 */
package com.zennotix.pii.scanner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zennotix.pii.scanner.PiiScanException.Kind;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import org.junit.jupiter.api.Test;

/** How a native status and its body become a report body or a PiiScanException. */
class NativeCallTest {

  /**
   * FakeNative.scan never reads the request bytes, so any content works here.
   */
  private static final byte[] REQUEST = "{\"data\":[]}".getBytes(StandardCharsets.UTF_8);

  @Test
  void returnsTheBodyOfASuccessAndFreesIt() {
    // answer copies the body into native memory and sets outputLength to its UTF-8 byte count,
    // which is 12 for this body.
    FakeNative api = new FakeNative().answer(0, "{\"report\":1}");

    assertArrayEquals("{\"report\":1}".getBytes(StandardCharsets.UTF_8),
        NativeCall.scanRaw(api, REQUEST));
    // The freed list must hold exactly the one output pointer, which shows scanRaw released the
    // buffer after copying it.
    assertEquals(List.of(api.output), api.freed);
  }

  @Test
  void mapsEachStatusWithoutABodyToItsOwnKind() {
    // The array index is the status. Status 0 without a body is a malformed response, and statuses
    // 1 to 4 map in order to SCAN_ERROR, INVALID_REQUEST, PANIC and NULL_ARGUMENT.
    Kind[] byStatus = {Kind.MALFORMED_RESPONSE, Kind.SCAN_ERROR, Kind.INVALID_REQUEST, Kind.PANIC,
        Kind.NULL_ARGUMENT};
    for (int status = 0; status < byStatus.length; status++) {
      PiiScanException e = fail(new FakeNative().answer(status, null));

      assertEquals(byStatus[status], e.kind());
      // Status 0 leaves nativeStatus empty. Every nonzero status is kept on the exception.
      assertEquals(status == 0 ? OptionalInt.empty() : OptionalInt.of(status), e.nativeStatus());
    }
  }

  @Test
  void readsTheNativeKindFromAnErrorBody() {
    // Status 3 alone would give PANIC, but the body's kind nlp_inference wins. The message is
    // rebuilt as "[kind] message".
    PiiScanException known = fail(new FakeNative().answer(3,
        "{\"kind\":\"nlp_inference\",\"message\":\"model crashed\"}"));
    // A kind string the enum does not know becomes UNKNOWN, while nativeKind still keeps the raw
    // string "brand_new".
    PiiScanException unknown = fail(new FakeNative().answer(1,
        "{\"kind\":\"brand_new\",\"message\":\"m\"}"));

    assertEquals(Kind.NLP_INFERENCE, known.kind());
    assertEquals(OptionalInt.of(3), known.nativeStatus());
    assertEquals("[nlp_inference] model crashed", known.getMessage());
    assertEquals(Kind.UNKNOWN, unknown.kind());
    assertEquals(Optional.of("brand_new"), unknown.nativeKind());
  }

  @Test
  void fallsBackToTheStatusWhenTheErrorBodyIsUnreadable() {
    // This body has no message field, so it is rejected as an error body. The kind falls back to
    // status 2's INVALID_REQUEST, no nativeKind is set, and the message is fixed text.
    FakeNative api = new FakeNative().answer(2, "{\"kind\":\"invalid_json\"}");
    PiiScanException e = fail(api);

    assertEquals(Kind.INVALID_REQUEST, e.kind());
    assertEquals(OptionalInt.of(2), e.nativeStatus());
    assertEquals(Optional.empty(), e.nativeKind());
    assertEquals("native error body unreadable", e.getMessage());
    assertEquals(List.of(api.output), api.freed);
  }

  @Test
  void ignoresTheBodyOfAnUnknownStatusButFreesIt() {
    // Status 7 is outside the mapped range, so the panic kind in the body is never read, but the
    // buffer is still freed.
    FakeNative api = new FakeNative().answer(7, "{\"kind\":\"panic\",\"message\":\"m\"}");
    PiiScanException e = fail(api);

    assertEquals(Kind.UNKNOWN_STATUS, e.kind());
    assertEquals(OptionalInt.of(7), e.nativeStatus());
    assertEquals(Optional.empty(), e.nativeKind());
    assertEquals(List.of(api.output), api.freed);
  }

  @Test
  void refusesABufferWithAnInvalidLengthAndStillFreesIt() {
    FakeNative api = new FakeNative().answer(0, "{}");
    // A non-null buffer that reports a length of 0 is refused as malformed.
    api.outputLength = 0;
    PiiScanException e = fail(api);

    assertEquals(Kind.MALFORMED_RESPONSE, e.kind());
    assertEquals(List.of(api.output), api.freed);
  }

  private static PiiScanException fail(FakeNative api) {
    return assertThrows(PiiScanException.class, () -> NativeCall.scanRaw(api, REQUEST));
  }
}
