package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for config complex type: the settings of an endpoint, one entry each.
 *
 * <pre>
 * &lt;complexType name="config">
 *   &lt;sequence>
 *     &lt;element name="entry" type="{}entry" maxOccurs="unbounded" minOccurs="0"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "config", propOrder = { "entry" })
public class Config {

	protected List<Entry> entry;

	public List<Entry> getEntry() {
		if (entry == null) {
			entry = new ArrayList<Entry>();
		}
		return this.entry;
	}

	/**
	 * Returns the value of the first entry with the given name, or null when there is none.
	 */
	public String getEntryValue(String name) {
		for (Entry e : getEntry()) {
			if (name != null && name.equals(e.getName())) {
				return e.getValue();
			}
		}
		return null;
	}

}
