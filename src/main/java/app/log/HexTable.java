package app.log;

import java.util.Arrays;

/**
 * Hex text for the bytes sent to the device and received from the caster.
 */
public class HexTable {

    public static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Appends the UBX checksum (CK_A, CK_B: 8-bit Fletcher sum over class, id, length and payload)
     * to a frame that starts with the sync bytes B5 62, and returns the whole frame as hex text,
     * with a space between bytes when spaced is true.
     */
    public static String buildFrame(int[] frame, boolean spaced) {
        int[] whole = Arrays.copyOf(frame, frame.length + 2);
        for (int index = 2; index < frame.length; index++) {
            whole[frame.length] = (whole[frame.length] + frame[index]) & 0xFF;
            whole[frame.length + 1] = (whole[frame.length + 1] + whole[frame.length]) & 0xFF;
        }
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < whole.length; index++) {
            if (spaced && index > 0) {
                builder.append(' ');
            }
            builder.append(DIGITS[whole[index] >> 4 & 0xf]).append(DIGITS[whole[index] & 0xf]);
        }
        return builder.toString();
    }
}
