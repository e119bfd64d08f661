// Stand-in for Intel DCM's plug-in API (DCM can't be had here): only what the plug-in and host.DcmHost call.
package com.intel.dcm.intf.plugin.helpers;

import java.util.EnumSet;

public class NodeCapabilities {
    private final EnumSet<NodeCapabilityType> capabilities = EnumSet.noneOf(NodeCapabilityType.class);

    public void addCapability(NodeCapabilityType capability) {
        capabilities.add(capability);
    }

    @Override
    public String toString() {
        return capabilities.toString();
    }
}
