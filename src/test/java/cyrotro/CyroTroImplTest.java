/*
 * Exercises CyroTroImpl nodes from CyroTroMgmt, most of them talking to an FpcStandIn that the
 * test starts with its own options. Every asynchronous plug-in call goes through call(), which
 * hands over a fresh Answer and blocks until the plug-in reports or 10 s pass. node() builds the
 * properties and remembers the node, and connected() starts FpcStandIn and connects. The @After
 * method disconnects and closes whatever those two left behind. Tests on polled power readings
 * sleep with awaitReading, working from a start time taken just after connecting.
 */
package cyrotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import fpc.FpcStandIn;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** A node from CyroTroMgmt, talking to the FPC stand-in on 127.0.0.1:623. */
public class CyroTroImplTest {
    /**
     * JUnit 4 makes a new instance for each test, so this starts null in every test and stays null
     * where no FpcStandIn is started; stop() then skips closing it.
     */
    private FpcStandIn fpc;
    /**
     * Holds only the last node made by node(), so a test that creates several, such as the cipher
     * suite test, leaves only the latest for stop() to disconnect.
     */
    private CyroTroImpl node;

    /**
     * Lets method references like node::connect, whose targets declare checked plug-in exceptions,
     * and lambdas taking the handler be passed to call().
     */
    interface Call {
        void run(NodeCommEventHandler handler) throws Exception;
    }

    /**
     * Keeps the one result or error the plug-in reports; handleEvent may run on a plug-in thread,
     * and the latch await in call() makes result and error visible to the test thread once it
     * returns true.
     */
    static class Answer implements NodeCommEventHandler {
        final CountDownLatch done = new CountDownLatch(1);
        Object result;
        Throwable error;

        @Override
        public int handleEvent(Object unknown, Throwable e) {
            result = unknown;
            error = e;
            done.countDown();
            return 0;
        }
    }

    /**
     * A call that throws at once, as with a bad cipher suite or a null handler, propagates out of
     * call.run before any waiting; a call that never reports fails the test after 10 s.
     */
    static Answer call(Call call) throws Exception {
        Answer answer = new Answer();
        call.run(answer);
        assertTrue("no answer", answer.done.await(10, TimeUnit.SECONDS));
        return answer;
    }

    /**
     * If no error was reported, isInstance(null) is false, so the first assertion fails with the
     * message null instead of getMessage throwing NullPointerException.
     */
    static void assertError(Class<?> type, String message, Answer answer) {
        assertTrue(String.valueOf(answer.error), type.isInstance(answer.error));
        assertTrue(answer.error.getMessage(), answer.error.getMessage().contains(message));
    }

    /** The plug-in polls the power every 10 s, first when the clock's seconds next reach a multiple of 10. */
    static void awaitReading(long start, int reading) throws InterruptedException {
        // The sub-second part of start is kept, so the wake-up lands 1.5 to 2.5 s after the poll.
        // For example start 123457300 ms has seconds digit 7, so reading 1 wakes at 123457300 +
        // 3000 + 1500 = 123461800, 1.8 s after the poll at 123460000; reading 2 wakes 10 s later.
        // A seconds digit of 0 waits a full 10 s for the next boundary.
        Thread.sleep(start + (10 - start / 1000 % 10) * 1000 + (reading - 1) * 10000 + 1500 - System.currentTimeMillis());
    }

    /**
     * Extra arguments are key, value pairs applied after the three defaults, so a pair can
     * override one, as BMC_PASSWORD wrong does; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    CyroTroImpl node(String... properties) throws Exception {
        Properties nodeProperties = new Properties();
        nodeProperties.setProperty("BMC_ADDRESS", "127.0.0.1");
        nodeProperties.setProperty("BMC_USER", "admin");
        nodeProperties.setProperty("BMC_PASSWORD", "secret");
        for (int i = 0; i < properties.length; i += 2) {
            nodeProperties.setProperty(properties[i], properties[i + 1]);
        }
        return node = (CyroTroImpl) CyroTroMgmt.getInstance().getNodeMgmtInstance(nodeProperties);
    }

    /**
     * Options go to FpcStandIn as name, value pairs such as firmware 3.12; the node must then
     * report connect as true with no error.
     */
    CyroTroImpl connected(String... fpcOptions) throws Exception {
        fpc = FpcStandIn.start(fpcOptions);
        // node() runs when the method reference is built, so the node exists and is stored in the
        // field before call() invokes connect.
        Answer answer = call(node()::connect);
        assertNull(answer.error);
        assertEquals(true, answer.result);
        return node;
    }

    @After
    public void stop() throws Exception {
        // Disconnect runs before the FPC is closed, and also for nodes that never connected;
        // call() requires it to report within 10 s either way.
        if (node != null) {
            call(node::disconnect);
        }
        if (fpc != null) {
            fpc.close();
        }
    }

    @Test
    public void connectsWithCipherSuiteAndRefusesBadCredentials() throws Exception {
        fpc = FpcStandIn.start();
        // Suite 3 is in the allowed set AUTO, 0 to 3; suite 5 is refused synchronously with
        // PluginIllegalArgumentException naming the value, so no Answer is awaited for it.
        assertEquals(true, call(node("IPMI_CIPHER_SUITE", "3")::connect).result);
        Answer refused = call(node("BMC_PASSWORD", "wrong")::connect);
        assertEquals(false, refused.result);
        assertError(PluginCommunicationException.class, "wrong user or password", refused);
        try {
            node("IPMI_CIPHER_SUITE", "5").connect(new Answer());
            fail("cipher suite 5 accepted");
        } catch (PluginIllegalArgumentException e) {
            assertTrue(e.getMessage().contains("5"));
        }
    }

    @Test
    public void connectFailsWhenNoFpcAnswers() throws Exception {
        // No FpcStandIn is started, and REQUESTED_TIMEOUT 1 lets connect give up and report false
        // well inside call()'s 10 s wait.
        Answer answer = call(node("REQUESTED_TIMEOUT", "1")::connect);
        assertEquals(false, answer.result);
        assertError(PluginCommunicationException.class, "No answer", answer);
    }

    @Test
    public void disconnectResetsRangeLimitAndPower() throws Exception {
        connected();
        // Capabilities and a 500 W limit are set up first, so the checks after disconnect show
        // that both the range and the policy were reset.
        call(node::getNodeCapabilities);
        call(h -> node.setNodePowerControlPolicy(h, new ControlPolicy(500)));
        Answer answer = call(node::disconnect);
        assertNull(answer.error);
        // Zero for both bounds is PowerDrawRange's cleared state.
        assertEquals("min 0 W, max 0 W", call(h -> node.getNodePowerDrawRange(h, StatisticsDomainId.ENTIRE_PLATFORM)).result.toString());
        assertError(PluginOperationFailedException.class, "policy is not enabled!", call(node::getNodePowerControlPolicy));
        // After disconnect, power requests fail as not connected rather than as missing data.
        assertError(PluginCommunicationException.class, "not Connected", call(node::getNodePowerMeasurement));
    }

    @Test
    public void readsSystemInfo() throws Exception {
        connected("firmware", "3.12", "mac", "08:94:ef:ab:cd:01", "name", "Rack7 n1200");
        NodeSysInfo info = (NodeSysInfo) call(node::getNodeSysInfo).result;
        assertEquals("3.12", info.nodeFirmwareVer);
        assertEquals("08:94:ef:ab:cd:01", info.nodeMacAddress);
        // The platform id is expected to be the MAC in upper case: 08:94:ef:ab:cd:01 becomes
        // 08:94:EF:AB:CD:01.
        assertEquals("08:94:EF:AB:CD:01", info.nodePlatformId);
        assertEquals("Rack7 n1200", info.deviceModel);
        // No option sets the device type; Enclosure is expected regardless.
        assertEquals("Enclosure", info.deviceType);
        // The bottom half is expected to report with neither a result nor an error.
        Answer bottomHalf = call(node::getNodeSysInfoBottomHalf);
        assertNull(bottomHalf.result);
        assertNull(bottomHalf.error);
    }

    @Test
    public void capabilitiesArePowerAndPowerLimit() throws Exception {
        connected();
        // The text is NodeCapabilities.toString, which lists capabilities in NodeCapabilityType
        // order.
        assertEquals("[POWER, CONTROL_POWER_LIMIT]", call(node::getNodeCapabilities).result.toString());
    }

    @Test
    public void powerDrawRangeIsTheCappingCapacity() throws Exception {
        // The capping-min and capping-max options set on FpcStandIn are expected back as the range
        // bounds once capabilities have been read.
        connected("capping-min", "280", "capping-max", "2650");
        call(node::getNodeCapabilities);
        assertEquals("min 280 W, max 2650 W", call(h -> node.getNodePowerDrawRange(h, StatisticsDomainId.ENTIRE_PLATFORM)).result.toString());
    }

    @Test
    public void samplingPeriodsAre10To3600() throws Exception {
        // Asked of a node that never connected and with no FpcStandIn running, so the periods
        // cannot come from a device; only the first array entry is checked.
        SamplingPeriod period = ((SamplingPeriod[]) call(node()::getAvailablePowerSamplingPeriods).result)[0];
        assertEquals(10, period.minVal);
        assertEquals(3600, period.maxVal);
    }

    @Test
    public void samplingIsRefusedWhenNotConnectedAndStopsWhenRemoved() throws Exception {
        // Sampling is refused before connecting.
        assertError(PluginCommunicationException.class, "not Connected", call(h -> node().setPowerSamplingPeriod(h, 10)));
        connected();
        // Taken after connecting, as the reference time for awaitReading.
        long start = System.currentTimeMillis();
        assertNull(call(h -> node.setPowerSamplingPeriod(h, 10)).error);
        // Removing the period right after setting it means that, past the first poll, there is
        // still no power data to report.
        assertNull(call(node::removePowerSamplingPeriod).error);
        awaitReading(start, 1);
        assertError(PluginCommunicationException.class, "fail to get power data", call(node::getNodePowerMeasurement));
    }

    @Test
    public void powerIsAggregatedOverReadingsThenReset() throws Exception {
        // Two readings whose middle values are 450 and 421: the expected result takes the lowest
        // first value min(400, 380) = 380, the mean of the middle values (450 + 421) / 2 = 435.5
        // reported as 435, the highest last value max(500, 520) = 520, and the latest middle value
        // 421 as current.
        connected("power", "400/450/500,380/421/520");
        long start = System.currentTimeMillis();
        call(h -> node.setPowerSamplingPeriod(h, 60));
        // Before the first poll there is no data yet, so this fails even though sampling is set.
        assertError(PluginCommunicationException.class, "fail to get power data", call(node::getNodePowerMeasurement));
        awaitReading(start, 2);
        assertEquals("min 380 W, avg 435 W, max 520 W, current 421 W", call(node::getNodePowerMeasurement).result.toString());
        // Asked again straight after, the data is gone, so the collected readings are reset once
        // they have been reported.
        assertError(PluginCommunicationException.class, "fail to get power data", call(node::getNodePowerMeasurement));
    }

    @Test
    public void powerLimitSetsCappingValueThenEnablesCapping() throws Exception {
        connected();
        assertNull(call(h -> node.setNodePowerControlPolicy(h, new ControlPolicy(450))).error);
        // The limit reaches FpcStandIn as its capping value and capping is switched on.
        assertEquals(450, fpc.cappingValue);
        assertTrue(fpc.cappingEnabled);
        assertEquals(450, ((ControlPolicy) call(node::getNodePowerControlPolicy).result).getLimit());
        // Capping is switched off on FpcStandIn directly; setting the same 450 W again must leave
        // it off, showing an unchanged limit is not sent again.
        fpc.cappingEnabled = false;
        call(h -> node.setNodePowerControlPolicy(h, new ControlPolicy(450)));
        assertFalse("the same limit was sent again", fpc.cappingEnabled);
    }

    @Test
    public void removeAndClearDisableCapping() throws Exception {
        connected();
        call(h -> node.setNodePowerControlPolicy(h, new ControlPolicy(450)));
        // Removing one policy and clearing all of them both switch capping off on FpcStandIn and
        // leave no policy to read.
        assertNull(call(node::removeNodePowerControlPolicy).error);
        assertFalse(fpc.cappingEnabled);
        assertError(PluginOperationFailedException.class, "policy is not enabled!", call(node::getNodePowerControlPolicy));
        call(h -> node.setNodePowerControlPolicy(h, new ControlPolicy(500)));
        assertNull(call(node::clearAllNodePowerControlPolicies).error);
        assertFalse(fpc.cappingEnabled);
        assertError(PluginOperationFailedException.class, "policy is not enabled!", call(node::getNodePowerControlPolicy));
    }

    @Test
    public void unsupportedCallsOtherDomainsAndNullHandlers() throws Exception {
        connected();
        // PluginUnsupportedOperationException is unchecked, yet these calls are expected to
        // deliver it through the handler rather than throw it.
        assertError(PluginUnsupportedOperationException.class, "Not supported", call(node::getNodeThermalMeasurement));
        assertError(PluginUnsupportedOperationException.class, "Not supported",
                call(h -> node.getNodePowerMeasurementEx(h, StatisticsDomainId.CPU_SUBSYSTEM)));
        try {
            // A null handler is refused by throwing at once, since there is nothing to report
            // through.
            node.getAllSensorData(null);
            fail("null handler accepted");
        } catch (PluginIllegalArgumentException expected) {
        }
    }
}
