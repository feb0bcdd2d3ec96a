package com.zennotix.pii.scanner;

import java.util.Objects;

/** A compliance framework referenced by a finding. */
public record Policy(Regulation id, String description) {

  /**
   * Unknown ids arrive as Regulation.UNKNOWN, so id is never null for parsed reports.
   */
  public Policy {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(description, "description");
  }
}
