/*
 * Sends FPC requests through the AsyncIpmiInterface given at construction, which answers later
 * through the caller's NodeCommEventHandler. The status, power and capping methods go through
 * sendOem with netFn 0x32 and hand the caller's handler the raw response. getFPCChassisName
 * instead wraps the handler to turn the Get System Info Parameters answer into a string. Each
 * request method rejects a null handler before anything is sent.
 */
package ni.lenovolib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import java.nio.charset.StandardCharsets;

import ni.ipmilib.AsyncIpmiInterface;
import ni.ipmilib.utils.IpmiPayloadResponse;

/**
 * Lenovo FPC OEM commands (NeXtScale System Planning and Implementation Guide) over IPMI.
 */
public class LenovoCommands {
    static final int NETFN_LENOVO_OEM = 0x32;
    static final byte NODE_CHASSIS = 0x0d;

    public AsyncIpmiInterface ipmi;

    public LenovoCommands(AsyncIpmiInterface ipmi) {
        this.ipmi = ipmi;
    }

    public void getFPCStatus(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        sendOem(0xa8, new byte[0], nceh);
    }

    /** Get PSU Data for AC-IN: min, average and max chassis power. */
    public void getFPCChassisPower(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        sendOem(0x90, new byte[] { 1 }, nceh);
    }

    public void getFPCPowerCappingCapacity(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        sendOem(0x9d, new byte[] { NODE_CHASSIS }, nceh);
    }

    public void setFPCPowerCapping(int watts, NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        // Watts go as 16 bits, low byte first: 1200 (0x04B0) gives 0xB0, 0x04. Bits above the
        // lowest 16 are dropped.
        sendOem(0x9e, new byte[] { NODE_CHASSIS, (byte) watts, (byte) (watts >> 8) }, nceh);
    }

    /** Enables or disables capping for the chassis, with power saving mode disabled. */
    public void setFPCPowerSavingState(boolean enable, NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        sendOem(0x9f, new byte[] { NODE_CHASSIS, (byte) (enable ? 1 : 0), 0 }, nceh);
    }

    /** Get System Info Parameters, system name: the handler gets the name, or null where the completion code isn't 0. */
    public void getFPCChassisName(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        checkHandler(nceh);
        // NetFn 0x06, command 0x59 with data 0, 2, 0, 0 asks for parameter 2 (system name), with
        // set selector 0 and block selector 0.
        ipmi.sendRequest(0x06, 0x59, new byte[] { 0, 2, 0, 0 }, new NodeCommEventHandler() {
            @Override
            public int handleEvent(final Object unknown, final Throwable e) {
                if (e != null) {
                    return nceh.handleEvent(null, e);
                }
                byte[] data = ((IpmiPayloadResponse) unknown).getAddData();
                // data[0] is the completion code. The name starts at index 5, after the revision,
                // set selector, encoding and length bytes, so shorter answers also give null.
                if (data.length < 5 || data[0] != 0) {
                    return nceh.handleEvent(null, null);
                }
                // The length byte is read unsigned and clamped to what arrived: a length of 20
                // with only 12 bytes after index 5 decodes 12 characters.
                int length = Math.min(data[4] & 0xff, data.length - 5);
                return nceh.handleEvent(new String(data, 5, length, StandardCharsets.US_ASCII), null);
            }
        });
    }

    private void sendOem(int command, byte[] data, NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        checkHandler(nceh);
        ipmi.sendRequest(NETFN_LENOVO_OEM, command, data, nceh);
    }

    private static void checkHandler(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
        }
    }
}
