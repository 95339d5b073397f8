/*
 * Stand-in for the LiveCycle client SDK class of this name, which no registry here serves:
 * only the property names that the plugin's LCA goals set.
 */
package com.adobe.idp.dsc.clientsdk;

public final class ServiceClientFactoryProperties {

	public static final String DSC_DEFAULT_SOAP_ENDPOINT = "DSC_DEFAULT_SOAP_ENDPOINT";

	public static final String DSC_CREDENTIAL_USERNAME = "DSC_CREDENTIAL_USERNAME";

	public static final String DSC_CREDENTIAL_PASSWORD = "DSC_CREDENTIAL_PASSWORD";

	private ServiceClientFactoryProperties() {
	}
}
