// Stand-in for Intel DCM's plug-in API (DCM can't be had here): only what the plug-in and host.DcmHost call.
package com.intel.dcm.intf.plugin.helpers;

public class ControlPolicy {
    private final int limit;

    public ControlPolicy(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    @Override
    public String toString() {
        return "limit " + limit + " W";
    }
}
