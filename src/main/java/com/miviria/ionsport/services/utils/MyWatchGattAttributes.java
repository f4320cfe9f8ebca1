package com.miviria.ionsport.services.utils;

import java.util.UUID;

/**
 * The GATT service of the smart glasses and its characteristics; packets for the glasses are
 * written to 0002.
 */
public class MyWatchGattAttributes {
    public static final UUID UUID_BLE_SERVICE_MYWATCH = UUID.fromString("4d570001-6d77-6174-6368-000000000000");
    public static final UUID UUID_BLE_CHAR_MYWATCH_0002 = UUID.fromString("4d570002-6d77-6174-6368-000000000000");
    public static final UUID UUID_BLE_CHAR_MYWATCH_0003 = UUID.fromString("4d570003-6d77-6174-6368-000000000000");
    public static final UUID UUID_BLE_CHAR_MYWATCH_0004 = UUID.fromString("4d570004-6d77-6174-6368-000000000000");
}
