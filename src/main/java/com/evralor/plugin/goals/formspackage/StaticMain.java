/*
 * Standalone main that runs the same two-step forms upload as FormsPush against a local server,
 * with a fixed forms folder, URL and credentials. Unlike the Maven goal, it sends func, folderPath
 * and isIE as multipart string parts instead of query parameters. It relies on the client to
 * answer the server's authentication challenge, and it only prints errors instead of failing.
 */
package com.evralor.plugin.goals.formspackage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.zeroturnaround.zip.FileSource;
import org.zeroturnaround.zip.ZipEntrySource;
import org.zeroturnaround.zip.ZipUtil;

public class StaticMain {

  /**
   * Returns a ZipEntrySource[] object with the path and filename member
   * variables set.
   * 
   * @throws IOException
   * @throws FileNotFoundException
   */
  private static ZipEntrySource[] getZipSource(String formFolder, String listFile)
      throws FileNotFoundException, IOException {

    // Same list-file parsing as FormsPush.getZipSource: trimmed lines, blank and #-prefixed lines
    // skipped, and each line used as both entry name and path under formFolder.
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
      zipSource[i] = new FileSource(filesToPack.get(i), new File(formFolder, filesToPack.get(i)));
    }

    return zipSource;
  }

  public static void main(String[] args) {
    HttpPost post;

    try {
      String formFolder = "C:\\Users\\devuser\\Documents\\projects\\mavenlcaplugin\\aem-build-maven-plugin\\test\\forms";
      // The zip goes to a new temporary file with a generated unique name, so repeated runs do not
      // overwrite each other.
      File file = File.createTempFile("formPackage-", ".zip");
      System.out.println("Temp file is: " + file.getAbsolutePath());
      
      String listFile = System.getProperty("listFile");
      // A blank -DlistFile falls back to packing the whole folder.
      if (listFile != null && !listFile.trim().isEmpty()) {
        System.out.println("Found -DlistFile: " + listFile);
        ZipUtil.pack(getZipSource(formFolder, listFile.trim()), file);
      } else {
        ZipUtil.pack(new File(formFolder), file);
      }

      post = new HttpPost("http://localhost:4502/libs/fd/fm/content/manage.json");

      FileBody fileBody = new FileBody(file, ContentType.DEFAULT_BINARY);
      // The form fields travel as parts of the multipart body rather than on the URL.
      StringBody funcBody = new StringBody("uploadFormsPreview", ContentType.MULTIPART_FORM_DATA);
      StringBody folderBody = new StringBody("/content/dam/formsanddocuments", ContentType.MULTIPART_FORM_DATA);
      StringBody isIEBody = new StringBody("false", ContentType.MULTIPART_FORM_DATA);

      MultipartEntityBuilder builder = MultipartEntityBuilder.create();

      builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
      builder.addPart("file", fileBody);
      builder.addPart("func", funcBody);
      builder.addPart("folderPath", folderBody);
      builder.addPart("isIE", isIEBody);
      HttpEntity entity = builder.build();
      post.setEntity(entity);

      // AuthScope.ANY attaches these credentials to any host; the client sends them once the
      // server asks for authentication.
      CredentialsProvider provider = new BasicCredentialsProvider();
      UsernamePasswordCredentials credentials = new UsernamePasswordCredentials("admin", "admin");
      provider.setCredentials(AuthScope.ANY, credentials);
      HttpClient client = HttpClientBuilder.create().setDefaultCredentialsProvider(provider).build();

      HttpResponse response = client.execute(post);
      String jsonResponse = EntityUtils.toString(response.getEntity());

      JSONObject json = new JSONObject(jsonResponse);
      // getString throws JSONException if fileId is missing; the changes list and nameValid flags
      // are not checked here.
      String formID = json.getString("fileId");

      funcBody = new StringBody("uploadForms", ContentType.MULTIPART_FORM_DATA);
      StringBody fileIdBody = new StringBody(formID, ContentType.MULTIPART_FORM_DATA);
      StringBody uploadTypeBody = new StringBody("assets", ContentType.MULTIPART_FORM_DATA);

      // The confirm step reuses the same HttpPost, so it goes to the same URL with the file and
      // the earlier fields, plus fileId and uploadType=assets. This builder has no
      // BROWSER_COMPATIBLE mode.
      builder = MultipartEntityBuilder.create();
      builder.addPart("file", fileBody);
      builder.addPart("func", funcBody);
      builder.addPart("folderPath", folderBody);
      builder.addPart("isIE", isIEBody);
      builder.addPart("fileId", fileIdBody);
      builder.addPart("uploadType", uploadTypeBody);
      entity = builder.build();
      post.setEntity(entity);

      response = client.execute(post);
      // Only the status code of the confirm step is printed; its body is not read.
      System.out.println("HTTP Response code:" + response.getStatusLine().getStatusCode());
      if (response.getStatusLine().getStatusCode() != 200) {
      }

    } catch (IOException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

}
