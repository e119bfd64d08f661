// Stand-in for the IPMI client library ni.ipmilib (it can't be had here): only the members that the plug-in calls.
package ni.ipmilib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

public interface AsyncIpmiInterface {
    void init(String address, String port) throws PluginInitializationException;

    void setTimeout(int seconds);

    void setAuthenticationParams(String address, String user, String password, String key);

    void setAuthenticationParams(String address, String user, String password, String key, int cipherSuite);

    /** Opens a session and reads Get Device ID; the handler gets (null, null) or (null, error). */
    void connect(NodeCommEventHandler handler);

    void disconnect(NodeCommEventHandler handler);

    /** {major, minor} as read at connect. */
    byte[] getFirmwareVersion();

    /** The handler gets the MAC address as a String xx:xx:xx:xx:xx:xx. */
    void getMacAddress(NodeCommEventHandler handler);

    /** Sends a request; the handler gets an IpmiPayloadResponse. */
    void sendRequest(int netFn, int command, byte[] data, NodeCommEventHandler handler);
}
