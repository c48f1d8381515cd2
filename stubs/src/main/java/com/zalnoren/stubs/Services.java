/*
 * Registers the stand-ins for the maker's framework services on a BundleContext.
 */
package com.zalnoren.stubs;

import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Services {

	private final Pool pool = new Pool();
	private final TimerService timer = new TimerService();
	private final ServiceRegistration[] regs;

	private Services(BundleContext bc) {
		regs = new ServiceRegistration[] {
			bc.registerService(ThreadPoolManager.class.getName(), pool, null),
			bc.registerService(Timer.class.getName(), timer, null),
			bc.registerService(DBManager.class.getName(), new FileDBManager(bc), null),
		};
	}

	/** Registers the thread pool, timer and DB manager services. */
	public static Services register(BundleContext bc) {
		return new Services(bc);
	}

	public void close() {
		for (int i = regs.length - 1; i >= 0; i--) {
			try {
				regs[i].unregister();
			} catch (IllegalStateException e) {
				// already gone with its bundle
			}
		}
		timer.close();
		pool.close();
	}
}
