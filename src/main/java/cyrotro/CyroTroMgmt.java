/*
 * Acts as the plug-in's entry point to the management framework: it advertises the node
 * capabilities the plug-in supports, describes the node properties a user can configure, and
 * creates a management object for each node on request. The capability set and the property table
 * are built once in a static initializer, and every call returns those same objects. Each node
 * object is a new CyroTroImpl that receives the caller's Properties before it is returned. Server
 * management is not offered, so that request yields null.
 */
package cyrotro;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.ServerMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.util.Properties;

/**
 * Main class of Lenovo FPC plug-in implementation.
 */
public class CyroTroMgmt implements PluginMgmt {

    /**
     * Eager singleton created at class load; Activator registers this same object as the service.
     */
    private static CyroTroMgmt instance = new CyroTroMgmt();
    /**
     * Shared by all callers: getPluginCapabilities returns this instance itself, so any change a
     * caller makes to it is seen by later callers.
     */
    private static NodeCapabilities capabilities = new NodeCapabilities();
    /**
     * Filled by the static block below; each PropertyEx pairs a property name with Option flags
     * such as MANDATORY, DEFAULT, HIDDEN or ACCESS_MODE.
     */
    private static PropertyEx[] properties;

    // Set plug-ins capabilities
    static {
        // POWER capability
        capabilities.addCapability(NodeCapabilityType.POWER);
        // A node's actual capabilities are found at run time by
        // LenovoFPCGetNodeCapabilitiesHandler, which adds these two only when the chassis replies
        // as expected.
        capabilities.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);

        // Property rules: the BMC address is mandatory and unique, and the port defaults to
        // CyroTroImpl.RMCP_PORT. The password is hidden and write-only, the key is write-only, and
        // the platform id may be written once and must be unique. The timeout defaults to 3, and
        // the cipher suite defaults to AUTO and must be one of AUTO, 0, 1, 2 or 3. The hardware
        // details are read-only, with device type and model given fixed defaults.
        properties =
                new PropertyEx[] {
                        new PropertyEx(EntityProperty.BMC_ADDRESS.toString(), new Option[] {
                                new Option(OptionType.MANDATORY, "True"),
                                new Option(OptionType.UNIQUE, "True") }),
                        new PropertyEx(EntityProperty.BMC_PORT.toString(), new Option[] { new Option(
                                OptionType.DEFAULT, CyroTroImpl.RMCP_PORT) }),
                        new PropertyEx(EntityProperty.BMC_USER.toString(), new Option[] {}),
                        new PropertyEx(EntityProperty.BMC_PASSWORD.toString(), new Option[] {
                                new Option(OptionType.HIDDEN, "True"),
                                new Option(OptionType.ACCESS_MODE, "WRITE_ONLY") }),
                        new PropertyEx(EntityProperty.BMC_KEY.toString(), new Option[] {
                                new Option(OptionType.ACCESS_MODE, "WRITE_ONLY") }),
                        new PropertyEx(EntityProperty.BMC_MAC_ADDRESS.toString(), new Option[] { new Option(
                                OptionType.ACCESS_MODE, "READ_ONLY") }),
                        new PropertyEx(EntityProperty.PLATFORM_ID.toString(), new Option[] {
                                new Option(OptionType.ACCESS_MODE, "WRITE_ONCE"),
                                new Option(OptionType.UNIQUE, "True") }),
                        new PropertyEx(EntityProperty.DEVICE_TYPE.toString(), new Option[] {
                                new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
                                new Option(OptionType.DEFAULT, "Enclosure") }),
                        new PropertyEx(EntityProperty.DEVICE_MODEL.toString(), new Option[] {
                                new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
                                new Option(OptionType.DEFAULT, "Lenovo FPC") }),
                        new PropertyEx(EntityProperty.REQUESTED_TIMEOUT.toString(), new Option[] { new Option(
                                OptionType.DEFAULT, "3") }),
                        new PropertyEx(EntityProperty.IPMI_CIPHER_SUITE.toString(), new Option[] {
                                new Option(OptionType.DEFAULT, "AUTO"),
                                new Option(OptionType.SELECTION, "AUTO|0|1|2|3") }),
                        new PropertyEx(EntityProperty.ASSET_TAG.toString(), new Option[] { new Option(
                                OptionType.ACCESS_MODE, "READ_ONLY") }),
                        new PropertyEx(EntityProperty.MAX_POWER_DRAW.toString(), new Option[] { new Option(
                                OptionType.ACCESS_MODE, "READ_ONLY") }),
                        new PropertyEx(EntityProperty.FIRMWARE_VERSION.toString(),
                                new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
                        new PropertyEx(EntityProperty.MIN_POWER_DRAW.toString(), new Option[] { new Option(
                                OptionType.ACCESS_MODE, "READ_ONLY") }),
                        new PropertyEx(EntityProperty.MAX_POWER_DRAW.toString(), new Option[] { new Option(
                                OptionType.ACCESS_MODE, "READ_ONLY") }),
                        new PropertyEx(EntityProperty.ASSET_TAG.toString(), new Option[] { new Option(
                                OptionType.ACCESS_MODE, "READ_ONLY") }),
                        new PropertyEx(EntityProperty.MGMT_PROCESSOR_TYPE.toString(),
                                new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
                        new PropertyEx(EntityProperty.FIRMWARE_VERSION.toString(),
                                new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") })
                };
    }

    /**
     * Always returns the object built during class initialization, which the language guarantees
     * is complete before first use.
     */
    public static CyroTroMgmt getInstance() {
        return instance;
    }

    @Override
    public PropertyEx[] getPluginProperties() {
        return properties;
    }

    @Override
    public NodeCapabilities getPluginCapabilities() {
        return capabilities;
    }

    @Override
    public NodeMgmt getNodeMgmtInstance(final Properties nodeProperties)
            throws PluginIllegalArgumentException, PluginInitializationException {
        // A null property set gives no node object instead of an exception, so callers must check
        // the result for null.
        if (nodeProperties == null) {
            return null;
        }
        // A new CyroTroImpl is created on every call, even for identical properties, and its
        // properties are set before the caller sees it.
        CyroTroImpl lenovoFPCNodeMgmt = new CyroTroImpl();
        lenovoFPCNodeMgmt.setNodeProperties(nodeProperties);
        return lenovoFPCNodeMgmt;
    }

    @Override
    public ServerMgmt getServerMgmtInstance(final Properties serverProperties)
            throws PluginIllegalArgumentException, PluginInitializationException {
        // Server-level management is not provided; this always returns null.
        return null;
    }
}
