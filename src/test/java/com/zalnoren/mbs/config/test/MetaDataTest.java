/*
 * Checks that Configuration Admin creates configurations from the metadata XML named by a bundle's
 * Config header (plain PIDs) or FactoryConfig header (factory members), for bundles installed
 * before it starts and while it runs. The same bundle is updated to a newer metadata version and
 * then uninstalled to check reloading and cleanup, and a configuration a user made first must not
 * be changed. net() builds net.pid's document with a chosen port default, WORKERS declares two
 * work.f members, OPTIONAL one opt.f member. await() polls up to 100 times, 50 ms apart, and
 * returns null if nothing matches.
 */
package com.zalnoren.mbs.config.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/** Initial configurations from the Config and FactoryConfig headers of bundles. */
public class MetaDataTest {

	static final String HEAD = "<?xml version=\"1.0\"?>"
			+ "<metatype:MetaData xmlns:metatype=\"http://www.osgi.org/xmlns/metatype/v1.2.0\">";

	/**
	 * The test expects tags' default "a,b" as a two-element array, mode kept, and secret left out;
	 * mode and secret both have load="false" and differ in required="false".
	 */
	static String net(String port) {
		return HEAD + "<OCD id=\"net\" name=\"Net\">"
				+ "<AD id=\"host\" type=\"String\" default=\"localhost\"/>"
				+ "<AD id=\"port\" type=\"Integer\" default=\"" + port + "\" min=\"1\" max=\"65535\"/>"
				+ "<AD id=\"secret\" type=\"String\" default=\"s\" required=\"false\" load=\"false\"/>"
				+ "<AD id=\"mode\" type=\"String\" default=\"m\" load=\"false\"/>"
				+ "<AD id=\"tags\" type=\"String\" cardinality=\"3\" default=\"a,b\"/>"
				+ "</OCD><Designate pid=\"net.pid\"><Object ocdref=\"net\"/></Designate></metatype:MetaData>";
	}

	/**
	 * Two members of work.f: work.main takes the default size 1, work.big overrides size to 8.
	 */
	static final String WORKERS = HEAD + "<OCD id=\"worker\" name=\"Worker\">"
			+ "<AD id=\"size\" type=\"Integer\" default=\"1\"/><AD id=\"name\" type=\"String\" default=\"w\"/></OCD>"
			+ "<Designate factoryPid=\"work.f\" pid=\"work.main\"><Object ocdref=\"worker\"/></Designate>"
			+ "<Designate factoryPid=\"work.f\" pid=\"work.big\"><Object ocdref=\"worker\">"
			+ "<Attribute adref=\"size\" content=\"8\"/></Object></Designate></metatype:MetaData>";

	/** A factory OCD that declares no required attribute. */
	static final String OPTIONAL = HEAD + "<OCD id=\"opt\" name=\"Opt\">"
			+ "<AD id=\"size\" type=\"Integer\" default=\"1\" required=\"false\"/></OCD>"
			+ "<Designate factoryPid=\"opt.f\" pid=\"opt.big\"><Object ocdref=\"opt\">"
			+ "<Attribute adref=\"size\" content=\"8\"/></Object></Designate></metatype:MetaData>";

	Fw fw;

	@After
	public void stop() throws Exception {
		if (fw != null) {
			fw.stop();
		}
	}

	/**
	 * A mutable HashMap, also used by the other test classes for their bundle headers.
	 */
	static Map<String, String> header(String name, String value) {
		return new HashMap<String, String>(Collections.singletonMap(name, value));
	}

	Bundle netBundle(String version) throws Exception {
		// The version goes into the Config header; the update test raises it to 1.1.0 together
		// with a new port default.
		return fw.install("net", header("Config", "OSGI-INF/net.xml;version=" + version), "OSGI-INF/net.xml", net("80"));
	}

	Configuration[] await(String filter) throws Exception {
		ConfigurationAdmin ca = fw.service(ConfigurationAdmin.class);
		for (int i = 0; i < 100; i++) {
			Configuration[] found = ca.listConfigurations(filter);
			if (found != null) {
				return found;
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void installedBundlesGetTheirConfigurationsAtStart() throws Exception {
		// boot() without start() leaves Configuration Admin stopped, so these bundles are
		// installed before it runs.
		fw = new Fw().boot();
		Bundle net = netBundle("1.0.0");
		fw.install("workers", header("FactoryConfig", "workers.xml"), "workers.xml", WORKERS);
		fw.install("optional", header("FactoryConfig", "opt.xml"), "opt.xml", OPTIONAL);
		fw.start();

		Configuration c = await("(service.pid=net.pid)")[0];
		assertEquals(net.getLocation(), c.getBundleLocation());
		Dictionary p = c.getProperties();
		assertEquals("localhost", p.get("host"));
		assertEquals(Integer.valueOf(80), p.get("port"));
		assertArrayEquals(new String[] {"a", "b"}, (String[]) p.get("tags"));
		assertEquals("m", p.get("mode"));
		assertNull(p.get("secret"));

		Configuration[] workers = await("(service.factoryPid=work.f)");
		// A TreeSet sorts the sizes, so the check does not depend on list order.
		TreeSet<Object> sizes = new TreeSet<Object>();
		for (int i = 0; i < workers.length; i++) {
			sizes.add(workers[i].getProperties().get("size"));
			assertEquals("w", workers[i].getProperties().get("name"));
		}
		assertEquals("[1, 8]", sizes.toString());
		// A member is still made from an OCD that declares no required attribute.
		assertNotNull(await("(&(service.factoryPid=opt.f)(size=8))"));
	}

	@Test
	public void bundlesInstalledWhileRunningAreLoadedReloadedAndCleaned() throws Exception {
		fw = new Fw().start();
		Bundle net = netBundle("1.0.0");
		assertEquals(Integer.valueOf(80), await("(service.pid=net.pid)")[0].getProperties().get("port"));

		// The newer version with port default 81 replaces the values loaded from version 1.0.0.
		net.update(new ByteArrayInputStream(Fw.jar("net", header("Config", "OSGI-INF/net.xml;version=1.1.0"),
				"OSGI-INF/net.xml", net("81"))));
		assertNotNull(await("(port=81)"));

		net.uninstall();
		// Uninstalling the bundle removes the configurations made from its metadata, leaving none.
		assertNull(fw.service(ConfigurationAdmin.class).listConfigurations(null));
	}

	@Test
	public void aConfigurationTheUserMadeIsLeftAlone() throws Exception {
		fw = new Fw().start();
		ConfigurationAdmin ca = fw.service(ConfigurationAdmin.class);
		// Made by the user before the bundle arrives, net.pid keeps host "mine" and gets no port
		// from the metadata.
		ca.getConfiguration("net.pid", null).update(new Hashtable<String, Object>(Collections.singletonMap("host", "mine")));
		netBundle("1.0.0");
		Dictionary p = ca.getConfiguration("net.pid", null).getProperties();
		assertEquals("mine", p.get("host"));
		assertNull(p.get("port"));
	}
}
