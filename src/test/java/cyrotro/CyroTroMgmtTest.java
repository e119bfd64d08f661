/*
 * Checks CyroTroMgmt without any device: the text of its property descriptions and capabilities,
 * that it gives no server instance, and how a node made from properties reports through
 * setNodeProperties whether they changed.
 */
package cyrotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.NodeMgmt;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

public class CyroTroMgmtTest {
    @Test
    public void describesPropertiesAndCapabilities() throws Exception {
        CyroTroMgmt mgmt = CyroTroMgmt.getInstance();
        String properties = Arrays.toString(mgmt.getPluginProperties());
        // PropertyEx prints as the name followed by its options, so BMC_ADDRESS must come first
        // and carry both MANDATORY and UNIQUE, with BMC_PORT next.
        assertTrue(properties, properties.startsWith("[BMC_ADDRESS [MANDATORY=True, UNIQUE=True], BMC_PORT [DEFAULT=623]"));
        assertTrue(properties, properties.contains("IPMI_CIPHER_SUITE [DEFAULT=AUTO, SELECTION=AUTO|0|1|2|3]"));
        assertEquals("[POWER, CONTROL_POWER_LIMIT]", mgmt.getPluginCapabilities().toString());
        assertNull(mgmt.getServerMgmtInstance(new Properties()));
    }

    @Test
    public void createsNodesAndTellsWhetherPropertiesChanged() throws Exception {
        // Null properties give no node rather than an exception.
        assertNull(CyroTroMgmt.getInstance().getNodeMgmtInstance(null));
        Properties properties = new Properties();
        properties.setProperty("BMC_ADDRESS", "127.0.0.1");
        properties.setProperty("REQUESTED_TIMEOUT", "5");
        NodeMgmt node = CyroTroMgmt.getInstance().getNodeMgmtInstance(properties);
        // Passing the same properties the node was made with reports false; adding BMC_USER then
        // reports true.
        assertFalse(node.setNodeProperties(properties));
        properties.setProperty("BMC_USER", "admin");
        assertTrue(node.setNodeProperties(properties));
        // An empty Properties object is expected to report false, not true.
        assertFalse(node.setNodeProperties(new Properties()));
    }
}
