// Stand-in for Intel DCM loading and driving the plug-in (DCM can't be had here): it starts Apache Felix, installs
// and starts the plug-in bundle, and drives one node from commands typed on standard input, one a line.
package host;

import com.intel.dcm.intf.plugin.NodeControl;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class DcmHost {
    static final String USAGE = "usage: node KEY=VALUE ... | set KEY=VALUE ... | connect | disconnect | sysinfo"
            + " | capabilities | range | periods | sample N | unsample | power | cap WATTS | policy | uncap | clear"
            + " | thermal | quit (node first)";

    private PluginMgmt plugin;
    private NodeMgmt node;
    private int timeout = 3;

    /** Prints what the plug-in hands to it, and lets the host wait for it. */
    private static class Answer implements NodeCommEventHandler {
        private final CountDownLatch done = new CountDownLatch(1);

        @Override
        public int handleEvent(Object unknown, Throwable e) {
            System.out.println(e != null ? "error: " + e.getClass().getSimpleName() + ": " + e.getMessage()
                    : "result: " + (unknown instanceof Object[] ? Arrays.toString((Object[]) unknown) : unknown));
            done.countDown();
            return 0;
        }

        void await(int seconds) throws InterruptedException {
            if (!done.await(seconds, TimeUnit.SECONDS)) {
                System.out.println("no answer within " + seconds + " s");
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.intel.dcm.core,com.intel.dcm.intf.plugin,"
                + "com.intel.dcm.intf.plugin.helpers,com.intel.dcm.intf.plugin.helpers.pluginexceptions,"
                + "ni.ipmilib,ni.ipmilib.utils");
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("dcm-host").toString());
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        Bundle bundle = context.installBundle(new File(args[0]).toURI().toString());
        bundle.start();
        DcmHost host = new DcmHost();
        host.plugin = (PluginMgmt) context.getService(context.getServiceReference(PluginMgmt.class.getName()));
        for (PropertyEx property : host.plugin.getPluginProperties()) {
            System.out.println("property " + property);
        }
        System.out.println("capabilities " + host.plugin.getPluginCapabilities());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            if (!line.trim().isEmpty()) {
                System.out.println("> " + line.trim());
                host.command(line.trim().split("\\s+"));
            }
        }
        bundle.stop();
        framework.stop();
        framework.waitForStop(10000);
    }

    private Properties properties(String[] words) {
        Properties properties = new Properties();
        for (String word : Arrays.copyOfRange(words, 1, words.length)) {
            properties.setProperty(word.substring(0, word.indexOf('=')), word.substring(word.indexOf('=') + 1));
        }
        timeout = Integer.parseInt(properties.getProperty("REQUESTED_TIMEOUT", "3"));
        return properties;
    }

    void command(String[] words) throws InterruptedException {
        Answer answer = new Answer();
        try {
            if (words[0].equals("node")) {
                node = plugin.getNodeMgmtInstance(properties(words));
                System.out.println(node == null ? "no node" : "node created");
                return;
            }
            NodeMonitoring monitoring = (NodeMonitoring) node;
            NodeControl control = (NodeControl) node;
            switch (node == null ? "" : words[0]) {
            case "set":
                System.out.println(node.setNodeProperties(properties(words)));
                return;
            case "connect":
                node.connect(answer);
                break;
            case "disconnect":
                node.disconnect(answer);
                break;
            case "sysinfo":
                node.getNodeSysInfo(answer);
                answer.await(timeout + 3);
                answer = new Answer();
                node.getNodeSysInfoBottomHalf(answer);
                break;
            case "capabilities":
                node.getNodeCapabilities(answer);
                break;
            case "range":
                monitoring.getNodePowerDrawRange(answer, StatisticsDomainId.ENTIRE_PLATFORM);
                break;
            case "periods":
                monitoring.getAvailablePowerSamplingPeriods(answer);
                break;
            case "sample":
                monitoring.setPowerSamplingPeriod(answer, Integer.parseInt(words[1]));
                break;
            case "unsample":
                monitoring.removePowerSamplingPeriod(answer);
                break;
            case "power":
                monitoring.getNodePowerMeasurement(answer);
                break;
            case "thermal":
                monitoring.getNodeThermalMeasurement(answer);
                break;
            case "cap":
                control.setNodePowerControlPolicy(answer, new ControlPolicy(Integer.parseInt(words[1])));
                break;
            case "policy":
                control.getNodePowerControlPolicy(answer);
                break;
            case "uncap":
                control.removeNodePowerControlPolicy(answer);
                break;
            case "clear":
                control.clearAllNodePowerControlPolicies(answer);
                break;
            default:
                System.out.println(USAGE);
                return;
            }
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            System.out.println(USAGE);
            return;
        } catch (Exception e) {
            System.out.println("error: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return;
        }
        answer.await(timeout + 3);
    }
}
