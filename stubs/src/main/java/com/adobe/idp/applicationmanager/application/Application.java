/*
 * Stand-in for the LiveCycle client SDK class of this name, which no registry here serves.
 */
package com.adobe.idp.applicationmanager.application;

public class Application {

	private final ApplicationId applicationId;

	public Application(ApplicationId applicationId) {
		this.applicationId = applicationId;
	}

	public ApplicationId getApplicationId() {
		return applicationId;
	}
}
