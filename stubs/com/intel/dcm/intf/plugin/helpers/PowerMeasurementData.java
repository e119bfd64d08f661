// Stand-in for Intel DCM's plug-in API (DCM can't be had here): only what the plug-in and host.DcmHost call.
package com.intel.dcm.intf.plugin.helpers;

public class PowerMeasurementData {
    public int currentValue;
    public int avgValue;
    public int maxValue;
    public int minValue;

    @Override
    public String toString() {
        return "min " + minValue + " W, avg " + avgValue + " W, max " + maxValue + " W, current " + currentValue + " W";
    }
}
