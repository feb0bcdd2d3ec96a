/*
 * Loads the native PII scanner and prints its engine info and library path. It scans three
 * in-memory customer records as a typed request and prints each finding's path, confidence and
 * category ids, followed by the report's policies. It then prints every prose match by looking up
 * the matched field in the original record and cutting out the matched text. Finally it sends a
 * raw UTF-8 JSON request in schema mode through scanJson and prints that report the same way. Any
 * load failure leaves main as a PiiScannerUnavailableException.
 */
import com.zennotix.pii.scanner.CategoryFinding;
import com.zennotix.pii.scanner.Finding;
import com.zennotix.pii.scanner.PiiScanner;
import com.zennotix.pii.scanner.PiiScannerUnavailableException;
import com.zennotix.pii.scanner.Policy;
import com.zennotix.pii.scanner.ProseMatch;
import com.zennotix.pii.scanner.RequestMetadata;
import com.zennotix.pii.scanner.ScanReport;
import com.zennotix.pii.scanner.ScanRequest;
import com.zennotix.pii.scanner.SourceKind;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** Loads the scanner, scans a few customer records and prints what it found. */
public class ScanExample {

  public static void main(String[] args) throws PiiScannerUnavailableException {
    PiiScanner scanner = PiiScanner.load();
    System.out.println("engine:  " + scanner.engineInfo());
    // orElse(null) makes the line print "null" when the scanner reports no library path.
    System.out.println("library: " + scanner.nativeLibraryPath().orElse(null));

    // The position of each record in this list is the recordIndex a ProseMatch refers to, and the
    // match loop below uses that index to find the record again.
    List<Map<String, Object>> records = List.of(
        Map.of("name", "Ada", "email", "ada@example.com", "plan", "gold"),
        Map.of("name", "Grace", "phone", "+1 555-010-4477", "visits", 12),
        Map.of("name", "Linus", "payment", "paid by card 4111 1111 1111 1111", "active", true));
    ScanRequest request = ScanRequest.builder()
        .data(records)
        .metadata(RequestMetadata.builder().kind(SourceKind.DATABASE).entity("customers").build())
        .build();

    ScanReport report = scanner.scan(request);
    print(report);
    for (Finding finding : report.findingsReport()) {
      for (CategoryFinding category : finding.categories()) {
        // A category whose matches Optional is empty is treated as having no matches, so it prints
        // nothing.
        for (ProseMatch match : category.matches().orElse(List.of())) {
          // The match counts code points; utf16Span turns it into indices of the Java string.
          String value = (String) records.get(match.recordIndex()).get(finding.path().substring(1));
          // utf16Span is empty when the span does not fit the value, and then no line is printed
          // for that match.
          match.utf16Span(value).ifPresent(span -> System.out.println("match:   "
              + category.id() + " in record " + match.recordIndex() + " " + finding.path() + ": \""
              + value.substring(span.start(), span.end()) + "\""));
        }
      }
    }

    // The report printed from this schema-mode request is not searched for spans. In schema mode
    // the categories carry no matches.
    String json = "{\"scanMode\":\"schema\",\"data\":[{\"ssn\":\"123-45-6789\",\"city\":\"Oslo\"}]}";
    System.out.println("scanJson " + json);
    print(scanner.scanJson(json.getBytes(StandardCharsets.UTF_8)));
  }

  private static void print(ScanReport report) {
    for (Finding finding : report.findingsReport()) {
      // The path is left-justified to 10 characters and the confidence has two decimals, followed
      // by the list of category ids.
      System.out.printf("finding: %-10s confidence %.2f %s%n", finding.path(), finding.confidence(),
          finding.categories().stream().map(CategoryFinding::id).toList());
    }
    for (Policy policy : report.policies()) {
      System.out.println("policy:  " + policy.id() + " (" + policy.description() + ")");
    }
  }
}
