/*
 * Starts an embedded Felix framework on a fresh temporary storage directory and runs
 * Activator.start against its bundle context. It then checks that the service registered under
 * PluginMgmt is the CyroTroMgmt singleton itself, and that Activator.stop removes that
 * registration before the framework is stopped.
 */
package cyrotro;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.intel.dcm.intf.plugin.PluginMgmt;

import java.nio.file.Files;
import java.util.Collections;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

// Activator.stop shuts the plug-in's static power executor: the build runs each test class in a JVM of its own.
public class ActivatorTest {
    @Test
    public void startRegistersPluginMgmtAndStopUnregistersIt() throws Exception {
        Framework framework = new FrameworkFactory().newFramework(Collections.singletonMap(
                Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString()));
        framework.start();
        BundleContext context = framework.getBundleContext();
        Activator activator = new Activator();
        activator.start(context);
        // assertSame rather than assertEquals, because the registered service must be the very
        // instance CyroTroMgmt.getInstance returns.
        assertSame(CyroTroMgmt.getInstance(), context.getService(context.getServiceReference(PluginMgmt.class.getName())));
        activator.stop(context);
        // No reference is found right after Activator.stop, so the registration is undone by stop
        // itself and not by the later framework shutdown.
        assertNull(context.getServiceReference(PluginMgmt.class.getName()));
        framework.stop();
    }
}
