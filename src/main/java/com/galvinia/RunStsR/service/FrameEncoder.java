package com.galvinia.RunStsR.service;

import com.galvinia.RunStsR.util.Crc16;

import java.util.Arrays;

/**
 * Builds frames into the caller's frame buffer and returns the number of bytes written.
 */
public class FrameEncoder {

    private static Crc16 crc16 = new Crc16();
    private static int sequence = 0;

    public static int encodeFrame(int status, int category, int warning, int width, int height, byte[] frame) {
        byte[] packet = new byte[16];
        Arrays.fill(packet, (byte) 0);
        packet[0] = (byte) status;
        // Payload is the status, four zero bytes, the header at index 5 and two 16-bit values:
        // 10 bytes, making a 16-byte frame. The portrait bit is 1 when width <= height.
        int p = writeHeader(category, warning, width <= height ? 1 : 0, packet, 5);
        p = writeInt16Pair(width, height, packet, p);
        return wrapPayload(0x11, packet, p, frame);
    }

    public static int encodeFrameWithoutSync(int category, int warning, int width, int height, byte[] frame) {
        byte[] packet = new byte[16];
        Arrays.fill(packet, (byte) 0);
        int p = writeHeader(category, warning, width <= height ? 1 : 0, packet, 5);
        p = writeInt16Pair(width, height, packet, p);
        return wrapPayload(0x12, packet, p, frame);
    }

    /**
     * category goes in bits 4-5, and values outside 0..3 become 0. warning is shifted unmasked, so
     * it must be 0..3 to stay out of the category bits.
     */
    private static int writeHeader(int category, int warning, int portrait, byte[] packet, int p) {
        byte header = (byte) (0
            | (((category < 0 || category > 3) ? 0 : category) << 4)
            | (warning << 2)
            | (portrait)
        );

        packet[p++] = header;
        return p;
    }

    private static int writeInt16Pair(int width, int height, byte[] packet, int p) {
        // larger value first, each one low byte before high byte
        if (width > height) {
            packet[p++] = (byte) width;
            packet[p++] = (byte) (width >> 8);
            packet[p++] = (byte) height;
            packet[p++] = (byte) (height >> 8);
        } else {
            packet[p++] = (byte) height;
            packet[p++] = (byte) (height >> 8);
            packet[p++] = (byte) width;
            packet[p++] = (byte) (width >> 8);
        }

        return p;
    }

    /**
     * Frame layout is AA 55, sequence, logical id, payload, CRC. packet must hold payloadSize + 6
     * bytes.
     */
    private static int wrapPayload(int logical, byte[] payload, int payloadSize, byte[] packet) {
        int p = 0;

        // HEADER
        packet[p++] = (byte) 0xAA;
        packet[p++] = (byte) 0x55;

        // SEQUENCE
        packet[p++] = (byte) sequence++;
        // The sequence counts 0..254 and wraps, so 255 is never sent. The counter is shared by
        // both frame types.
        sequence %= 255;

        // LOGICAL
        packet[p++] = (byte) logical;

        // PAYLOAD
        System.arraycopy(payload, 0, packet, p, payloadSize);
        p += payloadSize;

        // CRC16
        int crc = crc16.computeCrc(packet, p);
        packet[p++] = (byte) crc;
        packet[p++] = (byte) (crc >> 8);

        return p;
    }

}
