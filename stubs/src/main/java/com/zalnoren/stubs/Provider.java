/*
 * Stand-in for the maker's MetaTypeProviderExtern: the OSGi views come from Felix's
 * DefaultMetaTypeProvider, the modifiers (optional XML attributes) from Felix's parsed OCD and AD.
 */
package com.zalnoren.stubs;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.felix.metatype.AD;
import org.apache.felix.metatype.Attribute;
import org.apache.felix.metatype.DefaultMetaTypeProvider;
import org.apache.felix.metatype.Designate;
import org.apache.felix.metatype.MetaData;
import org.apache.felix.metatype.OCD;
import org.mbs.services.metatype.AttributeDefinitionEx;
import org.mbs.services.metatype.MetaTypeProviderExtern;
import org.mbs.services.metatype.ObjectClassDefinitionEx;
import org.osgi.framework.Bundle;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

class Provider implements MetaTypeProviderExtern {

	private final MetaData metaData;
	private final DefaultMetaTypeProvider provider;

	Provider(Bundle bundle, MetaData metaData) {
		this.metaData = metaData;
		this.provider = new DefaultMetaTypeProvider(bundle, metaData);
	}

	public String[] getLocales() {
		return provider.getLocales();
	}

	public ObjectClassDefinition getObjectClassDefinition(String id, String locale) {
		Designate d = designate(metaData, id);
		ObjectClassDefinition ocd = (d == null) ? null : provider.getObjectClassDefinition(id, locale);
		return (ocd == null) ? null : new OcdEx(ocd, ocd(d), null);
	}

	public ObjectClassDefinition[] getConfigurationObjects(String factoryPid) {
		ObjectClassDefinition main = getObjectClassDefinition(factoryPid, null);
		List<ObjectClassDefinition> result = new ArrayList<ObjectClassDefinition>();
		for (Iterator it = metaData.getDesignates().iterator(); main != null && it.hasNext();) {
			Designate d = (Designate) it.next();
			List attributes = (d.getObject() == null) ? null : d.getObject().getAttributes();
			if (!factoryPid.equals(d.getFactoryPid()) || attributes == null || attributes.isEmpty()) {
				continue;
			}
			Map<String, String[]> values = new HashMap<String, String[]>();
			for (Iterator a = attributes.iterator(); a.hasNext();) {
				Attribute attribute = (Attribute) a.next();
				values.put(attribute.getAdRef(), attribute.getContent());
			}
			result.add(new OcdEx(((OcdEx) main).ocd, ocd(d), values));
		}
		return result.isEmpty() ? null : result.toArray(new ObjectClassDefinition[result.size()]);
	}

	private OCD ocd(Designate d) {
		return (OCD) metaData.getObjectClassDefinitions().get(d.getObject().getOcdRef());
	}

	/** The Designate of a PID, or of a factory PID; null when the metadata has neither. */
	static Designate designate(MetaData metaData, String id) {
		Designate factory = null;
		for (Iterator it = metaData.getDesignates().iterator(); it.hasNext();) {
			Designate d = (Designate) it.next();
			if (d.getObject() == null) {
				continue;
			}
			if (d.getFactoryPid() == null && id.equals(d.getPid())) {
				return d;
			}
			if (factory == null && id.equals(d.getFactoryPid())) {
				factory = d;
			}
		}
		return factory;
	}

	static Hashtable<String, String> optional(Map attributes) {
		return (attributes == null || attributes.isEmpty()) ? null : new Hashtable<String, String>(attributes);
	}

	/** An OCD with modifiers; with values, only the attributes they name, taking them as defaults. */
	static class OcdEx implements ObjectClassDefinitionEx {
		final ObjectClassDefinition ocd;
		final OCD parsed;
		final Map<String, String[]> values;

		OcdEx(ObjectClassDefinition ocd, OCD parsed, Map<String, String[]> values) {
			this.ocd = ocd;
			this.parsed = parsed;
			this.values = values;
		}

		public String getModifier(String name) {
			return (parsed == null || parsed.getOptionalAttributes() == null) ? null
					: (String) parsed.getOptionalAttributes().get(name);
		}

		public String getName() {
			return ocd.getName();
		}

		public String getID() {
			return ocd.getID();
		}

		public String getDescription() {
			return ocd.getDescription();
		}

		public AttributeDefinition[] getAttributeDefinitions(int filter) {
			AttributeDefinition[] ads = ocd.getAttributeDefinitions(filter);
			List<AttributeDefinition> result = new ArrayList<AttributeDefinition>();
			for (int i = 0; ads != null && i < ads.length; i++) {
				if (values == null || values.containsKey(ads[i].getID())) {
					AD ad = (parsed == null) ? null : (AD) parsed.getAttributeDefinitions().get(ads[i].getID());
					result.add(new AdEx(ads[i], ad, values == null ? null : values.get(ads[i].getID())));
				}
			}
			return result.isEmpty() ? null : result.toArray(new AttributeDefinition[result.size()]);
		}

		public java.io.InputStream getIcon(int size) throws java.io.IOException {
			return ocd.getIcon(size);
		}
	}

	/** An AD with modifiers, and a default value given by a configuration object. */
	static class AdEx implements AttributeDefinitionEx {
		final AttributeDefinition ad;
		final AD parsed;
		final String[] value;

		AdEx(AttributeDefinition ad, AD parsed, String[] value) {
			this.ad = ad;
			this.parsed = parsed;
			this.value = value;
		}

		public String getModifier(String name) {
			Dictionary props = getProperties();
			return props == null ? null : (String) props.get(name);
		}

		public Dictionary getProperties() {
			return parsed == null ? null : optional(parsed.getOptionalAttributes());
		}

		public String getName() {
			return ad.getName();
		}

		public String getID() {
			return ad.getID();
		}

		public String getDescription() {
			return ad.getDescription();
		}

		public int getCardinality() {
			return ad.getCardinality();
		}

		public int getType() {
			return ad.getType();
		}

		public String[] getOptionValues() {
			return orNull(ad.getOptionValues());
		}

		public String[] getOptionLabels() {
			return orNull(ad.getOptionLabels());
		}

		/** No options are null, as AttributeDefinition has it. */
		private static String[] orNull(String[] options) {
			return (options == null || options.length == 0) ? null : options;
		}

		public String validate(String text) {
			return ad.validate(text);
		}

		public String[] getDefaultValue() {
			return value != null ? value : ad.getDefaultValue();
		}
	}
}
