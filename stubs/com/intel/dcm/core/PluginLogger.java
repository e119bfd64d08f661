// Stand-in for Intel DCM's plug-in API (DCM can't be had here): only what the plug-in and host.DcmHost call.
package com.intel.dcm.core;

public class PluginLogger {
    public static void info(String message) {
        System.err.println("INFO  " + message);
    }

    public static void warn(String message) {
        System.err.println("WARN  " + message);
    }

    public static void error(String message) {
        System.err.println("ERROR " + message);
    }
}
