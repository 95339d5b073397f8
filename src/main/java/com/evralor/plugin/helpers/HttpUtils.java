package com.evralor.plugin.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.IOUtils;

/**
 * HTTP helpers for the goals that call the server.
 */
public final class HttpUtils {

  private HttpUtils() {
  }

  /**
   * Gets the Basic authentication token.
   * 
   * @param user the user
   * @param password the password
   * @return the base64 encoded user:password
   */
  public static String getBasicAuthToken(String user, String password) {
    return Base64.getEncoder().encodeToString(
        (user + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Sends a request with Basic authentication and writes the answer's body to the stream.
   * 
   * @param url the URL
   * @param basicAuthToken the token from getBasicAuthToken
   * @param method the HTTP method
   * @param outputStream the stream the answer's body is written to
   * @throws IOException if the request fails or the server answers with an error
   */
  public static void httpRequest(String url, String basicAuthToken, String method,
      OutputStream outputStream) throws IOException {
    final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod(method);
    connection.setRequestProperty("Authorization", "Basic " + basicAuthToken);
    // getInputStream throws an IOException for an error status
    try (InputStream inputStream = connection.getInputStream()) {
      IOUtils.copy(inputStream, outputStream);
    } finally {
      connection.disconnect();
    }
  }
}
