/*
 * Collects a node's system information into one NodeSysInfo and passes it to the caller's handler.
 * start sets the fields it can fill at once, including the firmware version from the IPMI
 * connection, and then requests the MAC address. handleEvent records the MAC, uses its upper-case
 * form as the platform id, and then requests the chassis name, which completes the device model
 * before the record is delivered. An error at any step is logged, reported with a null result, and
 * ends the sequence.
 */
package cyrotro;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

public class LenovoFPCGetSysInfoHandler implements NodeCommEventHandler {
    /**
     * get node system information phase
     */
    GetNodeSysInfoPhase phase;

    CyroTroImpl node;
    /**
     * external event handler that is called when node system information is collected
     */
    protected NodeCommEventHandler externalEventHandler;

    NodeSysInfo nodeSysInfo;

    /**
     * Constructor
     */
    public LenovoFPCGetSysInfoHandler(final NodeCommEventHandler eventHandler,
            final CyroTroImpl pluginInstance) {
        externalEventHandler = eventHandler;
        node = pluginInstance;
    }

    /**
     * Starts collecting node system information; results are passed to the handleEvent method.
     */
    public int start() {
        nodeSysInfo = new NodeSysInfo();
        byte[] firmwareVersion = node.ipmi.getFirmwareVersion();
        // Joins the major version with the minor version padded to two digits; for example, bytes
        // {2, 5} give "2.05".
        nodeSysInfo.nodeFirmwareVer = firmwareVersion[0] + "." + String.format("%02d", firmwareVersion[1]);
        nodeSysInfo.nodeDesc = "Lenovo FPC Chassis";
        // Starts empty so the chassis name can be appended later; it stays empty if no name comes
        // back.
        nodeSysInfo.deviceModel = "";
        nodeSysInfo.deviceType = "Enclosure";
        nodeSysInfo.mngFirmwareType = "XCC";
        // Phase is set before the request so the MAC reply is routed to the first step.
        phase = GetNodeSysInfoPhase.GET_MAC_ADDRESS;
        node.ipmi.getMacAddress(this);
        return 0;
    }

    /**
     * @see com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler#handleEvent(Object,
     *      java.lang.Throwable)
     */
    @Override
    public int handleEvent(final Object unknown, final Throwable e) {
        if (e != null) {
            PluginLogger.error("Fail to get sysinfo at phase " + phase.toString()
                    + " with exception: " + e.getMessage());
            externalEventHandler.handleEvent(null, e);
            return 0;
        }

        switch (phase) {
        case GET_MAC_ADDRESS:
            try {
                // A reply that is not a String fails the cast, and a null reply fails at
                // toUpperCase; either is caught below and reported as an error.
                nodeSysInfo.nodeMacAddress = (String) unknown;
                nodeSysInfo.nodePlatformId = nodeSysInfo.nodeMacAddress.toUpperCase();
            } catch (Exception e1) {
                PluginLogger.error("Convert Mac Address failed with exception: " + e1.getMessage());
                externalEventHandler.handleEvent(null, e1);
                return 0;
            }
            // Advanced before sending so the name reply is handled as the device model step.
            phase = GetNodeSysInfoPhase.GET_DEVICE_MODEL;
            try {
                node.lenovoCommands.getFPCChassisName(this);
            } catch (PluginIllegalArgumentException e1) {
                PluginLogger.error("Get FPC Chassis name failed with exception: " + e1.getMessage());
                externalEventHandler.handleEvent(null, e1);
                return 0;
            }
            break;
        case GET_DEVICE_MODEL:
            String model = (String) unknown;
            // A null or empty name leaves deviceModel as the empty string, and the record is still
            // delivered.
            if (model != null && model.length() > 0) {
                nodeSysInfo.deviceModel += model;
            }
            externalEventHandler.handleEvent(nodeSysInfo, null);
            break;
        default:
            externalEventHandler.handleEvent(null, new PluginOperationFailedException(
                    "invalid get node sys info phase"));
            break;
        }
        return 0;
    }

}
