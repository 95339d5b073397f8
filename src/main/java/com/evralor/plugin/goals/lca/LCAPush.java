/*
 * Packs each configured application's folder under sourceDir into tmpFile and imports it to the
 * server, then, if autoDeploy is set, deploys each one and applies its runtime values from
 * configDir. Before that it checks for an older layout with app.info directly in sourceDir. With
 * exactly one subfolder, that tree is moved into sourceDir/subfolder. Otherwise the whole tree is
 * packed to target/old.lca and the goal stops. Every import finishes before any deploy starts, and
 * deploying stops at the first application that fails.
 */
package com.evralor.plugin.goals.lca;

import com.adobe.idp.Document;
import com.adobe.idp.applicationmanager.client.ApplicationConfigurationManager;
import com.adobe.livecycle.applicationmanager.client.ApplicationManagerClient;
import com.adobe.livecycle.applicationmanager.client.ApplicationManagerClientException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.zeroturnaround.zip.ZipUtil;

@Mojo(name="LCAPush")
public class LCAPush extends LCABase {
	
	public void execute() throws MojoExecutionException, MojoFailureException
	{
		try {
			ApplicationManagerClient c = getAppManager();
			ApplicationConfigurationManager cm = getAppConfigManager();
			Document d;
			
			if (sourceDir.exists() && sourceDir.isDirectory() && Paths.get(sourceDir.getAbsolutePath(), "app.info").toFile().exists()) {
				// Counts only subdirectories, so zero or two or more means the old format.
				if (sourceDir.listFiles(File::isDirectory).length != 1) {
					// Old format
					ZipUtil.pack(sourceDir, tmpFile);
					Files.copy(tmpFile.toPath(), Paths.get("target", "old.lca"), StandardCopyOption.REPLACE_EXISTING);
					throw new MojoExecutionException("Error: Old application format detected. Manually deploy the generated target/old.lca package through the adminui, and perform a pull to update.");
				}
				// Move to sub folder
				String appName = sourceDir.listFiles(File::isDirectory)[0].getName();
				// Three moves: rename sourceDir to a sibling named after its subfolder, recreate
				// sourceDir, then move the sibling inside it, e.g. "src/lca" with "MyApp" becomes
				// "src/MyApp", then "src/lca/MyApp".
				Files.move(sourceDir.toPath(), sourceDir.toPath().resolveSibling(appName));
				sourceDir.mkdirs();
				Files.move(sourceDir.toPath().resolveSibling(appName), sourceDir.toPath().resolve(appName));
				getLog().info("Migrated application to new format.");
			} else if (!sourceDir.exists() || !sourceDir.isDirectory()) {
				throw new MojoExecutionException("Error: Source destination is not valid.");
			}
			
			for (AppVersion appVersion : applications) {
				
				 // The folder name must equal the configured application name, and each pack
				 // overwrites the previous application's archive.
				 ZipUtil.pack(sourceDir.toPath().resolve(appVersion.getName()).toFile(), tmpFile);
				 d = new Document(tmpFile, false);
				 c.importApplication(d);
				 getLog().info("Imported application: " + appVersion.getName() + " to server.");
			}
			
			if (autoDeploy) {
				for (AppVersion appVersion : applications) {
					// Deploy
					if (c.deployApplication(appVersion.getName(), appVersion.getVersion())) {
						
						getLog().info("Deployed application " + appVersion.getName() + " version " + appVersion.getVersion());
						
						if (configDir != null) {
							// Reads the name.xml file written by pull; a missing file skips the
							// configuration step without error.
							File f = new File(configDir.getPath(), appVersion.getName() + ".xml");
							if (f.exists()) {
								getLog().info("Applying runtime config.");
								Document configDoc = new Document(f, false);
								// The major and minor version parts come from the same AppVersion
								// entry that was just deployed.
								cm.importRuntimeValues(appVersion.getName(), appVersion.getMajorVersion(), appVersion.getMinorVersion(), configDoc, true);
							}
						}
						
					} else {
						throw new MojoExecutionException("Error: Unable to deploy application " + appVersion.getName() + " version " + appVersion.getVersion());
					}
				}
			}
			
			getLog().info("End of application deployment.");
			
		} catch (ApplicationManagerClientException ex) {
			
			throw new MojoExecutionException(ex.getMessage(), ex);
			
		} catch (Exception e) {
			
			// Uses toString rather than getMessage, so the failure text also names the exception
			// class.
			throw new MojoFailureException(e.toString(), e);
			
		} finally {
			
			tmpFile.deleteOnExit();
			
		}
	}
	
}
