package com.zennotix.pii.scanner;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

/**
 * A typed accessor over a parsed JSON object. Every type or presence violation fails as
 * {@link PiiScanException.Kind#MALFORMED_RESPONSE} with a message naming where in the document the
 * violation happened.
 */
final class JsonObjectView {
  private final JsonObject object;
  /**
   * This object's own location, which prefixes every message raised through it.
   */
  private final Frame frame;

  private JsonObjectView(JsonObject object, Frame frame) {
    this.object = object;
    this.frame = frame;
  }

  /**
   * A location in the document: either a member {@code key} or an array {@code index} below
   * {@code parent}. Keys of open maps are recorded as {@code "*"}, so their text never reaches a
   * message.
   */
  private record Frame(String subject, Frame parent, String key, int index) {
    /**
     * Index -1 marks a member frame.
     */
    Frame child(String childKey) {
      return new Frame(subject, this, childKey, -1);
    }

    /**
     * A null key marks an array-element frame.
     */
    Frame element(int childIndex) {
      return new Frame(subject, this, null, childIndex);
    }

    /** The dotted path naming this location. */
    String render() {
      StringBuilder path = new StringBuilder();
      append(path);
      return path.toString();
    }

    /**
     * Parents render first, so the path reads from the root outward. For example, root →
     * "findings" → [2] → "path" gives "findings[2].path": a dot goes only between segments, never
     * before an index. The root frame has neither key nor index and adds nothing.
     */
    private void append(StringBuilder path) {
      if (parent != null) {
        parent.append(path);
      }
      if (key != null) {
        if (path.length() > 0) {
          path.append('.');
        }
        path.append(key);
      } else if (index >= 0) {
        path.append('[').append(index).append(']');
      }
    }

    /** The exception for a violation at this location, or at its member {@code key}. */
    PiiScanException problem(String key, String what) {
      // The root renders as an empty path and is named "the document". For example, subject
      // "report" gives "malformed native report: findings[2].path is missing".
      Frame at = key == null ? this : child(key);
      String path = at.render();
      String location = path.isEmpty() ? "the document" : path;
      return new PiiScanException(PiiScanException.Kind.MALFORMED_RESPONSE,
          "malformed native " + subject + ": " + location + " " + what);
    }
  }

  /** A view over the root element, which must itself be an object. */
  static JsonObjectView root(JsonElement element, String subject) {
    // No parent, no key and index -1: the root renders as the empty path.
    Frame root = new Frame(subject, null, null, -1);
    if (!element.isJsonObject()) {
      throw root.problem(null, "is not an object");
    }
    return new JsonObjectView(element.getAsJsonObject(), root);
  }

  String string(String key) {
    return stringOf(require(key), frame.child(key));
  }

  Optional<String> optionalString(String key) {
    return find(key).map((element) -> stringOf(element, frame.child(key)));
  }

  boolean bool(String key) {
    JsonElement element = require(key);
    // Only a JSON boolean passes; the string "true" is rejected.
    if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
      return element.getAsBoolean();
    }
    throw frame.problem(key, "is not a boolean");
  }

  long count(String key) {
    return countOf(require(key), frame.child(key));
  }

  int index(String key) {
    return indexOf(require(key), frame.child(key));
  }

  double finiteDouble(String key) {
    return finiteOf(require(key), frame.child(key));
  }

  OptionalDouble optionalFiniteDouble(String key) {
    return find(key)
        .map((element) -> OptionalDouble.of(finiteOf(element, frame.child(key))))
        .orElse(OptionalDouble.empty());
  }

  JsonObjectView object(String key) {
    return objectOf(require(key), key);
  }

  List<JsonObjectView> objects(String key) {
    return objectsOf(require(key), key);
  }

  Optional<List<JsonObjectView>> optionalObjects(String key) {
    return find(key).map((element) -> objectsOf(element, key));
  }

  List<String> strings(String key) {
    return stringsOf(require(key), key);
  }

  Optional<List<String>> optionalStrings(String key) {
    return find(key).map((element) -> stringsOf(element, key));
  }

  Map<String, Long> counts(String key) {
    JsonElement element = require(key);
    Frame at = frame.child(key);
    if (!element.isJsonObject()) {
      throw frame.problem(key, "is not an object");
    }
    LinkedHashMap<String, Long> result = new LinkedHashMap<>();
    for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
      // Keys keep document order in the LinkedHashMap. A bad value is reported at "key.*", so the
      // map key is never named.
      result.put(entry.getKey(), countOf(entry.getValue(), at.child("*")));
    }
    return result;
  }

  /** An optional object member as an immutable tree of plain JDK values. */
  Optional<Map<String, Object>> optionalPlainObject(String key) {
    return find(key).map((element) -> {
      if (!element.isJsonObject()) {
        throw frame.problem(key, "is not an object");
      }
      return plainMap(element.getAsJsonObject(), frame.child(key));
    });
  }

  /**
   * An explicit JSON null is a present member, so optional accessors reject it as the wrong type
   * instead of treating it as absent.
   */
  private Optional<JsonElement> find(String key) {
    return Optional.ofNullable(object.get(key));
  }

  private JsonElement require(String key) {
    // Same rule: a JSON null counts as present here and fails at the type check.
    JsonElement element = object.get(key);
    if (element == null) {
      throw frame.problem(key, "is missing");
    }
    return element;
  }

  private JsonObjectView objectOf(JsonElement element, String key) {
    if (!element.isJsonObject()) {
      throw frame.problem(key, "is not an object");
    }
    return new JsonObjectView(element.getAsJsonObject(), frame.child(key));
  }

  // Every element is checked at its own index: a non-object entry is reported like a non-object
  // member.
  private List<JsonObjectView> objectsOf(JsonElement element, String key) {
    JsonArray array = arrayOf(element, key);
    Frame at = frame.child(key);
    ArrayList<JsonObjectView> result = new ArrayList<>(array.size());
    for (int i = 0; i < array.size(); i++) {
      JsonElement item = array.get(i);
      Frame itemFrame = at.element(i);
      if (!item.isJsonObject()) {
        throw itemFrame.problem(null, "is not an object");
      }
      result.add(new JsonObjectView(item.getAsJsonObject(), itemFrame));
    }
    return result;
  }

  private List<String> stringsOf(JsonElement element, String key) {
    JsonArray array = arrayOf(element, key);
    Frame at = frame.child(key);
    ArrayList<String> result = new ArrayList<>(array.size());
    for (int i = 0; i < array.size(); i++) {
      result.add(stringOf(array.get(i), at.element(i)));
    }
    return result;
  }

  private JsonArray arrayOf(JsonElement element, String key) {
    if (!element.isJsonArray()) {
      throw frame.problem(key, "is not an array");
    }
    return element.getAsJsonArray();
  }

  private static String stringOf(JsonElement element, Frame at) {
    // Numbers and booleans are not converted to text; only JSON strings pass.
    if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
      return element.getAsString();
    }
    throw at.problem(null, "is not a string");
  }

  // Integers only: a fractional or out-of-range literal fails to parse, and a negative count is
  // rejected. Parsing the literal's text avoids any rounding through double.
  private static long countOf(JsonElement element, Frame at) {
    // Examples: "12" gives 12, while "1.0", "1e3" and "9223372036854775808" all fail to parse.
    String text = numberText(element, at);
    long value;
    try {
      value = Long.parseLong(text);
    } catch (NumberFormatException e) {
      throw at.problem(null, "is not an integer in range");
    }
    if (value < 0) {
      throw at.problem(null, "is negative");
    }
    return value;
  }

  private static int indexOf(JsonElement element, Frame at) {
    // Negatives are already rejected by countOf. The bound is the only extra rule: 2147483647
    // passes, 2147483648 fails.
    long value = countOf(element, at);
    if (value > Integer.MAX_VALUE) {
      throw at.problem(null, "is out of range");
    }
    return (int) value;
  }

  // A literal beyond double range parses as infinity, so finiteness is checked separately.
  private static double finiteOf(JsonElement element, Frame at) {
    double value;
    try {
      value = Double.parseDouble(numberText(element, at));
    } catch (NumberFormatException e) {
      throw at.problem(null, "is not a number");
    }
    // For example, "1e400" parses to Infinity and is rejected here.
    if (!Double.isFinite(value)) {
      throw at.problem(null, "is not a finite number");
    }
    return value;
  }

  private static String numberText(JsonElement element, Frame at) {
    if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
      // For a parsed document this is the number's text as written, which each caller parses by
      // its own rules.
      return element.getAsJsonPrimitive().getAsNumber().toString();
    }
    throw at.problem(null, "is not a number");
  }

  // Primitives become plain scalars and containers become immutable JDK maps and lists, so no Gson
  // carrier is exposed.
  private static Map<String, Object> plainMap(JsonObject source, Frame at) {
    LinkedHashMap<String, Object> result = new LinkedHashMap<>();
    for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
      // Keys are recorded as "*", so an open-map key never appears in a message.
      result.put(entry.getKey(), plain(entry.getValue(), at.child("*")));
    }
    return Collections.unmodifiableMap(result);
  }

  private static Object plain(JsonElement element, Frame at) {
    // A JSON null becomes a Java null. The result therefore uses Collections.unmodifiableMap and
    // unmodifiableList, which accept null values where Map.copyOf and List.copyOf would throw.
    if (element.isJsonNull()) {
      return null;
    }
    if (element.isJsonObject()) {
      return plainMap(element.getAsJsonObject(), at);
    }
    if (element.isJsonArray()) {
      ArrayList<Object> result = new ArrayList<>();
      for (JsonElement item : element.getAsJsonArray()) {
        // Array items are reported at the array's own location.
        result.add(plain(item, at));
      }
      return Collections.unmodifiableList(result);
    }
    return plainPrimitive(element.getAsJsonPrimitive(), at);
  }

  private static Object plainPrimitive(JsonPrimitive primitive, Frame at) {
    if (primitive.isBoolean()) {
      return primitive.getAsBoolean();
    }
    if (primitive.isString()) {
      return primitive.getAsString();
    }
    // BigDecimal keeps the number's magnitude and precision exactly.
    try {
      // The literal keeps its form: "1e3" becomes 1E+3 with scale -3, which BigDecimal.equals does
      // not treat as equal to 1000.
      return new BigDecimal(primitive.getAsNumber().toString());
    } catch (NumberFormatException e) {
      throw at.problem(null, "holds a number that cannot be represented");
    }
  }
}
