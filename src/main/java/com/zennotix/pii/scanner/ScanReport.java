package com.zennotix.pii.scanner;

import java.util.List;
import java.util.Objects;

/** A finished scan report. */
public record ScanReport(
        ReportMetadata metadata,
        List<Policy> policies,
        List<Finding> findingsReport
) {

    /** Creates a scan report with defensively copied lists. */
    public ScanReport {
        Objects.requireNonNull(metadata, "metadata");
        // List.copyOf throws on a null list or a null element and yields an unmodifiable list.
        policies = List.copyOf(policies);
        findingsReport = List.copyOf(findingsReport);
    }
}
