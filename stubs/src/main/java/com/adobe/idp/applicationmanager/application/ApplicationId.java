/*
 * Stand-in for the LiveCycle client SDK class of this name, which no registry here serves.
 */
package com.adobe.idp.applicationmanager.application;

public class ApplicationId {

	private final String applicationName;

	public ApplicationId(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getApplicationName() {
		return applicationName;
	}
}
