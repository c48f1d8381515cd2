/*
 * Stand-in for the maker's MetaDataManager service. Bundles name OSGi metatype XML files in
 * their headers, "Config: <path>[;version=<v>], ..." (plain PIDs, from Designate pid=) and
 * "FactoryConfig: ..." (factory PIDs, from Designate factoryPid=); ExternalConfig and
 * ExternalFactoryConfig alike. The XML is parsed with Felix's MetaDataReader.
 */
package com.zalnoren.stubs;

import com.zalnoren.util.ref.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.metatype.Designate;
import org.apache.felix.metatype.MetaData;
import org.apache.felix.metatype.MetaDataReader;
import org.mbs.services.metatype.MetaDataListener;
import org.mbs.services.metatype.MetaDataManager;
import org.mbs.services.metatype.MetaTypeProviderExtern;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;

class MetaDataService implements MetaDataManager, SynchronousBundleListener {

	static final String[] HEADERS = {"Config", "FactoryConfig", "ExternalConfig", "ExternalFactoryConfig"};

	/** One PID or factory PID provided by a bundle. */
	static class Entry {
		long bundleId;
		String header;
		String pid;
		String version;
		boolean factory;
		MetaData metaData;
	}

	private final BundleContext bc;
	private final Log log;
	private final Map<Long, List<Entry>> byBundle = new HashMap<Long, List<Entry>>();
	private final Map<String, Entry> byPid = new HashMap<String, Entry>();
	private final Map<MetaDataListener, String[]> listeners = new LinkedHashMap<MetaDataListener, String[]>();

	MetaDataService(BundleContext bc) {
		this.bc = bc;
		this.log = new Log(bc, false);
		bc.addBundleListener(this);
		Bundle[] bundles = bc.getBundles();
		for (int i = 0; i < bundles.length; i++) {
			replace(bundles[i], parse(bundles[i]));
		}
	}

	void close() {
		try {
			bc.removeBundleListener(this);
		} catch (IllegalStateException e) {
			// the framework has stopped
		}
	}

	/** Reads the bundle's metadata headers. */
	List<Entry> parse(Bundle bundle) {
		List<Entry> entries = new ArrayList<Entry>();
		Dictionary headers = bundle.getHeaders("");
		for (int h = 0; h < HEADERS.length; h++) {
			String value = (String) headers.get(HEADERS[h]);
			if (value == null) {
				continue;
			}
			boolean factory = HEADERS[h].indexOf("Factory") >= 0;
			String[] clauses = value.split(",");
			for (int c = 0; c < clauses.length; c++) {
				String[] parts = clauses[c].split(";");
				String path = parts[0].trim();
				String version = null;
				for (int p = 1; p < parts.length; p++) {
					String part = parts[p].trim();
					if (part.startsWith("version=")) {
						version = part.substring(8).replace("\"", "").trim();
					}
				}
				URL url = bundle.getEntry(path);
				if (url == null) {
					log.error("No metadata file " + path + " in bundle " + bundle.getBundleId(), null);
					continue;
				}
				try {
					MetaData md = new MetaDataReader().parse(url);
					for (Iterator it = md.getDesignates().iterator(); it.hasNext();) {
						Designate d = (Designate) it.next();
						String pid = factory ? d.getFactoryPid() : (d.getFactoryPid() == null ? d.getPid() : null);
						if (pid == null || contains(entries, pid)) {
							continue;
						}
						Entry e = new Entry();
						e.bundleId = bundle.getBundleId();
						e.header = HEADERS[h];
						e.pid = pid;
						e.version = version;
						e.factory = factory;
						e.metaData = md;
						entries.add(e);
					}
				} catch (Exception ex) {
					log.error("Could not read metadata " + path + " of bundle " + bundle.getBundleId(), ex);
				}
			}
		}
		return entries;
	}

	private static boolean contains(List<Entry> entries, String pid) {
		for (Entry e : entries) {
			if (e.pid.equals(pid)) {
				return true;
			}
		}
		return false;
	}

	/** Puts the bundle's new entries in place of its old ones, which are returned. */
	private synchronized List<Entry> replace(Bundle bundle, List<Entry> entries) {
		List<Entry> old = byBundle.remove(Long.valueOf(bundle.getBundleId()));
		for (int i = 0; old != null && i < old.size(); i++) {
			byPid.remove(old.get(i).pid);
		}
		if (entries != null && !entries.isEmpty()) {
			byBundle.put(Long.valueOf(bundle.getBundleId()), entries);
			for (Entry e : entries) {
				byPid.put(e.pid, e);
			}
		}
		return old;
	}

	public void bundleChanged(BundleEvent event) {
		Bundle bundle = event.getBundle();
		switch (event.getType()) {
		case BundleEvent.INSTALLED:
		case BundleEvent.UPDATED:
			List<Entry> entries = parse(bundle);
			List<Entry> old = replace(bundle, entries);
			for (Entry e : entries) {
				fire(0, e);
			}
			for (int i = 0; old != null && i < old.size(); i++) {
				if (!contains(entries, old.get(i).pid)) {
					fire(2, old.get(i));
				}
			}
			break;
		case BundleEvent.UNINSTALLED:
			replace(bundle, null);
			break;
		default:
		}
	}

	private void fire(int type, Entry e) {
		Map<MetaDataListener, String[]> copy;
		synchronized (this) {
			copy = new LinkedHashMap<MetaDataListener, String[]>(listeners);
		}
		for (Map.Entry<MetaDataListener, String[]> l : copy.entrySet()) {
			if (l.getValue() == null || java.util.Arrays.asList(l.getValue()).contains(e.header)) {
				try {
					l.getKey().metaDataChanged(type, e.bundleId, e.header, e.pid, e.version, 0);
				} catch (RuntimeException ex) {
					log.error("A metadata listener failed", ex);
				}
			}
		}
	}

	public synchronized MetaTypeProviderExtern getMetaTypeProvider(String pid, boolean load) {
		Entry e = byPid.get(pid);
		Bundle bundle = (e == null) ? null : bc.getBundle(e.bundleId);
		return (bundle == null) ? null : new Provider(bundle, e.metaData);
	}

	public String[] getMetaTypeProvidedPids(long bundleId) {
		return provided(bundleId, false);
	}

	public String[] getMetaTypeProvidedFactoryPids(long bundleId) {
		return provided(bundleId, true);
	}

	private synchronized String[] provided(long bundleId, boolean factory) {
		List<String> pairs = new ArrayList<String>();
		List<Entry> entries = byBundle.get(Long.valueOf(bundleId));
		for (int i = 0; entries != null && i < entries.size(); i++) {
			if (entries.get(i).factory == factory) {
				pairs.add(entries.get(i).pid);
				pairs.add(entries.get(i).header);
			}
		}
		return pairs.isEmpty() ? null : pairs.toArray(new String[pairs.size()]);
	}

	public synchronized String getMetaTypeProviderVersion(String pid) {
		Entry e = byPid.get(pid);
		return e == null ? null : e.version;
	}

	public synchronized long getProvidingBundle(String pid) {
		Entry e = byPid.get(pid);
		return e == null ? -1 : e.bundleId;
	}

	public synchronized void addMetaDataListener(MetaDataListener listener, String[] headers) {
		listeners.put(listener, headers);
	}

	public synchronized void removeMetaDataListener(MetaDataListener listener) {
		listeners.remove(listener);
	}
}
