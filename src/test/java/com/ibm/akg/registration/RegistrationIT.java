/*
 * Exercises the plug-in inside one Equinox framework, started before all tests and stopped after
 * them. Each call into RegistrationUtils goes through RegistrationExample.call by method name, so
 * results come back boxed. Tests share the bundle, its debug flag and files written under target,
 * and they expect CoreJNI to refuse every registration.
 */
package com.ibm.akg.registration;

import static com.ibm.akg.registration.RegistrationExample.call;
import static com.ibm.akg.registration.RegistrationExample.data;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** The plug-in running in Equinox, started once through RegistrationExample (one framework per JVM). */
class RegistrationIT {
	
	/**
	 * Set once before all tests and shared by each of them.
	 */
	static Bundle plugin;
	/**
	 * Absolute path of target, which getAKGHOME is expected to return here; the version files are
	 * written below it.
	 */
	static final String HOME = new File("target").getAbsolutePath();
	
	@BeforeAll
	static void start() throws Exception {
		plugin = RegistrationExample.start();
	}
	
	@AfterAll
	static void stop() throws Exception {
		RegistrationExample.stop();
	}
	
	@Test
	void startAndAddressingMode() throws Exception {
		assertNotNull(plugin.loadClass(RegistrationExample.PLUGIN_ID + ".RegistrationPlugin").getMethod("getDefault").invoke(null));
		assertEquals(false, call(plugin, "isAmode31"));
	}
	
	@Test
	void homeAndVersion() throws Exception {
		assertEquals(HOME, call(plugin, "getAKGHOME"));
		Path ibm = Path.of(HOME, "IBM");
		// Clears an IBM tree left by an earlier run, deepest paths first so each directory is
		// empty when deleted, leaving only the two files written next.
		if (Files.exists(ibm))
			Files.walk(ibm).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		Files.createDirectories(ibm);
		Files.writeString(ibm.resolve("AKGFT099"), "AKGFT099 9.9.9 x\n");
		Files.writeString(ibm.resolve("AKGFT140"), "AKGFT140 1.4.0\n");
		// The greatest file wins, and its first line needs three tokens; a missing version is not cached
		assertNull(call(plugin, "getVersion"));
		Files.writeString(ibm.resolve("AKGFT140"), "AKGFT140 140 build\n");
		// AKGFT140 sorts after AKGFT099, so its third token 140 is expected to give version 1,
		// release 4 and modification 0; the 9.9.9 line is never read.
		assertEquals("1", call(plugin, "getVersion"));
		assertEquals("4", call(plugin, "getRelease"));
		assertEquals("0", call(plugin, "getModification"));
	}
	
	@Test
	void registerRefused() {
		Exception e = assertThrows(Exception.class, () -> call(plugin, "register",
				data(plugin, "P1", "F1", "1", "4", "0", "5655-T01", "P2", "F2", "1", "4", "0", "5655-T02")));
		// P1 is not defined, so only the last entry is tried
		assertTrue(e.getMessage().contains("NAME=P2 FEATURE=F2 DUE TO IFAEDREG_DISABLED"), e.getMessage());
		// The same entry is expected to report both the disabled status and the raw return code 4
		// that registerProduct puts in byte 3.
		assertTrue(e.getMessage().contains("NAME=P2 FEATURE=F2 DUE TO RETURN CODE=0x04"), e.getMessage());
		assertFalse(e.getMessage().contains("P1"), e.getMessage());
	}
	
	@Test
	void registerWithoutData() throws Exception {
		// An empty RegistrationData array and null must give the same message.
		for (Object data : new Object[] { data(plugin), null }) {
			Exception e = assertThrows(Exception.class, () -> call(plugin, "register", data));
			assertTrue(e.getMessage().contains("Registration data not supplied"), e.getMessage());
		}
	}
	
	@Test
	void deregister() throws Exception {
		// A zeroed eight-byte token; 8 is the code deregisterProduct returns, boxed as an Integer.
		assertEquals(8, call(plugin, "deregister", new byte[8]));
	}
	
	@Test
	void tracing() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream traced = new ByteArrayOutputStream();
		// Autoflushing, so trace lines reach the buffer before it is read; the finally block turns
		// debug off and restores System.out for later tests.
		System.setOut(new PrintStream(traced, true));
		try {
			call(plugin, "setDebug", true);
			call(plugin, "getAKGHOME");
		} finally {
			call(plugin, "setDebug", false);
			System.setOut(out);
		}
		assertTrue(traced.toString().contains("RegistrationUtils.getAKGHOME() : Returning " + HOME), traced.toString());
	}
	
	@Test
	void loadFailure() throws Exception {
		// Runs RegistrationExample.main in a separate JVM with stderr merged into stdout, so its
		// exit status and messages can be checked without ending this JVM.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", "target/test-classes:target/classes:target/eclipse/plugins/*", RegistrationExample.class.getName())
				.redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		// Output is read to the end first, so the child never blocks on a full pipe; the wait then
		// only guards against a hang.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(255, process.exitValue());
		assertTrue(output.contains("Library Load Error: libakgcore.so or libakgcore64.so"), output);
	}
}
