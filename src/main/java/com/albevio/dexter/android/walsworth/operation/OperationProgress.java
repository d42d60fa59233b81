/*
 * Progress as a current value measured against a maximum, plus a fraction.
 */
package com.albevio.dexter.android.walsworth.operation;

public interface OperationProgress {
    public abstract long getCurrentProgress();
    public abstract long getMaxProgress();

    /**
     * @return Percent between 0 and 1
     */
    public abstract double getProgressPercent();
}
