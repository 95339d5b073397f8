/*
 * Zips a forms folder, or takes a ready-made zip, and installs it on a server through two POSTs to
 * the manage endpoint. The first request uploads the file with func=uploadFormsPreview.
 * parseUploadResponse checks every reported name and returns the fileId, which the second request
 * sends back with func=uploadForms to confirm the install; that reply must contain a non-empty
 * lastUploadedAssetPath. The URL, credentials and TLS handling come from the FormsBase parameters.
 * Every failure is rethrown as MojoExecutionException, so the build stops.
 */
package com.evralor.plugin.goals.formspackage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.zeroturnaround.zip.FileSource;
import org.zeroturnaround.zip.ZipEntrySource;
import org.zeroturnaround.zip.ZipUtil;

@Mojo(name = "FormsPush")
public class FormsPush extends FormsBase {

  public void execute() throws MojoExecutionException {
    try {
      // Exactly one of formFolder and formZip must be set: both set fails here, and neither set
      // fails in the final else below.
      if ((null != getFormFolder()) && (null != getFormZip())) {
        throw new MojoExecutionException(
            "Please use either the <formFolder> or <formZip> argument, but not both.");
      }

      File res = null;
      File zipFile = null;

      if (null != getFormFolder()) {
        getLog().info("Processing: " + getFormFolder());
        res = new File(getFormFolder());
        if (!res.exists()) {
          throw new FileNotFoundException(
              "File not found: " + getFormFolder());
        }

        // bundle up the forms folder into a zip file
        zipFile = new File(
            getPackageBuildPath() + File.separator + res.getName() + ".zip");
        // The zip is named after the folder's last path element and placed in packageBuildPath, so
        // formFolder "src/forms" gives "forms.zip" in the project build directory by default.
        getLog().info("Packaging: " + zipFile.getPath());
        // Creates the build directory if it is absent, so ZipUtil can write the file.
        zipFile.getParentFile().mkdirs();

        String listFile = getListFile();
        // A blank or whitespace-only listFile is treated as unset, so the whole folder is packed;
        // otherwise only the listed files go in.
        if (listFile != null && !listFile.trim().isEmpty()) {
          getLog().info("Found -DlistFile: " + listFile);
          ZipUtil.pack(getZipSource(getFormFolder(), listFile.trim()), zipFile);
        } else {
          ZipUtil.pack(res, zipFile);
        }
      } else if (null != getFormZip()) {
        getLog().info("Processing: " + getFormZip());
        zipFile = new File(getFormZip());
        getLog().info("Reading: " + zipFile.getPath());
      } else {
        throw new MojoExecutionException(
            "Please use either the <formFolder> or <formZip> argument to specify the location of a forms package.");
      }

      // Checked for both branches; a formZip path is not verified until here.
      if (!zipFile.exists()) {
        throw new FileNotFoundException("File not found: " + zipFile);
      }

      // assemble the URL
      String uploadEndpoint = (isJee()) ? (getJeeContext() + getManageEndpoint())
          : getManageEndpoint();
      URIBuilder uriBuilder = new URIBuilder(
          getBuildUrl() + ":" + getBuildPort() + uploadEndpoint);

      List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
      // These values go on the query string, not in the multipart body; only the file travels as a
      // part.
      postParameters.add(
          new BasicNameValuePair("func", "uploadFormsPreview"));

      // #TODO Allow the folderPath to be configured via Maven Param
      postParameters.add(new BasicNameValuePair("folderPath",
          "/content/dam/formsanddocuments"));
      postParameters.add(new BasicNameValuePair("isIE", "false"));
      uriBuilder.addParameters(postParameters);
      
      HttpPost post = new HttpPost(uriBuilder.build());
      getLog().info("Post forms package to: " + post.getURI());

      FileBody fileBody = new FileBody(zipFile, ContentType.DEFAULT_BINARY);
      MultipartEntityBuilder builder = MultipartEntityBuilder.create();

      builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
      builder.addPart("file", fileBody);

      HttpEntity entity = builder.build();
      post.setEntity(entity);
      // The Basic credentials are sent up front with each request rather than in answer to a
      // challenge.
      post.addHeader("Authorization", getAuthHeader());

      CloseableHttpClient client;
      // sslOverride selects which client is built, and both requests share that client.
      if (getSslOverride()) {
        try {

          SSLContext sslContext = new SSLContextBuilder()
              .loadTrustMaterial(null, (certificate, authType) -> true).build();

          client = HttpClients.custom().setSSLContext(sslContext)
              .setSSLHostnameVerifier(new NoopHostnameVerifier()).build();
        } catch (NoSuchAlgorithmException | KeyManagementException
            | KeyStoreException e) {

          throw new MojoExecutionException("Failed to create untrusted SSL Context", e);
        }
      } else {
        client = HttpClientBuilder.create().build();
      }

      // The status code is not inspected and the body is parsed whatever it is, so an error page
      // surfaces as a JSONException from parseUploadResponse.
      HttpResponse response = client.execute(post);
      String jsonResponse = EntityUtils.toString(response.getEntity());

      String formID = parseUploadResponse(jsonResponse);
      // A reply without fileId comes back as null and is rejected here; raising JSONException
      // routes it to the message-format error below.
      if ((null == formID) || formID.isEmpty()) {
        throw new JSONException("File ID could not be parsed from server response.");
      }
      getLog().info("Package successfully uploaded.");

      // confirm the upload using the returned file ID
      postParameters = new ArrayList<NameValuePair>();
      postParameters.add(new BasicNameValuePair("func", "uploadForms"));
      postParameters.add(
          new BasicNameValuePair("folderPath", "/content/dam/formsanddocuments"));
      postParameters.add(new BasicNameValuePair("isIE", "false"));
      postParameters.add(new BasicNameValuePair("uploadType", "assets"));
      postParameters.add(new BasicNameValuePair("fileId", formID));

      // Clearing first keeps the preview parameters from being repeated; the same host and path
      // are reused with the new query.
      uriBuilder.clearParameters();
      uriBuilder.addParameters(postParameters);

      post = new HttpPost(uriBuilder.build());
      // The confirm request sends the same file again, this time built without BROWSER_COMPATIBLE
      // mode.
      builder = MultipartEntityBuilder.create();
      builder.addPart("file", fileBody);
      entity = builder.build();
      post.setEntity(entity);
      post.addHeader("Authorization", getAuthHeader());

      response = client.execute(post);
      jsonResponse = EntityUtils.toString(response.getEntity());
      client.close();
      logDebug(jsonResponse);

      JSONObject resJson = new JSONObject(jsonResponse);
      // getString raises JSONException when the key is absent, and the check below rejects an
      // empty value, so either way the goal fails unless the server reports where the asset
      // landed.
      String lastUploadedAssetPath = resJson.getString("lastUploadedAssetPath");
      if ((null == lastUploadedAssetPath) || (lastUploadedAssetPath.isEmpty())) {
        throw new JSONException("File ID could not be parsed from server response.");
      }
      getLog().info("Package successfully installed.");

    } catch (FileNotFoundException e) {
      throw new MojoExecutionException("Unable to find build artifact: " + e.getMessage(), e);
    } catch (JSONException e) {
      throw new MojoExecutionException(
          "Server did not respond with correct message format. Refer to debug level logging for more information: "
              + e.getMessage(),
          e);
    } catch (ClientProtocolException e) {
      throw new MojoExecutionException(
          "ClientProtocolException while invoking server side endpoint: " + e.getMessage(), e);
    } catch (IOException e) {
      throw new MojoExecutionException("IOException while invoking server side endpoint: " + e.getMessage(),
          e);
    } catch (URISyntaxException e) {
      throw new MojoExecutionException(
          "Failed to build URL while invoking server side endpoint: " + e.getMessage(), e);
    } 
  }

  /**
   * Both lines log at debug level, so server replies appear only when Maven runs with -X.
   */
  void logDebug(String message) {
    getLog().debug("Response from server:");
    getLog().debug(message);
  }

  /**
   * Parses the response from the server. Checks if all file names were valid.
   * Returns the file ID if successful
   * 
   */
  String parseUploadResponse(String jsonResponse) throws JSONException {
    // Returns null, without looking at changes, when the reply has no fileId. When fileId is
    // present, the changes array must exist too, or getJSONArray throws.
    logDebug(jsonResponse);

    /*
     * {"changes":[{"name":"迷惑.pdf","nameValid":"true","newAssetPath":"/content/
     * dam/formsanddocuments/迷惑.fpdf","validationReason":""}],"fileId":
     * "9e942303-dc64-459e-a8fe-6ecb48a70fbb"}
     */

    JSONObject jsonObject = new JSONObject(jsonResponse);
    String fileId = null;

    if (jsonObject.has("fileId")) {
      fileId = jsonObject.getString("fileId");

      JSONArray jsonArray = jsonObject.getJSONArray("changes");
      for (int i = 0; i < jsonArray.length(); i++) {

        JSONObject currentChange = jsonArray.getJSONObject(i);
        // nameValid is compared as a string, so only "true" passes; any other value fails the
        // whole upload, naming the first rejected file.
        if (!currentChange.getString("nameValid").equals("true")) {
          throw new JSONException("Invalid file name for: " + currentChange.getString("name"));
        }
      }
    }

    return fileId;
  }

  String getAuthHeader() {
    String auth = getUser() + ":" + getPassword();
    // The ISO-8859-1 bytes of "user:password" are Base64 encoded: user "u" and password "p" give
    // "u:p" and the header "Basic dTpw".
    byte[] encodedAuth = Base64.getEncoder().encode(auth.getBytes(StandardCharsets.ISO_8859_1));
    return "Basic " + new String(encodedAuth);
  }

  /**
   * Returns a ZipEntrySource[] object with the path and filename member
   * variables set.
   * 
   * @throws FileNotFoundException
   */
  private ZipEntrySource[] getZipSource(String formFolder, String listFile)
      throws FileNotFoundException, IOException {
    // Each line is trimmed, and blank lines and lines starting with # are skipped. Each remaining
    // line is both the zip entry name and a path relative to formFolder, so " forms/a.xdp "
    // becomes entry "forms/a.xdp" read from formFolder/forms/a.xdp; entries keep the file's order.
    ArrayList<String> filesToPack = new ArrayList<String>();

    // prepare temp list of files to pack from input file
    BufferedReader reader = new BufferedReader(new FileReader(listFile));
    String line = reader.readLine();
    while (line != null) {
      line = line.trim();
      if (!line.isEmpty() && !line.substring(0, 1).equals("#")) {
        filesToPack.add(line);
      }
      line = reader.readLine();
    }
    reader.close();

    ZipEntrySource[] zipSource = new ZipEntrySource[filesToPack.size()];
    for (int i = 0; i < zipSource.length; i++) {
      zipSource[i] = new FileSource(filesToPack.get(i),
          new File(formFolder, filesToPack.get(i)));
    }

    return zipSource;
  }
}
