/*
 * Runs the "config" console commands end to end in a fresh embedded framework for each test.
 * start() installs a bundle whose Config header gives net.pid its metadata and a bundle whose
 * FactoryConfig header declares work.f members, then creates other.pid holding only port=80, so a
 * filter on port=80 matches both net.pid and other.pid. Fw.config runs each command and returns
 * its printed text for the assertions, and the stored results are read back through
 * ConfigurationAdmin.
 */
package com.zalnoren.mbs.config.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/** The "config" console commands, run through PluggableCommands.executeCommand. */
public class CommandsTest {

	/**
	 * Rebuilt by start() for every test; net is kept so that its bundle id and location can be
	 * passed to the commands that scope by bundle.
	 */
	Fw fw;
	ConfigurationAdmin ca;
	Bundle net;

	@Before
	public void start() throws Exception {
		fw = new Fw().start();
		ca = fw.service(ConfigurationAdmin.class);
		// The net.pid configuration is created from net.xml when this bundle is installed, with
		// host localhost and port 80 as defaults.
		net = fw.install("net", MetaDataTest.header("Config", "net.xml"), "net.xml", MetaDataTest.net("80"));
		fw.install("workers", MetaDataTest.header("FactoryConfig", "workers.xml"), "workers.xml", MetaDataTest.WORKERS);
		// other.pid has no metadata, no host and a null location, so bundle-scoped listing leaves
		// it out and "pr" reports that it has no meta data.
		ca.getConfiguration("other.pid", null).update(new Hashtable<String, Object>(Collections.singletonMap("port", 80)));
	}

	@After
	public void stop() throws Exception {
		fw.stop();
	}

	/**
	 * Returns null for a PID with no stored properties, because getConfiguration creates an empty
	 * configuration rather than failing.
	 */
	Dictionary props(String pid) throws Exception {
		return ca.getConfiguration(pid, null).getProperties();
	}

	@Test
	public void helpListsEightCommands() {
		// Command order is fixed: index 1 of each names array is the short name, with "ls" first
		// and "gl" eighth.
		CommandInfo[] infos = fw.service(PluggableCommands.class).getCommandsInfo();
		assertEquals(8, infos.length);
		assertEquals("ls", infos[0].getNames()[1]);
		assertEquals("gl", infos[7].getNames()[1]);
	}

	@Test
	public void list() {
		String all = fw.config("ls");
		assertTrue(all.contains("net.pid") && all.contains("other.pid") && all.contains("work.f"));
		// With -p the listing includes values, which is where the localhost default of net.pid
		// shows up.
		assertTrue(fw.config("ls", "-p").contains("localhost"));
		String filtered = fw.config("ls", "-f", "(port=80)");
		assertTrue(filtered.contains("net.pid") && filtered.contains("other.pid"));
		// A trailing bundle id narrows the filter result to configurations bound to that bundle,
		// so unbound other.pid drops out.
		String byBundle = fw.config("ls", "-f", "(port=80)", Long.toString(net.getBundleId()));
		assertTrue(byBundle.contains("net.pid"));
		assertFalse(byBundle.contains("other.pid"));
		assertFalse(fw.config("ls", Long.toString(net.getBundleId())).contains("other.pid"));
		assertTrue(fw.config("ls", "999").contains("999 is not a correct bundle id."));
	}

	@Test
	public void getValue() throws Exception {
		assertTrue(fw.config("gv", "net.pid", "host").contains("localhost"));
		// -t prints value types, and port is declared Integer in net.xml.
		assertTrue(fw.config("gv", "-t", "net.pid").contains("Integer"));
		String sorted = fw.config("gv", "-s", "net.pid");
		// -s sorts the keys, so host comes before port and port before tags.
		assertTrue(sorted.indexOf("host") < sorted.indexOf("port") && sorted.indexOf("port") < sorted.indexOf("tags"));
		// -d describes the attribute from metadata (name and default) instead of printing the
		// current value, so localhost is absent when only port is asked for.
		String described = fw.config("gv", "-d", "net.pid", "port");
		assertTrue(described.contains("Property        port") && described.contains("Default Value   80"));
		assertFalse(described.contains("localhost"));
		// Factory members have generated PIDs, so one is found through its service.factoryPid.
		String worker = ca.listConfigurations("(service.factoryPid=work.f)")[0].getPid();
		assertTrue(fw.config("gv", "-d", worker).contains("Property        size"));
		assertTrue(fw.config("gv", "nopid").contains("Incorrect PID: nopid"));
		assertTrue(fw.config("gv", "net.pid", "nosuch").contains("No such property: nosuch"));
	}

	@Test
	public void setValue() throws Exception {
		// The text "8080" is stored as the Integer declared for port.
		fw.config("sv", "net.pid", "port", "8080");
		assertEquals(Integer.valueOf(8080), props("net.pid").get("port"));
		// 99999 exceeds the max of 65535 in net.xml, so the set is refused and 8080 stays.
		assertTrue(fw.config("sv", "net.pid", "port", "99999").contains("port: greater than maximum"));
		assertEquals(Integer.valueOf(8080), props("net.pid").get("port"));
		// With -f the value goes to every match; since net.pid now has port 8080, only other.pid
		// still matches (port=80).
		fw.config("sv", "-f", "(port=80)", "host", "remote");
		assertEquals("remote", props("other.pid").get("host"));
		assertEquals("localhost", props("net.pid").get("host"));
		assertTrue(fw.config("sv", "net.pid", "port", "1", "host").contains("Wrong number of parameters"));
	}

	@Test
	public void create() throws Exception {
		// net.pid is deleted first so "cr" makes a new one, whose unset host is filled from the
		// metadata default.
		ca.getConfiguration("net.pid", null).delete();
		fw.config("cr", "net.pid", "port", "81");
		assertEquals(Integer.valueOf(81), props("net.pid").get("port"));
		assertEquals("localhost", props("net.pid").get("host"));

		// -f creates a member of factory work.f, -l binds it to the given location, and name gets
		// the default "w".
		fw.config("cr", "-f", "-l", "work.f", "file:somewhere", "size", "6");
		Configuration made = ca.listConfigurations("(size=6)")[0];
		assertEquals("file:somewhere", made.getBundleLocation());
		assertEquals("w", made.getProperties().get("name"));

		// After -e the words are taken as key and value in turn, so an odd count is refused.
		fw.config("cr", "-e", "my.pid", "a", "b");
		assertEquals("b", props("my.pid").get("a"));
		assertTrue(fw.config("cr", "-e", "odd.pid", "a").contains("Properties must be an even number"));
	}

	@Test
	public void delete() throws Exception {
		assertTrue(fw.config("del", "other.pid").contains("other.pid successfully deleted"));
		// -f deletes every configuration matching the filter, leaving no work.f member.
		fw.config("del", "-f", "(service.factoryPid=work.f)");
		assertNull(ca.listConfigurations("(service.factoryPid=work.f)"));
		ca.getConfiguration("zombie.pid", null).update(new Hashtable<String, Object>());
		// After other.pid, the work.f members and zombie.pid are deleted, only net.pid is left.
		assertTrue(fw.config("del", "-z").contains("zombie.pid successfully deleted"));
		assertEquals(1, ca.listConfigurations(null).length);
		assertTrue(fw.config("del", "nosuch").contains("No configuration with such a PID nosuch"));
	}

	@Test
	public void prinitial() throws Exception {
		fw.config("sv", "net.pid", "port", "8080");
		// "pr" reapplies the metadata defaults, so port goes back from 8080 to 80.
		assertTrue(fw.config("pr", "net.pid").contains("processed for PID: net.pid"));
		assertEquals(Integer.valueOf(80), props("net.pid").get("port"));
		fw.config("sv", "net.pid", "port", "8080");
		// -a does the same for every configuration with metadata.
		fw.config("pr", "-a");
		assertEquals(Integer.valueOf(80), props("net.pid").get("port"));
		assertTrue(fw.config("pr", "other.pid").contains("no meta data"));
	}

	@Test
	public void setAndGetLocation() throws Exception {
		fw.config("sl", "other.pid", "file:x");
		assertEquals("file:x", ca.getConfiguration("other.pid", null).getBundleLocation());
		assertTrue(fw.config("gl", "other.pid").contains("file:x"));
		// Without a PID, gl lists locations; only a 20-character prefix of the net bundle's
		// location is compared.
		assertTrue(fw.config("gl").contains(net.getLocation().substring(0, 20)));
		// The word "null" clears the binding.
		fw.config("sl", "other.pid", "null");
		assertNull(ca.getConfiguration("other.pid", null).getBundleLocation());
		assertTrue(fw.config("gl", "nosuch").contains("No configuration with PID nosuch"));
	}
}
