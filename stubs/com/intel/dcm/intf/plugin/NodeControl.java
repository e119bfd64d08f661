// Stand-in for Intel DCM's plug-in API (DCM can't be had here): only what the plug-in and host.DcmHost call.
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

public interface NodeControl {
    void setNodePowerControlPolicy(NodeCommEventHandler nceh, ControlPolicy cp) throws PluginIllegalArgumentException;

    void getNodePowerControlPolicy(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void removeNodePowerControlPolicy(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void clearAllNodePowerControlPolicies(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
}
