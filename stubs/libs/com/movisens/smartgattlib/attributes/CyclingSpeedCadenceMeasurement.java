/*
 * Working replacement for movisens smartgattlib (see Characteristics): the cycling speed and
 * cadence measurement (0x2A5B). Flags byte: bit 0 wheel data (uint32 revolutions, uint16 event
 * time), bit 1 crank data (uint16 revolutions, uint16 event time); event times in 1/1024 s,
 * little-endian.
 */
package com.movisens.smartgattlib.attributes;

import com.movisens.smartgattlib.helper.AbstractAttribute;

public class CyclingSpeedCadenceMeasurement extends AbstractAttribute {
    public CyclingSpeedCadenceMeasurement(byte[] data) {
        super(data);
    }

    public boolean isWheelRevPresent() {
        return (data[0] & 0x01) != 0;
    }

    public boolean isCrankRevPresent() {
        return (data[0] & 0x02) != 0;
    }

    public long getCumulativeWheelRevolutions() {
        return uint(1, 4);
    }

    public int getWheelEventTime() {
        return (int) uint(5, 2);
    }

    private int crankOffset() {
        return isWheelRevPresent() ? 7 : 1;
    }

    public int getCumulativeCrankRevolutions() {
        return (int) uint(crankOffset(), 2);
    }

    public int getCrankEventTime() {
        return (int) uint(crankOffset() + 2, 2);
    }
}
