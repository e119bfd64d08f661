/*
 * Adapts the node management, monitoring and control plugin interfaces to a node reached through
 * an asynchronous IPMI session. Most results come back through NodeCommEventHandler callbacks.
 * setNodeProperties stores the connection settings, and connect reads them to open the session and
 * authenticate before handing off to a connect handler. Power capping and power readings go
 * through the lenovoCommands wrapper. Readings are gathered by a static single-thread scheduler
 * that runs one chassis power query per tick. Each reply folds min, average, current and max
 * values into powerData, and getNodePowerMeasurementEx returns those values and resets them.
 * powerData is also the lock that guards the aggregates, cycleCount and powerExp. Many other
 * interface operations answer through the handler with an unsupported-operation error.
 */
package cyrotro;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.GroupMgmt;
import com.intel.dcm.intf.plugin.NodeControl;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Loadfactors;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.net.InetAddress;
import java.util.Properties;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import ni.ipmilib.AsyncIpmiInterface;
import ni.ipmilib.AsyncIpmiInterfaceImpl;
import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.lenovolib.LenovoCommands;

public class CyroTroImpl  implements NodeMgmt, GroupMgmt, NodeMonitoring, NodeControl {
    
    /**
     * Shared answer for unsupported operations. The error goes to the handler synchronously, on
     * the caller's thread. A null handler throws instead, because there would be nowhere to
     * deliver the error.
     */
    private void unSupportFunction(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
    	if (nceh == null) {
    		throw new PluginIllegalArgumentException();
    	}
        nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
    }

    /**
     * Connection settings written by setNodeProperties and read by connect. A change only takes
     * effect on the next connect.
     */
    protected String                            bmcAddress = "";
    protected String                            bmcUser = "";
    protected String                            bmcPassword = "";
    protected String                            bmcKey = "";
    protected String                            bmcMacAddress = "";
    /**
     * connect accepts only "AUTO" or one of "0", "1", "2", "3" and "17", compared without regard
     * to case. The empty initial value is rejected, so setNodeProperties with a non-empty
     * Properties must run before connect.
     */
    protected String                            ipmiCipherSuite = "";
    /**
     * Passed to ipmi.setTimeout when connect initializes the session. setNodeProperties resets it
     * to 3 whenever REQUESTED_TIMEOUT is absent.
     */
    protected int                              timeout = 3;
    protected AsyncIpmiInterface 				ipmi;
    /**
     * Checked before every BMC request issued in this class. DisconnectHandler clears it whether
     * or not the disconnect succeeded.
     */
    AtomicBoolean                 				connected = new AtomicBoolean(false);
    /**
     * -1 means no cap is known to be active. It takes a new value only after both steps of
     * SetNodePowerControlHandler succeed, and disconnect resets it to -1.
     */
    AtomicInteger                               curLimit = new AtomicInteger(-1);
    /**
     * getNodePowerDrawRange hands out this instance as it is. disconnect clears it back to
     * defaults.
     */
    PowerDrawRange                              powerDrawRange = new PowerDrawRange();
    int                                         aggregateCount;
    /**
     * Running aggregates since the last read, with -1 meaning "no value". The object is also the
     * monitor guarding these fields, cycleCount and powerExp.
     */
    PowerMeasurementData                        powerData;
    /**
     * Number of samples averaged into powerData.avgValue since the last reset. Zero means there is
     * nothing to report yet.
     */
    int                                         cycleCount;
    protected LenovoCommands                    lenovoCommands;
    
    /**
     * The scheduler always uses this period in seconds. Both the alignment arithmetic and the
     * fixed rate depend on it.
     */
    private int		internalSamplingPeriod = 10; //default sampling period with 10 seconds
   
    /**
     * Range reported by getAvailablePowerSamplingPeriodsEx. It is static, so every instance shares
     * it.
     */
    public static SamplingPeriod default_samPeriod = new SamplingPeriod();
    static {
    	default_samPeriod.minVal = 10;
    	default_samPeriod.maxVal = 3600;
    }
    
    /**
     * Builds the IPMI interface and wraps it in lenovoCommands. It also puts every aggregate at
     * the -1 sentinel so the first sample replaces them.
     */
    public CyroTroImpl() {
        ipmi = new AsyncIpmiInterfaceImpl();
        lenovoCommands = new LenovoCommands(ipmi);
        powerData = new PowerMeasurementData();
        synchronized(powerData) {
            powerData.currentValue = powerData.avgValue = powerData.maxValue = powerData.minValue = -1;
            cycleCount = 0;
        }
    }
    
    /**
     * Initializes the session only when not already connected, then sets authentication parameters
     * from the cipher suite, then starts the connect handler. The handler delivers the outcome to
     * nceh. A null handler throws PluginUnsupportedOperationException before anything is sent.
     */
    public void connect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException, PluginInitializationException {
        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }
        if (connected.get() != true) {
            try {
                lenovoCommands.ipmi.init(bmcAddress, RMCP_PORT);
                lenovoCommands.ipmi.setTimeout(timeout);
            } catch (PluginInitializationException e) {
                throw e;
            }
        }
        try {
            // For example, "auto" takes the negotiated form without a suite number. "17" is parsed
            // and passed as 17. "5" falls through to the PluginIllegalArgumentException, and no
            // connect handler is started.
            if (ipmiCipherSuite.equalsIgnoreCase("AUTO")) {
                lenovoCommands.ipmi.setAuthenticationParams(bmcAddress, bmcUser, bmcPassword, bmcKey);
            } else if (ipmiCipherSuite.equalsIgnoreCase("0") ||
            		ipmiCipherSuite.equalsIgnoreCase("1") ||
            		ipmiCipherSuite.equalsIgnoreCase("2") ||
            		ipmiCipherSuite.equalsIgnoreCase("3") ||
            		ipmiCipherSuite.equalsIgnoreCase("17") ) {
                lenovoCommands.ipmi.setAuthenticationParams(bmcAddress, bmcUser, bmcPassword, bmcKey, Integer.parseInt(ipmiCipherSuite));
            } else {
                throw new PluginIllegalArgumentException("Invalid ipmi sipher suite :" + ipmiCipherSuite);
            }
        } catch (PluginIllegalArgumentException e) {
            throw e;
        }
        
        LenovoFPCConnectHandler lenovoConnectHandler = new LenovoFPCConnectHandler(nceh, this);
        lenovoConnectHandler.start();
    }
    /**
     * Completion callback for ipmi.disconnect. It clears connected first, so later requests see
     * the node as disconnected, then forwards the result unchanged to the caller's handler.
     */
    class DisconnectHandler implements NodeCommEventHandler {
        NodeCommEventHandler callback;
        @Override
        public int handleEvent(Object unknown, Throwable e) {
            connected.set(false);
            callback.handleEvent(null, e);
            return 0;
        }
        public void start() {
        	// When already disconnected, it reports success at once and does not touch the IPMI
        	// interface.
        	if (connected.get() != true) {
                callback.handleEvent(null, null);
        		return;
        	}
            ipmi.disconnect(this);
        }
        public DisconnectHandler(NodeCommEventHandler callback) {
            this.callback = callback;
        }
    }
    /**
     * Resets the draw range, cap, sampling task and aggregates before disconnecting from the BMC.
     * This stops stale values being reported after a reconnect. The local reset happens even if
     * the disconnect later fails.
     */
    public void disconnect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        powerDrawRange.clearToDefault();
        curLimit.set(-1);
        closeTimerTask();
        synchronized(powerData) {
            powerExp = null;
            powerData.currentValue = powerData.avgValue = powerData.maxValue = powerData.minValue = -1;
            cycleCount = 0;
        }
        DisconnectHandler disconnectHandler = new DisconnectHandler(nceh);
        disconnectHandler.start();
    }

    /**
     * One worker thread shared by every instance. A slow query on one node therefore delays ticks
     * for the others. Remove-on-cancel drops cancelled periodic tasks from the queue instead of
     * leaving them until their next due time.
     */
    private static ScheduledThreadPoolExecutor powerMetricService = null;
    static {
        powerMetricService = new ScheduledThreadPoolExecutor(1);
        powerMetricService.setRemoveOnCancelPolicy(true);
    }
    
    /**
     * Stops the shared scheduler for all instances and nulls the field. After this no instance can
     * schedule sampling again, so it belongs only at final shutdown.
     */
    public static void closeExecutor() {
    	if (powerMetricService != null) {
    		powerMetricService.shutdownNow();
    		powerMetricService = null;
    	}
    }

    /**
     * cancel(true) may interrupt a tick that is in progress. Calling it with nothing scheduled
     * does nothing.
     */
    public void closeTimerTask() {
        if (futureTask != null) {
            futureTask.cancel(true);
            futureTask = null;
            powerMonitorTask = null;
        }
    }
    /**
     * Restarts sampling from a clean slate. Aggregates and the last error are cleared first, then
     * any previous task is cancelled, and a new one is aligned to wall-clock multiples of
     * internalSamplingPeriod.
     */
    public void schedulePowerMetricsTask(int samplingPeriod) {
        synchronized(powerData) {
            powerData.currentValue = powerData.avgValue = powerData.maxValue = powerData.minValue = -1;
            cycleCount = 0;
            powerExp = null;
        }
        closeTimerTask();
        powerMonitorTask = new PowerAggregationTask();
        long currentTime = System.currentTimeMillis();
        currentTime -= currentTime%1000;
        // The first run is aligned to the next whole period on the clock. For example, at 1234567
        // ms the time truncates to 1234000, 1234 % 10 = 4, and the delay is 6, so the first run
        // falls at second 1240. On an exact boundary the delay is a full period rather than 0.
        long delay = internalSamplingPeriod - (currentTime/1000)%internalSamplingPeriod;
        futureTask = powerMetricService.scheduleAtFixedRate(powerMonitorTask, delay, 
        		internalSamplingPeriod, TimeUnit.SECONDS);
        
    }
    /**
     * Each tick creates a new handler and starts one asynchronous query. run returns without
     * waiting for the reply.
     */
    public class PowerAggregationTask extends TimerTask {
        
        @Override
        public void run() {
            new GetNodePowerMetricDataHandler().start();
        }
        
    }
    public TimerTask            powerMonitorTask = null;
    /**
     * Last failure seen by the sampler. A well-formed reply clears it, and
     * getNodePowerMeasurementEx reports its message when no samples have been gathered.
     */
    public Throwable            powerExp = null;
    private ScheduledFuture     futureTask = null;
    /**
     * True while a chassis power query is outstanding. Ticks that arrive in the meantime are
     * skipped, so replies never overlap.
     */
    AtomicBoolean               isMonitoring = new AtomicBoolean(false);

    /**
     * Runs one power query and folds the reply into powerData. It starts on the scheduler thread,
     * and handleEvent runs whenever the IPMI layer delivers the response.
     */
    class GetNodePowerMetricDataHandler implements NodeCommEventHandler {
        @Override
        public int handleEvent(Object unknown, Throwable e) {
            // Cleared first, on every path, so the next tick can issue a query even when this
            // reply was an error.
            isMonitoring.set(false);
            if (e == null) {
                IpmiPayloadResponse resp = (IpmiPayloadResponse)unknown;
                byte[]  data = resp.getAddData();
                // An accepted reply has a zero completion code in byte 0, followed by three 16-bit
                // values in low-byte-first order at offsets 1, 3 and 5, so at least 7 bytes are
                // needed. For example, bytes 0x2C 0x01 read as 300.
                if (data != null && data.length >= 7 && data[0] == 0) {
                    synchronized(powerData) {
                        try {
                            int value = ByteArrayUtil.int2FromByteArrayLsbFirst(data, 1);
                            // The -1 sentinel means no minimum yet, so the first sample always
                            // sets it.
                            if (value < powerData.minValue || powerData.minValue == -1) {
                                powerData.minValue = value;
                            }
                            value = ByteArrayUtil.int2FromByteArrayLsbFirst(data, 3);
                            // Running mean without storing samples. For example, an average of 100
                            // over 2 cycles plus a reading of 130 gives (100*2+130)/3 = 110. On
                            // the first cycle the -1 is multiplied by 0, so the mean becomes the
                            // reading itself.
                            powerData.avgValue = (powerData.avgValue * cycleCount + value) / (cycleCount + 1);
                            cycleCount += 1;
                            powerData.currentValue = value;
                            value = ByteArrayUtil.int2FromByteArrayLsbFirst(data, 5);
                            // Any non-negative reading exceeds the -1 sentinel, so the first
                            // sample sets the maximum.
                            if (value > powerData.maxValue) {
                                powerData.maxValue = value;
                            }
                        } catch (Throwable t) {
                            PluginLogger.warn(String.format("[%s]: process power metrics data with exception %s", bmcAddress, t.toString()));
                        }
                        powerExp = null;
                    }
                } else {
                    synchronized(powerData) {
                        // A non-empty reply that fails the checks has its length and first byte
                        // recorded. This failure does not change the aggregates.
                        if  (data != null && data.length > 0) {
                            powerExp = new PluginOperationFailedException("Query power data failed with unexpected response:"+data.length+",  error code:"+data[0]);
                        } else {
                            powerExp = new PluginOperationFailedException("Query power data failed with null response");
                        }
                    }
                }
            } else {
                synchronized(powerData) {
                    // A transport or IPMI failure is kept for getNodePowerMeasurementEx to report.
                    // Existing samples are left intact.
                    powerExp = e;
                }
                PluginLogger.error(String.format("[%s]: node failed to get power metrics with exception %s", bmcAddress, e.toString()));
            }
            return 0;
        }
        public void start() {
            // Issues nothing when disconnected. That tick simply produces no sample.
            if (connected.get() != true) {
                PluginLogger.warn(String.format("[%s]: node is not connected when try to get power metrics", bmcAddress));
                return;
            }
            
            if (isMonitoring.get()) {
                PluginLogger.warn(String.format("[%s]: Power monitoring for last cycle not finished, skip this cycle!", bmcAddress));
                return ;
            }
            // Set before the request so a tick arriving before the reply sees the query as
            // outstanding.
            isMonitoring.set(true);
            try {
                lenovoCommands.getFPCChassisPower(this);
            } catch (PluginIllegalArgumentException e) {
                PluginLogger.error(String.format("[%s]: get fpc chassis power failed with exception %s", bmcAddress, e.toString()));
            }
        }
    }
    
    public void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }
    
    public void getNodeAirflowMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }
    
    /**
     * The capability list comes from the connect-era handler, which reports to nceh. Only a null
     * handler is rejected here.
     */
    public void getNodeCapabilities(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        LenovoFPCGetNodeCapabilitiesHandler lenovoGetNodeCapabilitiesHandler = new LenovoFPCGetNodeCapabilitiesHandler (nceh, this);
        lenovoGetNodeCapabilitiesHandler.start();
    }

	
	/**
	 * System information is gathered by a separate handler, which answers nceh.
	 */
	public void getNodeSysInfo(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
        }
        LenovoFPCGetSysInfoHandler getSysInfoHandler = new LenovoFPCGetSysInfoHandler(nceh, this);
        getSysInfoHandler.start();
	}

	
    /**
     * Only the entire-platform domain is supported. It answers with a fresh copy of the default
     * range so callers cannot change the static object.
     */
    public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
        }
        if (domainId != StatisticsDomainId.ENTIRE_PLATFORM) {
        	unSupportFunction(nceh);
        	return;
        }

        SamplingPeriod[] samplingPeriods = new SamplingPeriod[1];
        samplingPeriods[0] = new SamplingPeriod();
        samplingPeriods[0].minVal = default_samPeriod.minVal;
        samplingPeriods[0].maxVal = default_samPeriod.maxVal;
        nceh.handleEvent(samplingPeriods, null);
    }
    
    /**
     * Needs a live connection. Accepting the request discards every aggregate and the last error
     * and restarts the schedule. Success is reported at once, before any sample exists.
     */
    public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh,  int samplingPeriod, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
        }
        if (connected.get() != true) {
            nceh.handleEvent(null, new PluginCommunicationException("Node is not Connected!"));
            return;
        }
        if (domainId != StatisticsDomainId.ENTIRE_PLATFORM) {
            nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
            return;          
        }

        schedulePowerMetricsTask(samplingPeriod);
        nceh.handleEvent(null, null);
    }
    
    /**
     * A limit equal to the active cap is reported as success without contacting the BMC. Any other
     * value, including -1, goes through the handler's capping path or its release path.
     */
    public void setNodePowerControlPolicyEx(NodeCommEventHandler nceh, ControlPolicy cp, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
        }
        if (domainId != StatisticsDomainId.ENTIRE_PLATFORM) {
        	unSupportFunction(nceh);
        	return;
        }
        if (cp.getLimit() == curLimit.get()) {
            nceh.handleEvent(null, null);
        } else {
            SetNodePowerControlHandler setNodePowerControlHandler = new SetNodePowerControlHandler(nceh, cp.getLimit());
            setNodePowerControlHandler.start();
        }
    }
    
    /**
     * A limit of -1 takes the release path, which only turns off the power saving state.
     */
    public void removeNodePowerControlPolicyEx(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
        }
        if (domainId != StatisticsDomainId.ENTIRE_PLATFORM) {
        	unSupportFunction(nceh);
        	return;
        }
        SetNodePowerControlHandler setNodePowerControlHandler = new SetNodePowerControlHandler(nceh, -1);
        setNodePowerControlHandler.start();
    }

	public void getNodePowerMeasurementInCorrectionTime(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
	}

	/**
	 * Two-phase state machine driven by the BMC replies. For example, with limit 250, start sends
	 * setFPCPowerCapping(250) in phase 0. A successful reply moves to phase 1 and sends
	 * setFPCPowerSavingState(true), and the second success stores 250 in curLimit. With limit -1
	 * it starts in phase 1 with the state set to false, and success stores -1.
	 */
	class SetNodePowerControlHandler implements NodeCommEventHandler {

        NodeCommEventHandler        callback;
        int                         limit;
        /**
         * 0 means the cap request is outstanding, and 1 means the power saving state request is
         * outstanding. start sets it before each first request.
         */
        int                         phase;

        public SetNodePowerControlHandler(NodeCommEventHandler callback, int limit) {
            this.callback = callback;
            this.limit = limit;
        }
        @Override
        public int handleEvent(Object unknown, Throwable e) {
            switch(phase) {

            case 0:
                // A failure in the capping step ends the sequence here. The power saving state is
                // never changed and curLimit keeps its old value.
                if (e != null) {
                    PluginLogger.warn(String.format("[%s]: set FPC power capping return exception:%s", bmcAddress, e.getMessage()));
                    callback.handleEvent(null, e);
                    break;
                }
                // Advanced before the second request so its reply is handled by case 1.
                phase++;
                try {
                    lenovoCommands.setFPCPowerSavingState(true, this);
                } catch (PluginIllegalArgumentException ie) {
                    callback.handleEvent(null, ie);
                }
                break;

            case 1:
                if (e == null) {
                    // Updated only on final success. A failure leaves the previous limit, so
                    // getNodePowerControlPolicy still reports the old cap.
                    curLimit.set(limit);
                } else {
                    PluginLogger.warn(String.format("[%s]: set FPC power saving state return exception:%s", bmcAddress, e.getMessage()));
                }
                callback.handleEvent(null, e);
                break;
            }

            return 0;
        }
        public void start() {
        	// Both paths need a live session. Otherwise the caller gets a communication error and
        	// nothing is sent.
        	if (connected.get() != true) {
                callback.handleEvent(null, new PluginCommunicationException("Node is not Connected!"));
        		return;
        	}
            if (limit == -1) {
                phase = 1;
                try {
                    lenovoCommands.setFPCPowerSavingState(false, this);
                } catch (PluginIllegalArgumentException e) {
                    callback.handleEvent(null, e);
                }
            } else {
                phase = 0;
                try {
                    lenovoCommands.setFPCPowerCapping(limit, this);
                } catch (PluginIllegalArgumentException e) {
                    callback.handleEvent(null, e);
                }
            }
        }
    }

    /**
     * Same as removing the policy, but with no domain argument or check.
     */
    public void clearAllNodePowerControlPolicies(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }
        SetNodePowerControlHandler clearAllNodePowerControlPoliciesHandler = new SetNodePowerControlHandler(nceh, -1);
        clearAllNodePowerControlPoliciesHandler.start();
    }
    
    /**
     * Each key that is present updates its field when the value differs. Each absent key resets
     * its field to its default: an empty string, "AUTO" for the cipher suite, or 3 for the
     * timeout. The result is true only if a present key changed a value, so resets alone return
     * false. A null or empty Properties returns false and changes nothing.
     */
    public boolean setNodeProperties(Properties nodeProperties) throws PluginIllegalArgumentException {
        if (nodeProperties == null || nodeProperties.size() == 0) {
            return false;
        }
        boolean ret = false;
        if (nodeProperties.containsKey(EntityProperty.BMC_ADDRESS.toString())) {
            String newBmcAddress = nodeProperties.getProperty(EntityProperty.BMC_ADDRESS.toString());
            if (newBmcAddress != null && !newBmcAddress.equals(bmcAddress)) {
                bmcAddress = newBmcAddress;
                ret = true;
            }
        } else {
            bmcAddress = "";
        }
        if (nodeProperties.containsKey(EntityProperty.BMC_USER.toString())) {
            String newBmcUser = nodeProperties.getProperty(EntityProperty.BMC_USER.toString());
            if (newBmcUser != null && !newBmcUser.equals(bmcUser)) {
                bmcUser = newBmcUser;
                ret = true;
            }
        } else {
            bmcUser = "";
        }
        if (nodeProperties.containsKey(EntityProperty.BMC_PASSWORD.toString())) {
            String newBmcPassword = nodeProperties.getProperty(EntityProperty.BMC_PASSWORD.toString());
            if (newBmcPassword != null && !newBmcPassword.equals(bmcPassword)) {
                bmcPassword = newBmcPassword;
                ret = true;
            }
        } else {
            bmcPassword = "";
        }
        if (nodeProperties.containsKey(EntityProperty.BMC_KEY.toString())) {
            String newBmcKey = nodeProperties.getProperty(EntityProperty.BMC_KEY.toString());
            if (newBmcKey != null && !newBmcKey.equals(bmcKey)) {
                bmcKey = newBmcKey;
                ret = true;
            }
        } else {
            bmcKey = "";
        }
        if (nodeProperties.containsKey(EntityProperty.BMC_MAC_ADDRESS.toString())) {
            String newBmcMacAddress = nodeProperties.getProperty(EntityProperty.BMC_MAC_ADDRESS.toString());
            if (newBmcMacAddress != null && !newBmcMacAddress.equals(bmcMacAddress)) {
                bmcMacAddress = newBmcMacAddress;
                ret = true;
            }
        } else {
            bmcMacAddress = "";
        }
        if (nodeProperties.containsKey(EntityProperty.IPMI_CIPHER_SUITE.toString())) {
            String newIpmiCipherSuite = nodeProperties.getProperty(EntityProperty.IPMI_CIPHER_SUITE.toString());
            if (newIpmiCipherSuite != null && !newIpmiCipherSuite.equals(ipmiCipherSuite)) {
                ipmiCipherSuite = newIpmiCipherSuite;
                ret = true;
            }
        } else {
            ipmiCipherSuite = "AUTO";
        }
        if (nodeProperties.containsKey(EntityProperty.REQUESTED_TIMEOUT.toString())) {
            // A non-numeric value throws NumberFormatException out of this method. Fields handled
            // above keep their new values.
            int newTimeout = Integer.parseInt(nodeProperties.getProperty(EntityProperty.REQUESTED_TIMEOUT.toString()));
            if (newTimeout != timeout) {
                timeout = newTimeout;
                ret = true;
            }
        } else {
            timeout = 3;
        }
        return ret;
    }
    
    /**
     * No connection check is made. The shared range object is passed directly to the handler.
     */
    public void getNodePowerDrawRange(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }
        if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
            nceh.handleEvent(powerDrawRange, null);
        } else {
        	unSupportFunction(nceh);
        }
    }

	public void getAvailableThermalSamplingPeriods(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
	}
	
	public void getNodePowerOnOffState(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
        unSupportFunction(nceh); 
	}
	
	public void getAllSensorData(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
        unSupportFunction(nceh); 
	}
	
	public void getHealthData(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
        unSupportFunction(nceh); 
	}
	
	/**
	 * Answers from the cached limit without contacting the BMC. -1 is reported as "not enabled".
	 */
	public void getNodePowerControlPolicy(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException();
        }
        if (curLimit.get() == -1) {
            nceh.handleEvent(null, new PluginOperationFailedException("policy is not enabled!"));
        } else {
            ControlPolicy policy = new ControlPolicy(curLimit.get());
            nceh.handleEvent(policy, null);
        }
	}
	      
	public void setNodePowerControlPolicy(NodeCommEventHandler nceh,
			ControlPolicy cp) throws PluginIllegalArgumentException {
        setNodePowerControlPolicyEx(nceh, cp, StatisticsDomainId.ENTIRE_PLATFORM);
	}
	
	public void removeNodePowerControlPolicy(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
        removeNodePowerControlPolicyEx(nceh, StatisticsDomainId.ENTIRE_PLATFORM);
	}
	
	public void setNodePowerDrawRange(NodeCommEventHandler nceh,
			PowerDrawRange pdr) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
	}
	
	public void disableCore(int disableCoreNumber, NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
	}
	public void setNodePowerEfficientPolicy(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
	}
	
	public void removeNodePowerEfficientPolicy(
			NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
	}
	
	public void getNodePowerMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
        }
        getNodePowerMeasurementEx(nceh, StatisticsDomainId.ENTIRE_PLATFORM);   
	}
	
	/**
	 * Read-and-reset. Each successful call returns aggregates gathered since the previous call,
	 * then zeroes cycleCount. Two calls within one sampling period therefore give data and then an
	 * error.
	 */
	public void getNodePowerMeasurementEx(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
        }
        if (connected.get() != true) {
            nceh.handleEvent(null, new PluginCommunicationException("Node is not Connected!"));
            return;
        }
        if (domainId != StatisticsDomainId.ENTIRE_PLATFORM) {
        	unSupportFunction(nceh);
        	return ;
        }
        synchronized(powerData) {
            // No sample since the last read, either because sampling has not run or because every
            // query failed. The error carries powerExp's message, or "Unknown" when no failure was
            // recorded.
            if (cycleCount == 0) {
                powerData.currentValue = powerData.avgValue = powerData.maxValue = powerData.minValue = -1;
                cycleCount = 0;
                nceh.handleEvent(null, new PluginCommunicationException("fail to get power data with error: "+(powerExp!=null?powerExp.getMessage():"Unknown")));
            } else {        
                // Copied while holding the lock so the reset below cannot change what the handler
                // receives.
                PowerMeasurementData ret = new PowerMeasurementData();
                ret.avgValue = powerData.avgValue;
                ret.minValue = powerData.minValue;
                ret.maxValue = powerData.maxValue;
                ret.currentValue = powerData.currentValue;
                powerData.currentValue = powerData.minValue = powerData.maxValue = powerData.avgValue = -1;
                cycleCount = 0;
                nceh.handleEvent(ret, null);
            }
        }
	}
	
	public void getNodeThermalMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
	}

	public void getNodeSensorMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
	}
	
	public void getNodeTempHealthSensorMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);		
	}
	
	public void getFanFailureMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
	}
		
	public void getNodeInstantaneousPowerData(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
		
	}
	
	public void getAvailablePowerSamplingPeriods(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		getAvailablePowerSamplingPeriodsEx(nceh, StatisticsDomainId.ENTIRE_PLATFORM);
	}

	
	public void setPowerSamplingPeriod(NodeCommEventHandler nceh, int samplingPeriod) throws PluginIllegalArgumentException {
        setPowerSamplingPeriodEx(nceh, samplingPeriod, StatisticsDomainId.ENTIRE_PLATFORM);
	}
	
	public void removePowerSamplingPeriod(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
	    removePowerSamplingPeriodEx(nceh, StatisticsDomainId.ENTIRE_PLATFORM);
	}
	   
	/**
	 * Stops future ticks but keeps the aggregates. The next read still returns samples gathered
	 * before the stop.
	 */
	public void removePowerSamplingPeriodEx(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
        }
        if (domainId != StatisticsDomainId.ENTIRE_PLATFORM) {
            nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
            return;          
        }
        closeTimerTask();
        nceh.handleEvent(null, null);
    }
		
	public void setThermalSamplingPeriod(NodeCommEventHandler nceh, int samplingPeriod) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
	}
	
	public void removeThermalSamplingPeriod(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
	}
	
	public void getPSUPowerData(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
	}

	
	public void getNodesInGroup(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
	}

	
	/**
	 * No grouping property exists for this node type.
	 */
	public String getGroupedNodePropertyNameForID() {
		return null;
	}

	
	/**
	 * Returns null without calling the handler.
	 */
	public String disableGroupPolicyMgmt(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		return null;
	}

	public void getEnclosuresInGroup(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
	}
	
	/**
	 * Nothing remains to fetch in this step, so success is reported immediately with no data.
	 */
	public void getNodeSysInfoBottomHalf(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException();
        }
        nceh.handleEvent(null, null);
	}
	
	public void setNodeEventsDestinationAddress(NodeCommEventHandler nceh, InetAddress address) throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
	}
	
	public void clearNodeEventsDestinationAddress(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
	}

    public void sendTestPlatformEvent(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
    }
    
    public void verifyEventRoute(NodeCommEventHandler nceh, InetAddress localAddress)
			throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
	}
	
	public void registerOnEvents(NodeCommEventHandler nceh, NodeCapabilityType[] eventTypes)
			throws PluginIllegalArgumentException {	    
	    unSupportFunction(nceh);
	}
	   
	public void deregisterOnEvents(NodeCommEventHandler nceh, NodeCapabilityType[] eventTypes) 
	        throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
	}
	
    /**
     * No event parsing is done here, and every raw event yields null.
     */
    public PlatformEventData parsePlatformEvent(byte[] rawEvent)
			throws PluginIllegalArgumentException {
		return null;
	}
	
	public byte[] getNodeSNMPEngineID() {
		return null;
	}
	
	public void recycleNodeEventResource(NodeCommEventHandler nceh, String pefResource)
			throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
	}
	
	public void setNodeLocationInfo(NodeCommEventHandler nceh, LocationInfo info) throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
	}
	
	public void getStaticCUPSData(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
	}
	
	public void getLoadfactors(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
	}
	
	public void setLoadfactors(NodeCommEventHandler nceh,
			Loadfactors loadfactors) throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
	}

	public void executeNodePowerControl(NodeCommEventHandler nceh,
			PowerControlOption option) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
	}
	
	public void getNodeSelState(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}
	
	public void setNodePowerOnOffState(NodeCommEventHandler nceh,
			SystemOnStatusData systemStatus, boolean isGraceful)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}
	
	/**
	 * Passed as a string to ipmi.init. 623 is the standard RMCP port for IPMI over LAN.
	 */
	static final String RMCP_PORT = "623";
}
