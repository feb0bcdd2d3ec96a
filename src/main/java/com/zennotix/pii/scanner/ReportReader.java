package com.zennotix.pii.scanner;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.zennotix.pii.scanner.PiiScanException.Kind;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Parses native response documents into the public models.
 *
 * <p>Parsing uses Gson (strict UTF-8, strict JSON) into a {@link JsonElement} tree;
 * {@link JsonObjectView} reads the fields, and this class maps views onto the records. The parse
 * adapter is built once and reused. Wire enum ids map through their {@code fromWire} methods.
 */
final class ReportReader {

  /**
   * Strictness comes from the JsonReader configured in parseTree, not from this adapter.
   */
  private static final TypeAdapter<JsonElement> TREE =
      new Gson().getAdapter(JsonElement.class);

  private ReportReader() {
  }

  /** The error body: {@code {"kind":"<token>","message":"<text>"}}. */
  record ErrorBody(String kind, String message) {}

  /** Strictly parses (UTF-8 + JSON) and maps a scan report. */
  static ScanReport report(byte[] utf8) {
    // The root of the document must be a JSON object.
    return scanReport(JsonObjectView.root(parseTree(utf8, "report"), "report"));
  }

  /** Strictly parses and maps the engine-info document (ABI, versions, feature flags, limits). */
  static EngineInfo engineInfo(byte[] utf8) {
    JsonObjectView root = JsonObjectView.root(parseTree(utf8, "engine info"), "engine info");
    JsonObjectView features = root.object("features");
    JsonObjectView limits = root.object("limits");
    JsonObjectView requestLimits = root.object("requestLimits");
    // Any missing or mistyped field surfaces as PiiScanException, which NativeLoader turns into
    // ENGINE_INFO_INVALID.
    return new EngineInfo(
        root.index("abiVersion"),
        root.string("connectorVersion"),
        root.string("engineVersion"),
        features.bool("nlp"),
        new ScannerLimits(
            limits.index("maxDepth"),
            limits.index("maxPaths"),
            limits.index("maxArrayElements"),
            limits.index("maxProseChars")),
        new RequestLimits(
            requestLimits.count("maxRequestBytes"),
            requestLimits.index("maxRequestNesting")));
  }

  /** Best-effort parse of an error body; empty when it does not match the expected shape. */
  static Optional<ErrorBody> errorBody(byte[] utf8) {
    try {
      JsonObjectView root = JsonObjectView.root(parseTree(utf8, "error body"), "error body");
      // A body with either field missing or of the wrong type yields empty, so callers need a
      // fallback message.
      return Optional.of(new ErrorBody(root.string("kind"), root.string("message")));
    } catch (PiiScanException e) {
      return Optional.empty();
    }
  }

  /**
   * Strictly decodes and parses one JSON document into a tree. The content must be one document
   * with nothing after it; any failure is a {@link PiiScanException.Kind#MALFORMED_RESPONSE}.
   */
  static JsonElement parseTree(byte[] utf8, String subject) {
    String text;
    try {
      // Invalid byte sequences are reported instead of being replaced with U+FFFD, so corrupted
      // output cannot parse as text.
      text =
          StandardCharsets.UTF_8
              .newDecoder()
              .onMalformedInput(CodingErrorAction.REPORT)
              .onUnmappableCharacter(CodingErrorAction.REPORT)
              .decode(ByteBuffer.wrap(utf8))
              .toString();
    } catch (CharacterCodingException e) {
      throw malformed(subject, "is not valid UTF-8");
    }
    try (JsonReader reader = new JsonReader(new StringReader(text))) {
      // Strict mode rejects comments, unquoted names, single quotes and non-finite numbers.
      reader.setLenient(false);
      JsonElement tree = TREE.read(reader);
      // TREE.read stops after the first value, so input such as "{}{}" would pass without this
      // check.
      if (reader.peek() != JsonToken.END_DOCUMENT) {
        throw new IllegalStateException("data after the document");
      }
      return tree;
    } catch (IOException | RuntimeException e) {
      // Every parse failure, including trailing data, maps to the same kind.
      throw malformed(subject, "is not valid JSON");
    }
  }

  private static PiiScanException malformed(String subject, String what) {
    return new PiiScanException(
        Kind.MALFORMED_RESPONSE, "malformed native " + subject + ": the document " + what);
  }

  private static ScanReport scanReport(JsonObjectView root) {
    return new ScanReport(
        metadata(root.object("metadata")),
        mapAll(root.objects("policies"), ReportReader::policy),
        mapAll(root.objects("findingsReport"), ReportReader::finding));
  }

  private static ReportMetadata metadata(JsonObjectView view) {
    return new ReportMetadata(
        view.string("engineVersion"),
        view.string("taxonomyVersion"),
        view.string("policyVersion"),
        view.string("startedAt"),
        view.string("finishedAt"),
        view.count("durationMs"),
        inputEcho(view.object("input")),
        corpus(view.object("corpus")));
  }

  private static InputEcho inputEcho(JsonObjectView view) {
    return new InputEcho(
        ScanMode.fromWire(view.string("scanMode")),
        view.optionalString("scanType").map(ScanType::fromWire),
        view.optionalFiniteDouble("confidenceThresholdGt"),
        view.optionalStrings("categoriesToScan").map(ids -> mapAll(ids, Category::fromWire)),
        view.optionalStrings("skipFields"),
        view.optionalStrings("regulations")
            .map(ids -> mapAll(ids, Regulation::fromWire)));
  }

  private static CorpusInfo corpus(JsonObjectView view) {
    return new CorpusInfo(
        view.count("recordCount"), view.optionalPlainObject("source"));
  }

  private static Policy policy(JsonObjectView view) {
    return new Policy(Regulation.fromWire(view.string("id")), view.string("description"));
  }

  private static Finding finding(JsonObjectView view) {
    return new Finding(
        view.string("path"),
        mapAll(view.strings("types"), JsonType::fromWire),
        typeCounts(view),
        view.finiteDouble("confidence"),
        mapAll(view.objects("categories"), ReportReader::categoryFinding),
        mapAll(view.objects("signals"), ReportReader::signal),
        view.count("occurrences"),
        view.count("nullCount"),
        view.count("totalScanned"));
  }

  private static Map<JsonType, Long> typeCounts(JsonObjectView view) {
    EnumMap<JsonType, Long> result = new EnumMap<>(JsonType.class);
    for (Map.Entry<String, Long> entry : view.counts("typeCounts").entrySet()) {
      // Distinct keys can map to the same JsonType, so counts are summed and the sum can
      // overflow a long.
      try {
        result.merge(JsonType.fromWire(entry.getKey()), entry.getValue(), Math::addExact);
      } catch (ArithmeticException e) {
        throw malformed("report", "has a typeCounts total that overflows");
      }
    }
    return result;
  }

  private static CategoryFinding categoryFinding(JsonObjectView view) {
    return new CategoryFinding(
        Category.fromWire(view.string("id")),
        view.count("occurrences"),
        view.finiteDouble("confidence"),
        mapAll(view.strings("policyIds"), Regulation::fromWire),
        view.optionalObjects("matches")
            .map(items -> mapAll(items, ReportReader::proseMatch)));
  }

  private static ProseMatch proseMatch(JsonObjectView view) {
    return new ProseMatch(
        view.index("recordIndex"), view.index("start"), view.index("end"));
  }

  private static Signal signal(JsonObjectView view) {
    return new Signal(
        view.string("name"),
        SignalSource.fromWire(view.string("source")),
        view.finiteDouble("weight"));
  }

  /**
   * The result has the same size and order as items.
   */
  private static <T, R> List<R> mapAll(List<T> items, Function<T, R> mapper) {
    ArrayList<R> result = new ArrayList<>(items.size());
    for (T item : items) {
      result.add(mapper.apply(item));
    }
    return result;
  }
}
