/*
 * Stand-in for the LiveCycle client SDK class of this name, which no registry here serves.
 * Runtime values go over HTTP to the application manager of the server stand-in (stubs/, see README).
 */
package com.adobe.idp.applicationmanager.client;

import com.adobe.idp.Document;
import com.adobe.idp.applicationmanager.application.ApplicationId;
import com.adobe.idp.dsc.clientsdk.ServiceClientFactory;
import com.adobe.livecycle.applicationmanager.client.ApplicationManagerClient;
import com.adobe.livecycle.applicationmanager.client.ApplicationManagerClientException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ApplicationConfigurationManager {

	private final ServiceClientFactory factory;

	public ApplicationConfigurationManager(ServiceClientFactory factory) {
		this.factory = factory;
	}

	public Document exportRuntimeValues(ApplicationId id) throws ApplicationManagerClientException {
		return new Document(ApplicationManagerClient.call(factory,
				"runtime?name=" + URLEncoder.encode(id.getApplicationName(), StandardCharsets.UTF_8), null));
	}

	/**
	 * Sets the runtime values of an imported name and version; the stand-in always replaces them.
	 */
	public void importRuntimeValues(String name, int majorVersion, int minorVersion, Document values,
			boolean replace) throws ApplicationManagerClientException {
		ApplicationManagerClient.call(factory, "runtime?name=" + URLEncoder.encode(name, StandardCharsets.UTF_8)
				+ "&version=" + majorVersion + "." + minorVersion, values.getBytes());
	}
}
