// Stand-in for the IPMI client library ni.ipmilib (it can't be had here): only the members that the plug-in calls.
package ni.ipmilib.utils;

public class IpmiPayloadResponse {
    private final byte[] addData;

    public IpmiPayloadResponse(byte[] addData) {
        this.addData = addData;
    }

    /** The answer's bytes, completion code first. */
    public byte[] getAddData() {
        return addData;
    }
}
