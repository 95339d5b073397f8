package com.evralor.plugin.goals.lca;

/**
 * One entry of the applications list: an application's name and its version, such as "1.0".
 */
public class AppVersion {
	
	protected String name;
	
	protected String version;
	
	public String getName() {
		return name;
	}
	
	public String getVersion() {
		return version;
	}
	
	public int getMajorVersion() {
		return Integer.parseInt(version.split("\\.")[0]);
	}
	
	public int getMinorVersion() {
		return Integer.parseInt(version.split("\\.")[1]);
	}
}
