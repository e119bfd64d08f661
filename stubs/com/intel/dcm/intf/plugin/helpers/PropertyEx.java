// Stand-in for Intel DCM's plug-in API (DCM can't be had here): only what the plug-in and host.DcmHost call.
package com.intel.dcm.intf.plugin.helpers;

import java.util.Arrays;

public class PropertyEx {
    private final String name;
    private final Option[] options;

    public PropertyEx(String name, Option[] options) {
        this.name = name;
        this.options = options;
    }

    @Override
    public String toString() {
        return name + " " + Arrays.toString(options);
    }
}
