/*
 * Stand-in for the LiveCycle client SDK class of this name, which no registry here serves.
 * It keeps the endpoint and credentials, and sends the clients' calls over HTTP to the
 * application manager of the server stand-in (stubs/, see README).
 */
package com.adobe.idp.dsc.clientsdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

public class ServiceClientFactory {

	private final Properties properties;

	private ServiceClientFactory(Properties properties) {
		this.properties = properties;
	}

	public static ServiceClientFactory createInstance(Properties properties) {
		return new ServiceClientFactory(properties);
	}

	/**
	 * Sends one call to the endpoint with Basic auth and returns the answer's body.
	 *
	 * @param path the path and query under the endpoint
	 * @param body the bytes to post, or null for a GET
	 * @throws IOException when the call fails or the server refuses it
	 */
	public byte[] invoke(String path, byte[] body) throws IOException {
		String endpoint = properties.getProperty(ServiceClientFactoryProperties.DSC_DEFAULT_SOAP_ENDPOINT);
		String credentials = properties.getProperty(ServiceClientFactoryProperties.DSC_CREDENTIAL_USERNAME) + ":"
				+ properties.getProperty(ServiceClientFactoryProperties.DSC_CREDENTIAL_PASSWORD);
		HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + path).openConnection();
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		if (body != null) {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
		}
		int status = connection.getResponseCode();
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			byte[] answer = in == null ? new byte[0] : in.readAllBytes();
			if (status >= 400) {
				throw new IOException("Server refused " + path + ": HTTP " + status + " "
						+ new String(answer, StandardCharsets.UTF_8).trim());
			}
			return answer;
		}
	}
}
