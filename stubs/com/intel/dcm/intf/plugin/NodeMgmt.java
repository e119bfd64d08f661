// Stand-in for Intel DCM's plug-in API (DCM can't be had here): only what the plug-in and host.DcmHost call.
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.util.Properties;

public interface NodeMgmt {
    void connect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException, PluginInitializationException;

    void disconnect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    boolean setNodeProperties(Properties nodeProperties) throws PluginIllegalArgumentException;

    void getNodeSysInfo(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getNodeSysInfoBottomHalf(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getNodeCapabilities(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
}
