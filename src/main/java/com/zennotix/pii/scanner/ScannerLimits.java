package com.zennotix.pii.scanner;

/** Scanner-owned structural resource limits active for a runtime. */
public record ScannerLimits(int maxDepth, int maxPaths, int maxArrayElements, int maxProseChars) {}
