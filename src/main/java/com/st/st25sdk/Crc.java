package com.st.st25sdk;

/**
 * CRCs that the application adds to a frame itself.
 */
public class Crc {

    /**
     * Computes the Picopass CRC-16: reflected polynomial 0x8408, preset 0xE012, no final XOR.
     *
     * @param data the bytes the CRC covers
     * @return the CRC, with the byte sent first (its low byte) in bits 15 to 8
     */
    public static int computeCrcPicopass(byte[] data) {
        int crc = 0xE012;
        for (byte value : data) {
            crc ^= value & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x01) != 0) ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return ((crc & 0xFF) << 8) | (crc >>> 8);
    }
}
