// Stand-in for Intel DCM's plug-in API (DCM can't be had here): only what the plug-in and host.DcmHost call.
package com.intel.dcm.intf.plugin.helpers;

public class NodeSysInfo {
    public String nodeFirmwareVer;
    public String nodeDesc;
    public String deviceModel;
    public String deviceType;
    public String mngFirmwareType;
    public String nodeMacAddress;
    public String nodePlatformId;

    @Override
    public String toString() {
        return "firmware " + nodeFirmwareVer + ", description " + nodeDesc + ", model " + deviceModel + ", type "
                + deviceType + ", management firmware " + mngFirmwareType + ", MAC " + nodeMacAddress
                + ", platform id " + nodePlatformId;
    }
}
