/*
 * Carries the outcome of applying a plan: positions changed, changes skipped, chunks processed,
 * and optionally the journal row ids covered.
 */
package me.fennoto.justlogs.rollback;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * What a plan's apply accomplished. {@code appliedRowIds} may be null; the
 * three-argument constructor leaves it null.
 */
public record ApplyResult(int changed, int skipped, int chunks, @Nullable List<Long> appliedRowIds) {

    public ApplyResult(int changed, int skipped, int chunks) {
        this(changed, skipped, chunks, null);
    }
}
