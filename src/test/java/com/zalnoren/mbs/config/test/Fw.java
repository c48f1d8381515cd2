package com.zalnoren.mbs.config.test;

import com.zalnoren.stubs.Services;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import com.zalnoren.util.pcommands.PluggableCommands;

/**
 * An embedded Felix framework in a storage folder of its own, with the stand-in services and
 * the built Configuration Admin bundle; the API and stand-in packages come from the classpath.
 */
class Fw {

	/**
	 * Exported by the system bundle from the classpath, so the test and the bundles share these
	 * classes.
	 */
	static final String PACKAGES = "org.osgi.service.cm;version=1.4,org.osgi.service.event;version=1.4,"
			+ "org.osgi.service.metatype;version=1.4,org.apache.felix.metatype;version=1.2,"
			+ "com.zalnoren.mbs.services.config.cm;version=1.0,org.mbs.services.metatype;version=1.0,"
			+ "com.zalnoren.util.io;version=1.0,com.zalnoren.util.propertiesfile;version=1.0,"
			+ "com.zalnoren.util.common;version=1.0,com.zalnoren.util.ref;version=1.0,"
			+ "com.zalnoren.util.hash;version=1.0,com.zalnoren.util.timer;version=1.0,"
			+ "com.zalnoren.util.threadpool;version=1.0,com.zalnoren.util.pcommands;version=1.0,"
			+ "com.zalnoren.mbs.framework.event;version=1.0,com.zalnoren.mbs.framework.access;version=1.0,"
			+ "com.zalnoren.mbs.services.eventadmin;version=1.0,com.zalnoren.mbs.services.db;version=1.0";

	final File dir;
	final Map<String, String> props = new HashMap<String, String>();
	Felix felix;
	Services services;
	Bundle cm;

	Fw() throws IOException {
		// A new temporary folder for each instance keeps stored state from leaking between tests.
		dir = Files.createTempDirectory("cmfw").toFile();
		props.put("org.osgi.framework.storage", new File(dir, "cache").getPath());
		props.put("org.osgi.framework.system.packages.extra", PACKAGES);
	}

	/** Starts the framework with the stand-ins, and Configuration Admin if it is installed. */
	Fw boot() throws Exception {
		// props is copied here, so entries added after boot never reach the framework.
		felix = new Felix(new HashMap<String, Object>(props));
		felix.init();
		services = Services.register(felix.getBundleContext());
		felix.start();
		return this;
	}

	/** Starts the framework, the stand-ins, then the Configuration Admin bundle. */
	Fw start() throws Exception {
		// After stop() the framework boots again on the same storage folder, so stored
		// configurations are kept.
		if (felix == null || felix.getState() != Bundle.ACTIVE) {
			boot();
		}
		// After a restart the bundle is already in storage, so it is looked up by location before
		// installing.
		cm = bc().getBundle("file:" + System.getProperty("cm.bundle"));
		if (cm == null) {
			cm = bc().installBundle("file:" + System.getProperty("cm.bundle"));
		}
		cm.start();
		return this;
	}

	void stop() throws Exception {
		felix.stop();
		felix.waitForStop(10000);
		services.close();
	}

	BundleContext bc() {
		return felix.getBundleContext();
	}

	<T> T service(Class<T> type) {
		ServiceReference ref = bc().getServiceReference(type.getName());
		return ref == null ? null : type.cast(bc().getService(ref));
	}

	/** Runs a "config" console command and returns what it printed. */
	String config(String... words) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The first word is the command and the rest are its arguments; at least one word is
		// needed.
		String[] args = new String[words.length - 1];
		System.arraycopy(words, 1, args, 0, args.length);
		service(PluggableCommands.class).executeCommand(words[0], args, new PrintStream(bytes, true));
		return bytes.toString();
	}

	/** Installs a bundle built here from manifest headers and entries (name, text). */
	Bundle install(String name, Map<String, String> headers, String... entries) throws Exception {
		File jar = File.createTempFile(name, ".jar", dir);
		Files.write(jar.toPath(), jar(name, headers, entries));
		return bc().installBundle("file:" + jar.getPath());
	}

	/** A bundle's bytes, built from manifest headers and entries (name, text). */
	static byte[] jar(String name, Map<String, String> headers, String... entries) throws IOException {
		Manifest mf = new Manifest();
		Attributes main = mf.getMainAttributes();
		main.putValue("Manifest-Version", "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", name);
		// Headers are put after the defaults, so they can override them.
		for (Map.Entry<String, String> h : headers.entrySet()) {
			main.putValue(h.getKey(), h.getValue());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(bytes, mf)) {
			// Entries are name/text pairs; a trailing name with no text is skipped.
			for (int i = 0; i + 1 < entries.length; i += 2) {
				out.putNextEntry(new JarEntry(entries[i]));
				out.write(entries[i + 1].getBytes("UTF-8"));
			}
		}
		return bytes.toByteArray();
	}
}
