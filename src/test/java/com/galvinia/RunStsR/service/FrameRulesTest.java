/*
 * Pins the wire rules that the encoder and the checksum share: the CRC variant, the frame layout
 * and the byte order, all without an Android runtime.
 */
package com.galvinia.RunStsR.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galvinia.RunStsR.util.Crc16;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FrameRulesTest {

    @Test
    public void crcIsModbus() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        // The nine ASCII digits are the customary CRC check input, and 0x4B37 is the MODBUS result
        // for them.
        assertEquals(0x4B37, new Crc16().computeCrc(check, check.length));
    }

    @Test
    public void encoderPutsLargerSizeFirstAndMasksCategory() {
        byte[] frame = new byte[32];
        assertEquals(16, FrameEncoder.encodeFrameWithoutSync(5, 1, 100, 300, frame));
        assertEquals(0x12, frame[3]);
        // category 5 is out of range and becomes 0; warning 1 in bits 2-3; 100 <= 300 sets bit 0
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0x05, 0x2C, 0x01, 100, 0 },
                Arrays.copyOfRange(frame, 4, 14));

        // Here the larger size is already first: 500 = 0x01F4 lands low byte first at bytes 10 and
        // 11 and 200 at byte 12, the first argument 0x7F goes to byte 4, and category 2 gives 0x20
        // in byte 9 with bit 0 clear.
        assertEquals(16, FrameEncoder.encodeFrame(0x7F, 2, 0, 500, 200, frame));
        assertEquals(0x11, frame[3]);
        assertArrayEquals(new byte[] { 0x7F, 0, 0, 0, 0, 0x20, (byte) 0xF4, 0x01, (byte) 200, 0 },
                Arrays.copyOfRange(frame, 4, 14));
        int crc = new Crc16().computeCrc(frame, 14);
        assertEquals(crc, (frame[14] & 0xff) | (frame[15] & 0xff) << 8);
    }
}
