/*
 * Holds one option that Simple XML reads from the key, label and reverse attributes; the empty
 * constructor serves the deserializer.
 */
package com.lannolio.alliancemanager.tools;

import org.simpleframework.xml.Attribute;

public class RomConfigOption {
    @Attribute private String key;
	@Attribute private String label;
	@Attribute private boolean reverse;
	
	public RomConfigOption(){};
	/**
	 * Arguments come in the order label, key, reverse, not the order of the fields.
	 */
	public RomConfigOption(String label, String key, boolean reverse){
		this.key = key;
		this.label = label;
		this.reverse = reverse;
	}
	public String getKey(){
		return key;
	}
	public String getLabel(){
		return label;
	}
	public boolean getReverse(){
		return reverse;
	}
}
