/*
 * Registers the stand-ins for the maker's framework services on a BundleContext.
 */
package com.zalnoren.stubs;

import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import org.mbs.services.metatype.MetaDataManager;
import org.mbs.services.metatype.MetaTypeUtils;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Services {

	private final Pool pool = new Pool();
	private final TimerService timer = new TimerService();
	private final MetaDataService metaData;
	private final ServiceRegistration[] regs;

	private Services(BundleContext bc) {
		metaData = new MetaDataService(bc);
		regs = new ServiceRegistration[] {
			bc.registerService(ThreadPoolManager.class.getName(), pool, null),
			bc.registerService(Timer.class.getName(), timer, null),
			bc.registerService(DBManager.class.getName(), new FileDBManager(bc), null),
			bc.registerService(MetaDataManager.class.getName(), metaData, null),
			bc.registerService(MetaTypeUtils.class.getName(), new MetaTypeTools(metaData), null),
		};
	}

	/** Registers the thread pool, timer, DB manager, MetaDataManager and MetaTypeUtils services. */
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
		metaData.close();
		timer.close();
		pool.close();
	}
}
