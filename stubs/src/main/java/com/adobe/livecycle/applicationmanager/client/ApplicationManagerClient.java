/*
 * Stand-in for the LiveCycle client SDK class of this name, which no registry here serves.
 * Each call goes over HTTP to the application manager of the server stand-in (stubs/, see README).
 */
package com.adobe.livecycle.applicationmanager.client;

import com.adobe.idp.Document;
import com.adobe.idp.applicationmanager.application.Application;
import com.adobe.idp.applicationmanager.application.ApplicationId;
import com.adobe.idp.dsc.clientsdk.ServiceClientFactory;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ApplicationManagerClient {

	private final ServiceClientFactory factory;

	public ApplicationManagerClient(ServiceClientFactory factory) {
		this.factory = factory;
	}

	/**
	 * Sends one call to the application manager, a refusal ending in ApplicationManagerClientException.
	 */
	public static byte[] call(ServiceClientFactory factory, String path, byte[] body)
			throws ApplicationManagerClientException {
		try {
			return factory.invoke("/applications/" + path, body);
		} catch (IOException e) {
			throw new ApplicationManagerClientException(e.getMessage(), e);
		}
	}

	public void importApplication(Document archive) throws ApplicationManagerClientException {
		call(factory, "import", archive.getBytes());
	}

	public boolean deployApplication(String name, String version) throws ApplicationManagerClientException {
		String query = "deploy?name=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&version="
				+ URLEncoder.encode(version, StandardCharsets.UTF_8);
		return Boolean.parseBoolean(new String(call(factory, query, new byte[0]), StandardCharsets.UTF_8));
	}

	/**
	 * Exports the listed name/version entries as one archive; the comment is not kept by the stand-in.
	 */
	public Document export(List<String> applications, String comment) throws ApplicationManagerClientException {
		return new Document(call(factory, "export", String.join("\n", applications).getBytes(StandardCharsets.UTF_8)));
	}

	public List<Application> getApplications() throws ApplicationManagerClientException {
		List<Application> applications = new ArrayList<Application>();
		for (String name : new String(call(factory, "list", null), StandardCharsets.UTF_8).split("\n")) {
			if (!name.isEmpty()) {
				applications.add(new Application(new ApplicationId(name)));
			}
		}
		return applications;
	}
}
