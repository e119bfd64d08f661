// Stand-in for Intel DCM's plug-in API (DCM can't be had here): only what the plug-in and host.DcmHost call.
package com.intel.dcm.intf.plugin.helpers;

public class Option {
    private final OptionType type;
    private final String value;

    public Option(OptionType type, String value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return type + "=" + value;
    }
}
