/*
 * Checks PowerMeasure.decode against hand-built notification payloads. A characteristic is filled
 * with raw bytes and decoded, then the power and crank values are read back. Payloads too short
 * for the fields their flags announce must decode to null.
 */
package com.miviria.ionsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothGattCharacteristic;

import com.miviria.ionsport.datas.PowerMeasure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PowerMeasureTest {

    /**
     * Builds a notifiable characteristic whose value is the given ints, each cut to its low byte,
     * so 0xFB is stored as the byte -5.
     */
    private static BluetoothGattCharacteristic measurement(int... bytes) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                UUID.fromString("00002a63-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        c.setValue(value);
        return c;
    }

    @Test
    public void crankDataFollowsTheFieldsItsFlagsAnnounce() {
        // flags: balance, torque, wheel and crank data; power -5 W; crank 0x0102 turns at 2048/1024 s
        PowerMeasure m = PowerMeasure.decode(measurement(0x35, 0x00, 0xFB, 0xFF, 50, 1, 2,
                9, 9, 9, 9, 9, 9, 0x02, 0x01, 0x00, 0x08));
        // The power bytes 0xFB, 0xFF read little-endian as 0xFFFB, which as a signed 16-bit value
        // is -5. The balance byte 50, the two torque bytes and the six 9s sit before the crank
        // fields and are skipped. That leaves 0x02, 0x01 as 0x0102 turns and 0x00, 0x08 as 2048,
        // and 2048 / 1024 gives 2 s.
        assertEquals(-5, m.getInstantaneousPower());
        assertEquals(0x0102, m.getCrankRevolutions());
        assertEquals(2f, m.getCrankRevolutionsEventTime(), 0f);

        // No flag bits are set, so only the power 0x012C = 300 follows and the crank count reads
        // as zero.
        PowerMeasure noCrank = PowerMeasure.decode(measurement(0x00, 0x00, 0x2C, 0x01));
        assertEquals(300, noCrank.getInstantaneousPower());
        assertEquals(0, noCrank.getCrankRevolutions());

        // A set crank flag with only two crank bytes present decodes to null, and so does a
        // payload with only three bytes.
        assertNull(PowerMeasure.decode(measurement(0x20, 0x00, 0x2C, 0x01, 5, 0)));
        assertNull(PowerMeasure.decode(measurement(0x00, 0x00, 0x2C)));
    }
}
