/*
 * Holds one preflash entry that Simple XML reads from the key, label and device attributes; the
 * empty constructor serves the deserializer.
 */
package com.lannolio.alliancemanager.tools;

import org.simpleframework.xml.Attribute;

public class RomConfigPreflash {
    @Attribute private String key;
	@Attribute private String label;
	@Attribute private String device;
	
	public RomConfigPreflash(){};
	/**
	 * Arguments come in the order label, key, device, not the order of the fields.
	 */
	public RomConfigPreflash(String label, String key, String device){
		this.key = key;
		this.label = label;
		this.device = device;
	}
	public String getKey(){
		return key;
	}
	public String getLabel(){
		return label;
	}
	public String getDevice(){
		return device;
	}
}
