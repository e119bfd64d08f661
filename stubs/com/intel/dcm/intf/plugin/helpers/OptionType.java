// Stand-in for Intel DCM's plug-in API (DCM can't be had here): only what the plug-in and host.DcmHost call.
package com.intel.dcm.intf.plugin.helpers;

public enum OptionType {
    MANDATORY, UNIQUE, DEFAULT, HIDDEN, ACCESS_MODE, SELECTION
}
