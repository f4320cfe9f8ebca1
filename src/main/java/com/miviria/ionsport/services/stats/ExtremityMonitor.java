package com.miviria.ionsport.services.stats;

/**
 * Maintains minimum and maximum extremities.
 */
public class ExtremityMonitor {
    private double min, max;

    public ExtremityMonitor() {
        reset();
    }

    /**
     * Update min and max values based on add.
     * 
     * @param add
     *            new value to add in when calculating min and max
     * @return true if updated
     */
    public boolean update(double add) {
        // The first value after reset sets both min and max, being below +infinity and above
        // -infinity. NaN compares false both ways, so it is ignored and returns false.
        boolean updated = false;
        if (add < min) {
            min = add;
            updated = true;
        }
        if (add > max) {
            max = add;
            updated = true;
        } 
        return updated;
    }

    /**
     * @return the minimum value added so far
     */
    public double getMin() {
        return min;
    }

    /**
     * @return the maximum value added so far
     */
    public double getMax() {
        return max;
    }

    /**
     * Resets min and max to the infinities so any new value is greater or smaller.
     */
    public void reset() {
        min = Double.POSITIVE_INFINITY;
        max = Double.NEGATIVE_INFINITY;
    }

    /**
     * set min and max
     */
    public void set(double min, double max) {
        this.min = min;
        this.max = max;
    }
}
