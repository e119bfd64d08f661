// Stand-in for Intel DCM's plug-in API (DCM can't be had here): only what the plug-in and host.DcmHost call.
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

public interface NodeMonitoring {
    void getAvailablePowerSamplingPeriods(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void setPowerSamplingPeriod(NodeCommEventHandler nceh, int samplingPeriod) throws PluginIllegalArgumentException;

    void removePowerSamplingPeriod(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getNodePowerMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getNodePowerDrawRange(NodeCommEventHandler nceh, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException;

    void getNodeThermalMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
}
