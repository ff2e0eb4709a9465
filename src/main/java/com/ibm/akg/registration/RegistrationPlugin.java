package com.ibm.akg.registration;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/** The plug-in's activator. It keeps the running instance, whose log and bundle
 * RegistrationUtils uses.
 */
public class RegistrationPlugin extends Plugin {
	
	private static RegistrationPlugin plugin;
	
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}
	
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}
	
	/** Get the running plug-in instance.
	 * @return <RegistrationPlugin> the instance, or <code>null</code> if the plug-in is not started
	 */
	public static RegistrationPlugin getDefault() {
		return plugin;
	}
}
