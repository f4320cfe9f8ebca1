/*
 * Working replacement for movisens smartgattlib (not served by a registry): only the members the
 * app calls. lookup names a GATT characteristic; createAttribute parses its value. Only the cycling
 * speed and cadence measurement (0x2A5B) is parsed.
 */
package com.movisens.smartgattlib;

import com.movisens.smartgattlib.attributes.CyclingSpeedCadenceMeasurement;
import com.movisens.smartgattlib.helper.AbstractAttribute;

import java.util.UUID;

public final class Characteristics {
    public static final UUID CSC_MEASUREMENT = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");

    private final UUID uuid;

    private Characteristics(UUID uuid) {
        this.uuid = uuid;
    }

    public static Characteristics lookup(UUID uuid) {
        return new Characteristics(uuid);
    }

    /** The parsed value, or null for a characteristic this library does not parse. */
    public AbstractAttribute createAttribute(byte[] data) {
        return CSC_MEASUREMENT.equals(uuid) ? new CyclingSpeedCadenceMeasurement(data) : null;
    }
}
