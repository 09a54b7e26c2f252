package com.galvinia.RunStsR.service;

import com.galvinia.RunStsR.util.Crc16;

import java.util.Arrays;

/**
 * Builds frames into the caller's leds buffer and returns the number of bytes written.
 */
public class FrameEncoder {

    private static Crc16 crc16 = new Crc16();
    private static int sequence = 0;

    public static int encodeFrame(int category, int lslv, int has, int priCfg, int secCfg, byte[] leds) {
        byte[] packet = new byte[16];
        Arrays.fill(packet, (byte) 0);
        packet[0] = (byte) category;
        // Payload is the category, four zero bytes, the header at index 5 and two 16-bit values:
        // 10 bytes, making a 16-byte frame. The extPref bit is 1 when priCfg <= secCfg.
        int p = writeHeader(lslv, has, priCfg <= secCfg ? 1 : 0, packet, 5);
        p = writeInt16Pair(priCfg, secCfg, packet, p);
        return wrapPayload(0x11, packet, p, leds);
    }

    public static int encodeFrameWithoutSync(int lslv, int has, int priCfg, int secCfg, byte[] leds) {
        byte[] packet = new byte[16];
        Arrays.fill(packet, (byte) 0);
        int p = writeHeader(lslv, has, priCfg <= secCfg ? 1 : 0, packet, 5);
        p = writeInt16Pair(priCfg, secCfg, packet, p);
        return wrapPayload(0x12, packet, p, leds);
    }

    /**
     * lslv goes in bits 4-5, and values outside 0..3 become 0. has is shifted unmasked, so it must
     * be 0..3 to stay out of the lslv bits.
     */
    private static int writeHeader(int lslv, int has, int extPref, byte[] packet, int p) {
        byte header = (byte) (0
            | (((lslv < 0 || lslv > 3) ? 0 : lslv) << 4)
            | (has << 2)
            | (extPref)
        );

        packet[p++] = header;
        return p;
    }

    private static int writeInt16Pair(int priCfg, int secCfg, byte[] packet, int p) {
        // larger value first, each one low byte before high byte
        if (priCfg > secCfg) {
            packet[p++] = (byte) priCfg;
            packet[p++] = (byte) (priCfg >> 8);
            packet[p++] = (byte) secCfg;
            packet[p++] = (byte) (secCfg >> 8);
        } else {
            packet[p++] = (byte) secCfg;
            packet[p++] = (byte) (secCfg >> 8);
            packet[p++] = (byte) priCfg;
            packet[p++] = (byte) (priCfg >> 8);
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
