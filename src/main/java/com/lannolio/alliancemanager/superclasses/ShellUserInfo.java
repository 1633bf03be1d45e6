/*
 * Holds a shell user's name and id, primary group name and id, and a map of group names to ids. A
 * null Integer passed to a setter fails when it is unboxed.
 */
package com.lannolio.alliancemanager.superclasses;

import java.util.Map;

public class ShellUserInfo {
	public String user;
	public int uid;
	
	public String group;
	public int gid;
	
	public Map<String, Integer> groups;
	
	public void setUser(String user, Integer uid) {
		this.user = user;
		this.uid = uid;
	}
	
	public void setGroup(String group, Integer gid) {
		this.group = group;
		this.gid = gid;
	}
	
	public void setGroups(Map<String, Integer> groups) {
		this.groups = groups;
	}
}
