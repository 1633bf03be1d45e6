/*
 * Maps the root XML element of a configuration: a required name element, an optional path, and
 * option and preflash entries. Optional parts that are absent stay null, so getPath, getProperties
 * and getPreflash can all return null.
 */
package com.lannolio.alliancemanager.tools;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class RomConfigOptions {
	@Element private String name;
	@Element(required = false) private String path;
	/**
	 * inline means the entries sit directly under the root with no wrapper element.
	 */
	@ElementList(required = false, inline = true) private List<RomConfigOption> list;
	@ElementList(required = false, inline = true) private List<RomConfigPreflash> preflash;
	
	public RomConfigOptions(){};

	public RomConfigOptions(String name, String path, List<RomConfigOption> list, List<RomConfigPreflash> preflash){
		this.name = name;
		this.path = path;
		this.list = list;
		this.preflash = preflash;
	}
	
	public String getName(){
		return name;
	}
	
	public String getPath(){
		return path;
	}
	
	public List<RomConfigOption> getProperties(){
		return list;
	}
	
	public List<RomConfigPreflash> getPreflash(){
		return preflash;
	}
}
