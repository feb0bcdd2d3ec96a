package com.zennotix.pii.scanner;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Per-category detail inside a {@link Finding}.
 *
 * <p>{@code id} is the category this entry describes; {@code occurrences} and {@code confidence}
 * are this category's own. {@code policyIds} is the ordered list of regulations attached to
 * {@code id}. {@code matches} is the per-category {@link ProseMatch} list, carried as
 * {@link Optional#empty()} when the engine emitted none.
 */
public record CategoryFinding(
    Category id, long occurrences, double confidence, List<Regulation> policyIds,
    Optional<List<ProseMatch>> matches) {
  /**
   * id must be non-null. List.copyOf makes policyIds immutable and rejects a null list or a null
   * element, so both fail here.
   */
  public CategoryFinding {
    Objects.requireNonNull(id, "id");
    policyIds = List.copyOf(policyIds);
    // Only a present list gets a defensive copy.
    matches = Objects.requireNonNull(matches, "matches").map(List::copyOf);
  }

}
