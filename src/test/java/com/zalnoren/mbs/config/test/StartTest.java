/*
 * Checks that the Configuration Admin bundle starts and registers ConfigurationAdmin,
 * CMRemoteManager and the "config" command group, then exercises the ConfigurationAdmin API
 * directly. The tests cover storing and filtering properties, refusing a wrong property type,
 * handing out one object per PID when several threads create it at once, and keeping
 * configurations across a restart of the same storage, including dropping a damaged factory
 * member. Each test starts its own Fw, and stop() shuts down whichever one was started.
 */
package com.zalnoren.mbs.config.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.services.config.cm.CMRemoteManager;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/** The bundle started in a framework, the ConfigurationAdmin service, and persistence. */
public class StartTest {

	Fw fw;

	@After
	public void stop() throws Exception {
		if (fw != null) {
			fw.stop();
		}
	}

	@Test
	public void startsAndRegistersItsServices() throws Exception {
		fw = new Fw().start();
		assertEquals(Bundle.ACTIVE, fw.cm.getState());
		assertNotNull(fw.service(ConfigurationAdmin.class));
		assertNotNull(fw.service(CMRemoteManager.class));
		assertEquals("config", fw.service(PluggableCommands.class).getGroupName());
	}

	@Test
	public void configurationLifecycle() throws Exception {
		fw = new Fw().start();
		ConfigurationAdmin ca = fw.service(ConfigurationAdmin.class);
		Configuration c = ca.getConfiguration("a.pid");
		// A PID never updated gets a configuration with null properties.
		assertNull(c.getProperties());
		Hashtable<String, Object> p = new Hashtable<String, Object>();
		p.put("host", "example");
		p.put("port", Integer.valueOf(80));
		c.update(p);
		Dictionary got = ca.getConfiguration("a.pid").getProperties();
		assertEquals("example", got.get("host"));
		assertEquals(Integer.valueOf(80), got.get("port"));
		// The stored dictionary also carries service.pid.
		assertEquals("a.pid", got.get("service.pid"));
		ca.getConfiguration("b.pid").update(new Hashtable<String, Object>(java.util.Collections.singletonMap("port", 81)));

		assertEquals(2, ca.listConfigurations(null).length);
		Configuration[] found = ca.listConfigurations("(port>=81)");
		assertEquals(1, found.length);
		assertEquals("b.pid", found[0].getPid());
		// No match gives null, not an empty array.
		assertNull(ca.listConfigurations("(port=1)"));

		// A plain Object is not an allowed property type, so this update is refused and a.pid
		// keeps its earlier properties.
		p.put("bad", new Object());
		try {
			c.update(p);
			fail("a property of a wrong type must be refused");
		} catch (IllegalArgumentException expected) {
		}
		assertNull(ca.getConfiguration("a.pid").getProperties().get("bad"));

		c.delete();
		assertEquals(1, ca.listConfigurations(null).length);
		// After delete, asking again gives a new configuration with null properties.
		assertNull(ca.getConfiguration("a.pid").getProperties());
	}

	@Test
	public void concurrentRequestsForANewPidGetOneConfiguration() throws Exception {
		fw = new Fw().start();
		final ConfigurationAdmin ca = fw.service(ConfigurationAdmin.class);
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			// 50 rounds of four threads released together by the barrier; even threads use the
			// two-argument form with a null location, odd threads the one-argument form.
			for (int r = 0; r < 50; r++) {
				final String pid = "new.pid." + r;
				final CyclicBarrier together = new CyclicBarrier(4);
				List<Future<Configuration>> got = new ArrayList<Future<Configuration>>();
				for (int t = 0; t < 4; t++) {
					final boolean unbound = t % 2 == 0;
					got.add(pool.submit(new Callable<Configuration>() {
						public Configuration call() throws Exception {
							together.await();
							return unbound ? ca.getConfiguration(pid, null) : ca.getConfiguration(pid);
						}
					}));
				}
				// Compared by identity, so the four results must be the very same object.
				Set<Configuration> distinct = Collections.newSetFromMap(new IdentityHashMap<Configuration, Boolean>());
				for (Future<Configuration> f : got) {
					distinct.add(f.get());
				}
				assertEquals(pid, 1, distinct.size());
			}
		} finally {
			pool.shutdown();
		}
	}

	@Test
	public void configurationsSurviveARestart() throws Exception {
		fw = new Fw().start();
		ConfigurationAdmin ca = fw.service(ConfigurationAdmin.class);
		Hashtable<String, Object> p = new Hashtable<String, Object>();
		p.put("names", new String[] {"x", "y"});
		ca.getConfiguration("kept.pid").update(p);
		// a factory member whose stored properties are damaged is dropped at the next start,
		// and the members after it are still loaded
		Configuration damaged = ca.createFactoryConfiguration("a.factory", null);
		damaged.update(p);
		// Overwrites the stored properties of the first factory member in the "config" database
		// with a plain string.
		fw.service(DBManager.class).getCustomDB("config").setValue(new String[] {"BIDS", "NULL", "a.factory",
				"PIDS", damaged.getPid(), "C", "PROPS"}, "damaged", (byte) 2);
		Configuration f = ca.createFactoryConfiguration("a.factory", null);
		p.put("n", Long.valueOf(7));
		f.update(p);
		String fpid = f.getPid();

		fw.stop();
		// The same Fw restarts on its own storage folder, so the configurations are loaded back
		// from it.
		fw.start();
		ca = fw.service(ConfigurationAdmin.class);
		Configuration[] all = ca.listConfigurations(null);
		// kept.pid and the second factory member remain; the damaged member is gone.
		assertEquals(2, all.length);
		Dictionary kept = ca.getConfiguration("kept.pid").getProperties();
		// The String array comes back intact.
		assertEquals("y", ((String[]) kept.get("names"))[1]);
		Configuration[] fs = ca.listConfigurations("(service.factoryPid=a.factory)");
		assertEquals(1, fs.length);
		assertEquals(fpid, fs[0].getPid());
		assertEquals(Long.valueOf(7), fs[0].getProperties().get("n"));
		// a new factory PID does not reuse one issued before the restart
		String next = ca.createFactoryConfiguration("a.factory", null).getPid();
		assertNotNull(next);
		assertEquals(false, next.equals(fpid));
	}
}
