// Stand-in for the IPMI client library ni.ipmilib (it can't be had here): only the members that the plug-in calls.
package ni.ipmilib.utils;

public class ByteArrayUtil {
    /** The unsigned 16-bit value at offset, LSB first. */
    public static int int2FromByteArrayLsbFirst(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
    }
}
