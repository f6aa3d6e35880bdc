/*
 * Stand-in for the outside BLE radio-frame builder that the app imports and no registry serves.
 * It does the real work: it builds the 2.4 GHz radio frame (XN297/nRF24 kind) that a BLE
 * advertisement must carry for the toy car's receiver to hear it.
 */
package com.example.nirjon.bledemo4_advertising.util;

public class BLEUtil {

    private static final byte[] PREAMBLE = {0x71, 0x0F, 0x55};
    /** BLE advertising channel whose data whitening the frame undoes. */
    private static final int CHANNEL = 37;

    /**
     * Fills out (addressLength + payloadLength + 5 bytes) with the preamble, the address in
     * reverse byte order, the payload with each byte's bits reversed, a CRC-16/CCITT of those two
     * parts, high byte first, and then whitens everything after the preamble for channel 37, so
     * that the phone's own whitening leaves the frame as built.
     */
    public static void get_rf_payload(byte[] address, int addressLength, byte[] payload, int payloadLength, byte[] out) {
        System.arraycopy(PREAMBLE, 0, out, 0, PREAMBLE.length);
        int pos = PREAMBLE.length;
        for (int i = addressLength - 1; i >= 0; i--) {
            out[pos++] = address[i];
        }
        for (int i = 0; i < payloadLength; i++) {
            out[pos++] = (byte) (Integer.reverse(payload[i] & 0xFF) >>> 24);
        }
        int crc = 0xFFFF;
        for (int i = PREAMBLE.length; i < pos; i++) {
            crc ^= (out[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        out[pos++] = (byte) (crc >> 8);
        out[pos++] = (byte) crc;
        whiten(out, PREAMBLE.length, pos);
    }

    /**
     * XORs out[from..to) with the whitening sequence of the 7-bit LFSR x^7 + x^4 + 1, least
     * significant bit first. Position 0 starts at 1 and positions 1..6 hold the channel number,
     * most significant bit first.
     */
    private static void whiten(byte[] out, int from, int to) {
        int[] lfsr = new int[7];
        lfsr[0] = 1;
        for (int i = 1; i < 7; i++) {
            lfsr[i] = (CHANNEL >> (6 - i)) & 1;
        }
        for (int i = from; i < to; i++) {
            for (int bit = 0; bit < 8; bit++) {
                int feedback = lfsr[6];
                out[i] ^= feedback << bit;
                System.arraycopy(lfsr, 0, lfsr, 1, 6);
                lfsr[0] = feedback;
                lfsr[4] ^= feedback;
            }
        }
    }
}
