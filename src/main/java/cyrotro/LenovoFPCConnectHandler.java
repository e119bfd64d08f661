/*
 * Runs connection setup to a node as a callback state machine: it opens the IPMI session, queries
 * chassis status, and reports the result to the caller's handler. Each asynchronous reply
 * re-enters handleEvent, and the phase field decides which step that reply belongs to. A failed
 * status check closes the session first, and the saved error is reported only when the disconnect
 * callback arrives.
 */
package cyrotro;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.IpmiPayloadResponse;

public class LenovoFPCConnectHandler implements NodeCommEventHandler {
    // communication phase
    int phase;
    CyroTroImpl node;
    // external event handler that is called when node connection is established
    protected NodeCommEventHandler externalEventHandler;
    /**
     * Error saved during disconnect so that phase 2 can report it after the session is closed.
     */
    Throwable failedException;

    public
            LenovoFPCConnectHandler(final NodeCommEventHandler eventHandler,
                    final CyroTroImpl pluginInstance) {
        externalEventHandler = eventHandler;
        node = pluginInstance;
    }

    /**
     * Starts connecting to the node; results are passed to the handleEvent method.
     */
    public int start() {
        // Reset so the connect reply is handled as step 0; connect calls back into handleEvent.
        phase = 0;
        node.lenovoCommands.ipmi.connect(this);
        return 0;
    }

    @Override
    public int handleEvent(final Object unknown, final Throwable e) {
        switch (phase) {
        case 0:
            // -1- check IPMI connection
            if (e != null) {
                externalEventHandler.handleEvent(false, e);
                return 0;
            }
            phase++;
            try {
                node.lenovoCommands.getFPCStatus(this);
            } catch (Throwable t) {
                externalEventHandler.handleEvent(false, t);
            }
            break;
        case 1:
            // -2- check FPC status
            if (e != null) {
                failedException = e;
                phase++;
                node.lenovoCommands.ipmi.disconnect(this);
                return 0;
            }
            IpmiPayloadResponse resp = (IpmiPayloadResponse) unknown;
            byte[] data = resp.getAddData();
            // Fewer than 8 bytes counts as a failed status read; for example, a 6-byte reply
            // produces an error message ending in 6 and then a disconnect.
            if (data != null && data.length >= 8) {
                // The node is marked connected only on a valid status reply, before the caller is
                // told.
                node.connected.set(true);
                externalEventHandler.handleEvent(true, null);
                break;
            }
            failedException =
                    new PluginOperationFailedException("Get FPC Chassis return invalid data lengh:"
                            + (data == null ? "null" : String.valueOf(data.length)));
            phase++;
            node.lenovoCommands.ipmi.disconnect(this);
            break;
        case 2:
            // This is the disconnect reply: its own outcome is ignored, and the caller receives
            // the saved error.
            externalEventHandler.handleEvent(false, failedException);
            break;
        default:
            break;
        }

        return 0;
    }
}
