/*
 * Finds which power features a node supports by querying the chassis in two asynchronous steps,
 * then passes the resulting NodeCapabilities to the caller's handler. Step one reads the chassis
 * power reply; a zero first byte adds POWER and moves on to reading the power-capping capacity.
 * Step two needs a zero first byte and at least five bytes; it then adds CONTROL_POWER_LIMIT and
 * stores the minimum and maximum power draw on the node. A failed or unexpected reply ends the
 * sequence with whatever capabilities were gathered up to that point.
 */
package cyrotro;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class LenovoFPCGetNodeCapabilitiesHandler implements NodeCommEventHandler {
    /**
     * Set to 0 only here; start does not reset it.
     */
    int phase = 0;
    CyroTroImpl node;
    protected NodeCommEventHandler externalEventHandler;
    NodeCapabilities capabilities;

    public LenovoFPCGetNodeCapabilitiesHandler(final NodeCommEventHandler eventHandler,
            final CyroTroImpl pluginInstance) {
        externalEventHandler = eventHandler;
        node = pluginInstance;
    }

    public int start() {
        capabilities = new NodeCapabilities();
        try {
            node.lenovoCommands.getFPCChassisPower(this);
        } catch (Exception e) {
            // If the first query cannot be sent, the caller gets null capabilities and the error,
            // unlike later failures, which still deliver a result.
            externalEventHandler.handleEvent(null, e);
        }
        return 0;
    }

    @Override
    public int handleEvent(final Object unknown, final Throwable e) {
        switch (phase) {
        case 0:// -1- check FPC chassis power
            if (e == null) {
                IpmiPayloadResponse resp = (IpmiPayloadResponse) unknown;
                byte[] data = resp.getAddData();
                if (data.length > 0 && data[0] == 0) {
                    capabilities.addCapability(NodeCapabilityType.POWER);
                    // -2- get power capping capacity for FPC chassis
                    phase++;
                    try {
                        node.lenovoCommands.getFPCPowerCappingCapacity(this);
                    } catch (Exception e1) {
                        // If the capping query cannot be sent, the caller still gets the POWER
                        // capability already found.
                        externalEventHandler.handleEvent(capabilities, null);
                    }
                    return 0;
                }
            }
            // Reached on an error, an empty reply or a nonzero first byte, so the capabilities
            // object is delivered empty.
            externalEventHandler.handleEvent(capabilities, null);
            break;
        case 1:
            if (e == null) {
                IpmiPayloadResponse resp = (IpmiPayloadResponse) unknown;
                byte[] data = resp.getAddData();
                if (data.length >= 5 && data[0] == 0) {
                    capabilities.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
                    // Bytes 1-2 and 3-4 are 16-bit values stored least significant byte first; for
                    // example, data {0, 0x2C, 0x01, 0xE8, 0x03} gives min 300 and max 1000.
                    node.powerDrawRange.minPowerDraw = ByteArrayUtil.int2FromByteArrayLsbFirst(data, 1);
                    node.powerDrawRange.maxPowerDraw = ByteArrayUtil.int2FromByteArrayLsbFirst(data, 3);
                }
            }
            externalEventHandler.handleEvent(capabilities, null);
            break;
        default:
            // Reached only if phase is past 1, for example when handleEvent is called again after
            // the sequence has finished.
            externalEventHandler.handleEvent(null, new PluginOperationFailedException(
                    "invalid get node capability phase"));
            break;
        }
        return 0;
    }

}
