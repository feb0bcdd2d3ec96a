package com.zennotix.pii.scanner;

import java.util.Objects;

/** A compact scanner decision signal. */
public record Signal(
        String name,
        SignalSource source,
        double weight
) {

    /** Creates a signal. */
    public Signal {
        // weight is not checked, so any double, including NaN or a negative, is accepted.
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(source, "source");
    }
}
