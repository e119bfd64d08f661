/*
 * Registers the plug-in's single management object as an OSGi PluginMgmt service when the bundle
 * starts. On stop it closes the shared executor and then withdraws that registration.
 */
package cyrotro;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.PluginMgmt;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

    /**
     * Set by start and used by stop, so stop relies on a start that has already run.
     */
    private ServiceRegistration reg;

    public void start(final BundleContext context) throws Exception {
        PluginLogger.info("Lenovo FPC plug-in launched...");
        reg =
                context.registerService(PluginMgmt.class.getName(), CyroTroMgmt.getInstance(),
                        null);
    }

    public void stop(final BundleContext context) throws Exception {
        CyroTroImpl.closeExecutor();
        reg.unregister();
        PluginLogger.info("Lenovo FPC plug-in stopped...");
    }
}
