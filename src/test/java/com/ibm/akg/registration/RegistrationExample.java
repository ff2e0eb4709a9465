package com.ibm.akg.registration;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/** Does the host's part and a caller's part: starts Equinox with the bundles of
 * target/eclipse/plugins, starts the plug-in and calls RegistrationUtils as another
 * plug-in would.
 * <p>
 * Arguments: [-debug] [NAME FEATURE VERSION RELEASE MOD ID]...
 */
public class RegistrationExample {
	
	static final String PLUGIN_ID = "com.ibm.akg.registration"; //$NON-NLS-1$
	private static Framework framework;
	
	/** Starts the framework and the plug-in. The native library can be loaded by one
	 * class loader per JVM, so one framework per JVM.
	 * @return <Bundle> the started plug-in
	 */
	static Bundle start() throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.ibm.etools.zos.server"); //$NON-NLS-1$
		config.put("eclipse.consoleLog", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("equinox").toString()); //$NON-NLS-1$
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		Bundle plugin = null;
		for (File jar : new File("target/eclipse/plugins").listFiles()) { //$NON-NLS-1$
			// The framework's own jar is the system bundle already
			if (jar.getName().startsWith("org.eclipse.osgi-")) //$NON-NLS-1$
				continue;
			Bundle bundle = context.installBundle(jar.toURI().toString());
			if (PLUGIN_ID.equals(bundle.getSymbolicName()))
				plugin = bundle;
		}
		plugin.start();
		return plugin;
	}
	
	static void stop() throws Exception {
		framework.stop();
		framework.waitForStop(0);
	}
	
	/** Calls a static method of RegistrationUtils, found by its name, through the plug-in's class loader. */
	static Object call(Bundle plugin, String method, Object... args) throws Exception {
		for (Method m : plugin.loadClass(PLUGIN_ID + ".RegistrationUtils").getMethods()) { //$NON-NLS-1$
			if (m.getName().equals(method)) {
				try {
					return m.invoke(null, args);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
			}
		}
		throw new NoSuchMethodException(method);
	}
	
	/** Builds a RegistrationData[] of the plug-in, one entry per six values. */
	static Object data(Bundle plugin, String... values) throws Exception {
		Class<?> type = plugin.loadClass(PLUGIN_ID + ".RegistrationData"); //$NON-NLS-1$
		Constructor<?> constructor = type.getConstructors()[0];
		Object data = Array.newInstance(type, values.length / 6);
		for (int i = 0; i < values.length / 6; i++)
			Array.set(data, i, constructor.newInstance((Object[]) Arrays.copyOfRange(values, i * 6, i * 6 + 6)));
		return data;
	}
	
	public static void main(String[] args) throws Exception {
		Bundle plugin = start();
		boolean debug = args.length > 0 && args[0].equals("-debug"); //$NON-NLS-1$
		if (debug)
			call(plugin, "setDebug", true); //$NON-NLS-1$
		for (String method : new String[] { "getAKGHOME", "isAmode31", "getVersion", "getRelease", "getModification" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			System.out.println(method + "() = " + call(plugin, method)); //$NON-NLS-1$
		try {
			Object data = data(plugin, Arrays.copyOfRange(args, debug ? 1 : 0, args.length));
			byte[] token = (byte[]) call(plugin, "register", data); //$NON-NLS-1$
			System.out.println("register() = " + HexFormat.of().withUpperCase().formatHex(token)); //$NON-NLS-1$
			System.out.println("deregister() = " + call(plugin, "deregister", token)); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			System.out.println("register() failed: " + e.getMessage()); //$NON-NLS-1$
		}
		stop();
	}
}
