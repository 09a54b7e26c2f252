/*
 * Computes the checksum bit by bit with no lookup table; an instance keeps no state between calls.
 */
package com.galvinia.RunStsR.util;

/**
 * CRC-16/MODBUS: reflected polynomial 0xA001, initial value 0xFFFF.
 */
public class Crc16 {

    public int computeCrc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; ++i) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; ++bit) {
                // Each of the eight steps shifts right and xors in 0xA001 when the bit shifted out
                // was 1.
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
