// Stand-in for Intel DCM's plug-in API (DCM can't be had here): only what the plug-in and host.DcmHost call.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginIllegalArgumentException extends Exception {
    public PluginIllegalArgumentException() {
    }

    public PluginIllegalArgumentException(String message) {
        super(message);
    }
}
