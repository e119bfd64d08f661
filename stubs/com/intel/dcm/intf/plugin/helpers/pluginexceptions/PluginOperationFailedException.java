// Stand-in for Intel DCM's plug-in API (DCM can't be had here): only what the plug-in and host.DcmHost call.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginOperationFailedException extends Exception {
    public PluginOperationFailedException(String message) {
        super(message);
    }
}
