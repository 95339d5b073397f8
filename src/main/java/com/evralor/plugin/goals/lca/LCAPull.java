/*
 * Exports each configured application from the server and unpacks it into its own folder under
 * sourceDir, then can save each application's runtime values as XML in configDir. The order
 * protects the existing tree: it is first copied to target/backup, every archive is exported into
 * memory, and only then is sourceDir deleted and rebuilt. Each archive is written to the shared
 * tmpFile and unpacked before the next one overwrites it. Application ids for the configuration
 * export come from the server's application list. Client errors become MojoExecutionException and
 * any other error becomes MojoFailureException.
 */
package com.evralor.plugin.goals.lca;

import com.adobe.idp.Document;
import com.adobe.idp.applicationmanager.application.Application;
import com.adobe.idp.applicationmanager.application.ApplicationId;
import com.adobe.idp.applicationmanager.client.ApplicationConfigurationManager;
import com.adobe.livecycle.applicationmanager.client.ApplicationManagerClient;
import com.adobe.livecycle.applicationmanager.client.ApplicationManagerClientException;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.zeroturnaround.zip.ZipUtil;

@Mojo(name="LCAPull")
public class LCAPull extends LCABase {

	public void execute() throws MojoExecutionException, MojoFailureException {
		
		try {
			ApplicationManagerClient c = getAppManager();
			ApplicationConfigurationManager cm = getAppConfigManager();
			
			if (sourceDir.exists()) {
				
				if (!sourceDir.isDirectory())
					throw new MojoExecutionException("Error: source destination is not a directory.");
				
				// copyDirectory merges into an existing target/backup, overwriting files of the
				// same name from earlier runs.
				FileUtils.copyDirectory(sourceDir, Paths.get("target", "backup").toFile());
				getLog().info("Copied source directory to target/backup/");
			}
			
			// An empty list fails here, after the backup but before sourceDir is deleted.
			if (applications.size() < 1) {
				throw new MojoExecutionException("Error: No applications have been specified.");
			}
			
			Map<String, Document> docs = new HashMap<String, Document>();
			
			// The export path is name, slash, version, e.g. "MyApp/1.0"; the map is keyed by name,
			// so a name listed twice keeps its last export.
			for (AppVersion appVersion : applications) {
				docs.put(appVersion.getName(), c.export(Arrays.asList(new String[]{appVersion.getName() + "/" +appVersion.getVersion()}), ""));
			}
			
			getLog().info("Exported the application archives.");
			
			// Reached only after every export succeeded, so a failed export leaves the old tree in
			// place.
			if (sourceDir.exists())
				FileUtils.deleteDirectory(sourceDir);
			
			sourceDir.mkdirs();
			
			for (Map.Entry<String, Document> doc : docs.entrySet()) {
				doc.getValue().copyToFile(tmpFile);
				File tmp = Paths.get(sourceDir.getAbsolutePath(), doc.getKey()).toFile();
				tmp.mkdirs();
				ZipUtil.unpack(tmpFile, tmp);
				// Marks for deletion at exit the first zip that listFiles returns; an empty result
				// throws an index error, which becomes a MojoFailureException.
				tmp.listFiles((FileFilter) new WildcardFileFilter("*.zip"))[0].deleteOnExit();
			}
			
			getLog().info("Extracted the archives.");
			
			List<Application> apps = c.getApplications();
			
			// An application listed in several versions keeps the id listed last.
			Map<String, ApplicationId> ids = apps
				.stream()
				.collect(Collectors.toMap(app -> app.getApplicationId().getApplicationName(), app -> app.getApplicationId(), (first, last) -> last));
			
			if (configDir != null) {
				
				getLog().info("Saving runtime configs.");
				
				// mkdir creates only the last folder, so the parent of configDir must already
				// exist.
				if (!configDir.exists())
					configDir.mkdir();
				
				for (AppVersion av :applications) {
					// ids holds null for a name the server does not list; the file is named
					// name.xml, the same name push reads back.
					Document configDoc = cm.exportRuntimeValues(ids.get(av.getName()));
					configDoc.copyToFile(new File(configDir.getPath(), av.getName() + ".xml"));
				}
			}
			
		} catch (ApplicationManagerClientException ex) {
			throw new MojoExecutionException(ex.getMessage(), ex);
		} catch (Exception e) {
			throw new MojoFailureException(e.getMessage(), e);
		} finally {
			// Runs on success and failure alike, so tmpFile is removed when the JVM exits.
			tmpFile.deleteOnExit();
		}
	}

}
