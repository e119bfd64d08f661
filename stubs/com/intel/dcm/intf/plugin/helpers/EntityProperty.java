// Stand-in for Intel DCM's plug-in API (DCM can't be had here): only what the plug-in and host.DcmHost call.
package com.intel.dcm.intf.plugin.helpers;

public enum EntityProperty {
    BMC_ADDRESS, BMC_PORT, BMC_USER, BMC_PASSWORD, BMC_KEY, BMC_MAC_ADDRESS, PLATFORM_ID, DEVICE_TYPE,
    DEVICE_MODEL, REQUESTED_TIMEOUT, IPMI_CIPHER_SUITE, ASSET_TAG, MAX_POWER_DRAW, FIRMWARE_VERSION,
    MIN_POWER_DRAW, MGMT_PROCESSOR_TYPE
}
