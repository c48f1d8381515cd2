/*
 * Activator of the stand-in bundle: registers the stand-in services and starts the console on
 * standard input.
 */
package com.zalnoren.stubs;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class StubsActivator implements BundleActivator {

	private Services services;

	public void start(BundleContext bc) {
		services = Services.register(bc);
		Thread console = new Thread(new Console(bc, System.in, System.out), "Console");
		console.setDaemon(true);
		console.start();
	}

	public void stop(BundleContext bc) {
		services.close();
	}
}
