// Stand-in for Intel DCM's plug-in API (DCM can't be had here): only what the plug-in and host.DcmHost call.
package com.intel.dcm.intf.plugin.helpers;

public class PowerDrawRange {
    public int minPowerDraw;
    public int maxPowerDraw;

    public void clearToDefault() {
        minPowerDraw = 0;
        maxPowerDraw = 0;
    }

    @Override
    public String toString() {
        return "min " + minPowerDraw + " W, max " + maxPowerDraw + " W";
    }
}
