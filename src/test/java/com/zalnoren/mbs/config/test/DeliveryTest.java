/*
 * Checks how Configuration Admin hands configurations to services of other bundles: ManagedService
 * and ManagedServiceFactory callbacks, location binding, ConfigurationPlugin ranking and
 * targeting, ConfigurationListener and EventAdmin notices, handling of uninstall, blocked
 * callbacks, and the CMRemoteManager service. One Recorder implements every callback interface and
 * queues what it is given, so a test registers it, makes a change, then takes the items in arrival
 * order with next(). Each test makes its own Fw, sometimes setting framework properties before
 * start(), and stop() shuts it down afterwards.
 */
package com.zalnoren.mbs.config.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.services.config.cm.CMDictionary;
import com.zalnoren.mbs.services.config.cm.CMRemoteManager;

import java.io.File;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;
import org.osgi.service.cm.ConfigurationPlugin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/** Delivery of configurations to the services of other bundles, and CMRemoteManager. */
public class DeliveryTest {

	/**
	 * Queued in place of a null dictionary, because LinkedBlockingQueue refuses null elements.
	 */
	static final Object NONE = "none";

	/** Records what a ManagedService(Factory), listener, plugin or handler was given. */
	static class Recorder extends LinkedBlockingQueue<Object> implements ManagedService, ManagedServiceFactory,
			ConfigurationListener, ConfigurationPlugin, EventHandler {
		private static final long serialVersionUID = 1L;
		/**
		 * When set, ManagedService.updated and configurationEvent wait on it after recording, so a
		 * test can keep a delivery call busy.
		 */
		CountDownLatch block;
		/**
		 * Key a plugin adds with value "plugged"; null leaves the dictionary unchanged.
		 */
		String put;

		public void updated(Dictionary props) {
			add(props == null ? NONE : props);
			await(block);
		}

		public String getName() {
			return "recorder";
		}

		public void updated(String pid, Dictionary props) {
			add(props);
		}

		public void deleted(String pid) {
			add("deleted " + pid);
		}

		public void configurationEvent(ConfigurationEvent event) {
			add(event.getType() + " " + event.getPid() + " " + event.getFactoryPid());
			await(block);
		}

		public void modifyConfiguration(org.osgi.framework.ServiceReference ref, Dictionary props) {
			// Copied before this plugin's own change, so the recorded entry shows exactly what
			// earlier plugins passed on.
			Hashtable<Object, Object> seen = new Hashtable<Object, Object>();
			for (Object key : Collections.list(props.keys())) {
				seen.put(key, props.get(key));
			}
			add(seen);
			if (put != null) {
				props.put(put, "plugged");
			}
		}

		public void handleEvent(Event event) {
			add(event.getTopic() + " " + event.getProperty("cm.pid") + " " + event.getProperty("cm.factoryPid"));
		}

		Object next() throws InterruptedException {
			// Waits up to 5 seconds and fails the test if nothing came, so a missing delivery
			// cannot hang the run.
			Object o = poll(5, TimeUnit.SECONDS);
			assertNotNull("nothing delivered", o);
			return o;
		}

		/**
		 * The 10-second limit ends the wait even if the latch is never counted down; an interrupt
		 * also just ends it.
		 */
		static void await(CountDownLatch latch) {
			try {
				if (latch != null) {
					latch.await(10, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
			}
		}
	}

	Fw fw;
	ConfigurationAdmin ca;

	@After
	public void stop() throws Exception {
		fw.stop();
	}

	/**
	 * Called after a test has filled fw.props, since the framework reads those properties when it
	 * boots.
	 */
	Fw start() throws Exception {
		fw.start();
		ca = fw.service(ConfigurationAdmin.class);
		return fw;
	}

	/** A started bundle of its own, importing the cm package, to register services with. */
	BundleContext client(String name) throws Exception {
		Bundle b = fw.install(name, MetaDataTest.header("Import-Package", "org.osgi.service.cm;version=1.4"));
		b.start();
		return b.getBundleContext();
	}

	static Hashtable<String, Object> props(String key, Object value) {
		return new Hashtable<String, Object>(Collections.singletonMap(key, value));
	}

	/**
	 * Registering is enough to get a first callback; with no configuration yet it carries no
	 * properties and is queued as NONE.
	 */
	Recorder managed(BundleContext bc, String pid) {
		Recorder r = new Recorder();
		bc.registerService(ManagedService.class.getName(), r, props("service.pid", pid));
		return r;
	}

	@Test
	public void managedServicesGetTheirConfigurations() throws Exception {
		fw = new Fw();
		start();
		BundleContext client = client("client");
		Recorder ms = managed(client, "ms.pid");
		assertEquals(NONE, ms.next());

		Configuration c = ca.getConfiguration("ms.pid", null);
		// The PID was already bound to the client bundle when its managed service registered, even
		// though null location was passed here.
		assertEquals(client.getBundle().getLocation(), c.getBundleLocation());
		c.update(props("k", "v"));
		Dictionary got = (Dictionary) ms.next();
		assertEquals("v", got.get("k"));
		// The delivered dictionary also carries service.pid.
		assertEquals("ms.pid", got.get("service.pid"));
		// update() with no argument delivers the current properties again.
		c.update();
		assertEquals("v", ((Dictionary) ms.next()).get("k"));
		c.delete();
		// Deleting delivers null properties, queued as NONE.
		assertEquals(NONE, ms.next());

		// A configuration bound to another location is not delivered; the 500 ms poll checks that
		// nothing arrives.
		ca.getConfiguration("far.pid", "file:elsewhere").update(props("k", "far"));
		Recorder far = managed(client, "far.pid");
		assertNull(far.poll(500, TimeUnit.MILLISECONDS));

		Configuration u = ca.getConfiguration("unbound.pid", "file:elsewhere");
		u.update(props("k", "u"));
		// Once unbound, the configuration goes to the first managed service that asks for it and
		// is bound to that bundle.
		u.setBundleLocation(null);
		assertNull(u.getBundleLocation());
		Recorder taker = managed(client, "unbound.pid");
		assertEquals("u", ((Dictionary) taker.next()).get("k"));
		assertEquals(client.getBundle().getLocation(), u.getBundleLocation());
	}

	@Test
	public void managedServiceFactoriesGetTheirInstances() throws Exception {
		fw = new Fw();
		start();
		Recorder msf = new Recorder();
		client("factory").registerService(ManagedServiceFactory.class.getName(), msf, props("service.pid", "f.pid"));
		Configuration c = ca.createFactoryConfiguration("f.pid", null);
		c.update(props("k", "v"));
		Dictionary got = (Dictionary) msf.next();
		assertEquals("f.pid", got.get("service.factoryPid"));
		assertEquals(c.getPid(), got.get("service.pid"));
		String pid = c.getPid();
		c.delete();
		// Deleting a factory member calls deleted with its PID.
		assertEquals("deleted " + pid, msf.next());
	}

	@Test
	public void pluginsSeeAndChangeWhatIsDeliveredByRanking() throws Exception {
		fw = new Fw();
		start();
		// Rankings -1, 500 and 2000; elsewhere has no ranking but targets only other.pid.
		Recorder before = new Recorder(), change = new Recorder(), after = new Recorder(), elsewhere = new Recorder();
		change.put = "x";
		after.put = "late";
		BundleContext bc = fw.bc();
		bc.registerService(ConfigurationPlugin.class.getName(), before, props("service.cmRanking", -1));
		bc.registerService(ConfigurationPlugin.class.getName(), change, props("service.cmRanking", 500));
		bc.registerService(ConfigurationPlugin.class.getName(), after, props("service.cmRanking", 2000));
		bc.registerService(ConfigurationPlugin.class.getName(), elsewhere, props("cm.target", "other.pid"));
		Recorder ms = managed(client("client"), "p.pid");
		assertEquals(NONE, ms.next());

		ca.getConfiguration("p.pid", null).update(props("k", "v"));
		Dictionary got = (Dictionary) ms.next();
		// Trace: the plugin at 500 adds x, which the service sees; the plugin at -1 saw no x yet;
		// the plugin at 2000 sees x, but the late key it adds never reaches the service.
		assertEquals("plugged", got.get("x"));
		assertNull(got.get("late"));
		assertNull(((Dictionary) before.next()).get("x"));
		assertEquals("plugged", ((Dictionary) after.next()).get("x"));
		// Targeted at other.pid, this plugin is not called for p.pid.
		assertTrue(elsewhere.isEmpty());
	}

	@Test
	public void listenersAndEventAdminAreTold() throws Exception {
		fw = new Fw();
		start();
		Recorder listener = new Recorder(), handler = new Recorder();
		fw.bc().registerService(ConfigurationListener.class.getName(), listener, null);
		// The Event Admin bundle comes from the path in the eventadmin.bundle system property.
		fw.bc().installBundle(new File(System.getProperty("eventadmin.bundle")).toURI().toString()).start();
		fw.bc().registerService(EventHandler.class.getName(), handler,
				props("event.topics", "org/osgi/service/cm/ConfigurationEvent/*"));

		Configuration c = ca.getConfiguration("l.pid", null);
		c.update(props("k", "v"));
		// Each entry is event type, PID and factory PID, which reads "null" for a plain
		// configuration.
		assertEquals(ConfigurationEvent.CM_UPDATED + " l.pid null", listener.next());
		assertEquals("org/osgi/service/cm/ConfigurationEvent/CM_UPDATED l.pid null", handler.next());
		Configuration f = ca.createFactoryConfiguration("l.f", null);
		f.update(props("k", "v"));
		assertEquals(ConfigurationEvent.CM_UPDATED + " " + f.getPid() + " l.f", listener.next());
		assertEquals("org/osgi/service/cm/ConfigurationEvent/CM_UPDATED " + f.getPid() + " l.f", handler.next());
		c.delete();
		assertEquals(ConfigurationEvent.CM_DELETED + " l.pid null", listener.next());
		assertEquals("org/osgi/service/cm/ConfigurationEvent/CM_DELETED l.pid null", handler.next());
	}

	@Test
	public void uninstallUnbindsOrDeletes() throws Exception {
		// Runs twice with a fresh framework, first keeping then deleting configurations of
		// uninstalled bundles.
		for (String delete : new String[] {"false", "true"}) {
			fw = new Fw();
			fw.props.put("mbs.config.deleteConfigsOnUninstall", delete);
			start();
			BundleContext client = client("client");
			// Waiting for the first delivery makes sure the client's PID is bound before the
			// configuration is updated.
			managed(client, "b.pid").next();
			Configuration c = ca.getConfiguration("b.pid", null);
			c.update(props("k", "v"));
			client.getBundle().uninstall();
			Configuration[] left = ca.listConfigurations(null);
			if (delete.equals("true")) {
				// Deleting leaves no configuration at all, so listConfigurations returns null.
				assertNull(left);
			} else {
				assertEquals(1, left.length);
				// Kept, the configuration is unbound from the uninstalled bundle.
				assertNull(left[0].getBundleLocation());
			}
			fw.stop();
		}
		// A running framework is needed because @After stops fw again.
		fw = new Fw().start();
	}

	@Test
	public void aBlockedServiceDoesNotStopDelivery() throws Exception {
		fw = new Fw();
		// A short time-out lets quick.pid be served while slow.pid's callback is still held.
		fw.props.put("mbs.config.updateTimeout", "1");
		start();
		BundleContext client = client("client");
		Recorder blocker = new Recorder();
		blocker.block = new CountDownLatch(1);
		client.registerService(ManagedService.class.getName(), blocker, props("service.pid", "slow.pid"));
		assertEquals(NONE, blocker.next());
		Recorder other = managed(client, "quick.pid");
		assertEquals(NONE, other.next());
		// Released so the held callback returns before the framework stops.
		blocker.block.countDown();
	}

	@Test
	public void aBlockedListenerIsDroppedWithBlacklist() throws Exception {
		fw = new Fw();
		fw.props.put("mbs.config.updateTimeout", "1");
		// With this flag a listener that exceeds the time-out gets no later events.
		fw.props.put("mbs.events.blacklist", "true");
		start();
		Recorder blocker = new Recorder(), other = new Recorder();
		blocker.block = new CountDownLatch(1);
		fw.bc().registerService(ConfigurationListener.class.getName(), blocker, null);
		fw.bc().registerService(ConfigurationListener.class.getName(), other, null);
		ca.getConfiguration("slow.pid", null).update(props("k", "v"));
		assertEquals(ConfigurationEvent.CM_UPDATED + " slow.pid null", blocker.next());
		// Long enough for the held listener call to pass the time-out.
		Thread.sleep(2000);
		ca.getConfiguration("later.pid", null).update(props("k", "v"));
		assertEquals(ConfigurationEvent.CM_UPDATED + " later.pid null", other.next());
		assertNull(blocker.poll(500, TimeUnit.MILLISECONDS));
		blocker.block.countDown();
	}

	@Test
	public void remoteManager() throws Exception {
		fw = new Fw();
		start();
		CMRemoteManager rm = fw.service(CMRemoteManager.class);
		// The remote manager works with PID strings and returns the PID it was asked for; data
		// stays null until set.
		assertEquals("r.pid", rm.getConfiguration("r.pid", null));
		assertNull(rm.getCurrentData("r.pid"));
		String f1 = rm.createFactoryConfiguration("r.f", null);
		CMDictionary data = new CMDictionary();
		data.put("a", "1");
		String f2 = rm.createFactoryConfiguration("r.f", null, data);
		// One factory member was made without data and one with a=1, so the factory lists two
		// PIDs.
		assertEquals(2, rm.getPidsOfFactory("r.f").length);
		assertNull(rm.getCurrentData(f1));
		assertEquals("1", rm.getCurrentData(f2).get("a"));

		// Trace: ADD a=1 then ADD b=2 keeps both, REMOVE with {a} drops only a, and RESET with {a}
		// leaves no b.
		rm.setCurrentData("r.pid", CMRemoteManager.ADD, data);
		CMDictionary more = new CMDictionary();
		more.put("b", "2");
		rm.setCurrentData("r.pid", CMRemoteManager.ADD, more);
		assertEquals("1", rm.getCurrentData("r.pid").get("a"));
		rm.setCurrentData("r.pid", CMRemoteManager.REMOVE, data);
		assertNull(rm.getCurrentData("r.pid").get("a"));
		assertEquals("2", rm.getCurrentData("r.pid").get("b"));
		rm.setCurrentData("r.pid", CMRemoteManager.RESET, data);
		assertNull(rm.getCurrentData("r.pid").get("b"));
		try {
			// A value outside ADD, REMOVE and RESET is refused.
			rm.setCurrentData("r.pid", (byte) 7, data);
			fail("an unknown operation must be refused");
		} catch (IllegalArgumentException expected) {
		}
		rm.deleteConfiguration("r.pid");
		assertNull(rm.getCurrentData("r.pid"));
	}
}
