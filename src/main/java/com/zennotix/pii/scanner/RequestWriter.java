package com.zennotix.pii.scanner;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Encodes a {@link ScanRequest} to strict UTF-8 JSON, streaming it into a
 * capped byte buffer.
 *
 * <p>The buffer plus a tracked {@code section}/{@code index} position give
 * fail-fast encoding: an unpaired UTF-16 surrogate, a non-String map key, a
 * {@code NaN}/infinite number, or a value of any other type is rejected eagerly
 * with a {@link PiiScanException.Kind#REQUEST_ENCODING} naming where it occurred
 * (e.g. {@code data[0]}).
 *
 * <p>Nesting is capped at {@link #MAX_NESTING}; deeper input fails with the same
 * named-position error.
 */
final class RequestWriter {

    /** Maximum nesting of values inside the request; deeper input fails fast. */
    private static final int MAX_NESTING = 512;

    private final JsonWriter json;

    /** Top-level field ("data", "scanType", ...) currently being written. */
    private String section = "request";
    /** Index within {@code section} for array fields; {@code -1} elsewhere. */
    private int index = -1;

    private RequestWriter(JsonWriter json) {
        this.json = json;
    }

    /**
     * Writes {@code request} as UTF-8 JSON with absent optionals omitted.
     *
     * @throws PiiScanException with {@link PiiScanException.Kind#REQUEST_ENCODING}
     *         when the request cannot be encoded as UTF-8 JSON.
     */
    static byte[] write(ScanRequest request, long maxEncodedBytes) {
        // Encoded output is capped at maxEncodedBytes.
        LimitedBuffer buffer = new LimitedBuffer(maxEncodedBytes);
        // REPORT makes a malformed UTF-16 sequence throw CharacterCodingException instead of being
        // replaced. That exception is caught below.
        CharsetEncoder utf8 = StandardCharsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        // Closing the writer flushes chars the encoder still holds into the buffer, so the buffer
        // must only be read after this block.
        try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(buffer, utf8))) {
            // Non-lenient mode makes JsonWriter refuse NaN and infinities as well.
            writer.setLenient(false);
            new RequestWriter(writer).writeRequest(request);
        } catch (CharacterCodingException e) {
            throw failure("request contains an unpaired UTF-16 surrogate");
        } catch (IOException e) {
            throw failure("request could not be encoded as UTF-8 JSON");
        } catch (PiiScanException e) {
            throw e;
        } catch (RuntimeException e) {
            // Anything else raised while writing arbitrary user values, such as
            // an exception thrown by a custom Map/List implementation.
            throw failure("request could not be encoded as UTF-8 JSON");
        }
        return buffer.toByteArray();
    }

    private void writeRequest(ScanRequest request) throws IOException {
        json.beginObject();
        if (request.metadata().isPresent()) {
            // Index -1 makes errors inside metadata read just "metadata".
            enter("metadata", -1);
            json.name("metadata");
            writeMetadata(request.metadata().get());
        }
        if (request.scanMode().isPresent()) {
            // Only known ids reach here, because the builder rejects UNKNOWN.
            json.name("scanMode").value(request.scanMode().get().wireId());
        }
        if (request.scanType().isPresent()) {
            json.name("scanType").value(request.scanType().get().wireId());
        }
        if (request.confidenceThresholdGt().isPresent()) {
            json.name("confidenceThresholdGt").value(request.confidenceThresholdGt().getAsDouble());
        }
        if (request.categoriesToScan().isPresent()) {
            json.name("categoriesToScan");
            writeWireIds(request.categoriesToScan().get());
        }
        // skipFields is never null and has no Optional, so an empty list counts as unset and is
        // omitted.
        if (!request.skipFields().isEmpty()) {
            json.name("skipFields").beginArray();
            for (int i = 0; i < request.skipFields().size(); i++) {
                enter("skipFields", i);
                json.value(encodable(request.skipFields().get(i)));
            }
            json.endArray();
        }
        if (request.regulations().isPresent()) {
            json.name("regulations");
            writeWireIds(request.regulations().get());
        }
        // data is always written, even when empty, giving "data": [].
        writeData(request.data());
        json.endObject();
    }

    private void writeMetadata(RequestMetadata metadata) throws IOException {
        json.beginObject();
        if (metadata.kind().isPresent()) {
            json.name("kind").value(metadata.kind().get().wireId());
        }
        if (metadata.entity().isPresent()) {
            json.name("entity").value(encodable(metadata.entity().get()));
        }
        if (metadata.source().isPresent()) {
            json.name("source");
            writeValue(metadata.source().get(), 0);
        }
        json.endObject();
    }

    private void writeWireIds(List<? extends WireEnum> values) throws IOException {
        json.beginArray();
        for (WireEnum value : values) {
            json.value(value.wireId());
        }
        json.endArray();
    }

    private void writeData(List<Map<String, ?>> data) throws IOException {
        json.name("data").beginArray();
        for (int i = 0; i < data.size(); i++) {
            enter("data", i);
            // Each record restarts at depth 0. Errors name only the record index, e.g. data[3],
            // not the path inside it.
            writeValue(data.get(i), 0);
        }
        json.endArray();
    }

    private void writeValue(Object value, int depth) throws IOException {
        // Depth counts enclosing maps and lists below the record. A value at depth 513 fails, even
        // a null or a scalar, so the check comes before any type test.
        if (depth > MAX_NESTING) {
            throw failure("request is nested too deeply in " + position());
        }
        if (value == null) {
            json.nullValue();
        } else if (value instanceof String string) {
            json.value(encodable(string));
        } else if (value instanceof Boolean bool) {
            json.value(bool);
        } else if (value instanceof Map<?, ?> map) {
            writeMap(map, depth);
        } else if (value instanceof List<?> list) {
            writeList(list, depth);
        } else {
            // Everything not matched above lands here, including Character, and is rejected unless
            // it is a supported number.
            writeNumber(value);
        }
    }

    private void writeMap(Map<?, ?> map, int depth) throws IOException {
        json.beginObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // A null key fails too, since instanceof is false for null.
            if (!(entry.getKey() instanceof String key)) {
                throw failure("request contains a map key that is not a String in " + position());
            }
            json.name(encodable(key));
            writeValue(entry.getValue(), depth + 1);
        }
        json.endObject();
    }

    private void writeList(List<?> list, int depth) throws IOException {
        json.beginArray();
        for (Object element : list) {
            writeValue(element, depth + 1);
        }
        json.endArray();
    }

    private void writeNumber(Object value) throws IOException {
        if (isIntegralNumber(value)) {
            // BigDecimal is grouped with the integral types because it can never be NaN or
            // infinite.
            json.value((Number) value);
        } else if (value instanceof Float || value instanceof Double) {
            // Both Float and Double are widened to double for the check, so a NaN float is caught
            // as well.
            if (!Double.isFinite(((Number) value).doubleValue())) {
                throw failure("request contains a NaN or infinite number in " + position());
            }
            json.value((Number) value);
        } else {
            throw failure("request contains a value of unsupported type "
                    + value.getClass().getName() + " in " + position());
        }
    }

    /**
     * Number types written without a finiteness check; {@link BigInteger} and
     * {@link BigDecimal} are matched by exact type.
     */
    private static boolean isIntegralNumber(Object value) {
        // Exact class checks send subclasses of BigInteger and BigDecimal to the unsupported-type
        // error.
        return value instanceof Byte
                || value instanceof Short
                || value instanceof Integer
                || value instanceof Long
                || value.getClass() == BigInteger.class
                || value.getClass() == BigDecimal.class;
    }

    /**
     * Rejects unpaired surrogates up front so the failure names the position
     * where they occurred.
     */
    private String encodable(String string) {
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (Character.isHighSurrogate(c)
                    && i + 1 < string.length() && Character.isLowSurrogate(string.charAt(i + 1))) {
                // Skip the low half that was just paired.
                i++;
            } else if (Character.isSurrogate(c)) {
                throw failure("request contains an unpaired UTF-16 surrogate in " + position());
            }
        }
        return string;
    }

    private String position() {
        // For example "metadata", or "data[3]" inside an array field.
        return index < 0 ? section : section + "[" + index + "]";
    }

    private void enter(String nextSection, int nextIndex) {
        section = nextSection;
        index = nextIndex;
    }

    private static PiiScanException failure(String message) {
        return new PiiScanException(PiiScanException.Kind.REQUEST_ENCODING, message);
    }
}
