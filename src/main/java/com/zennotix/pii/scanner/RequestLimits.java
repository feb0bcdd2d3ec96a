package com.zennotix.pii.scanner;

/** Request transport limits. */
public record RequestLimits(long maxRequestBytes, int maxRequestNesting) {}
