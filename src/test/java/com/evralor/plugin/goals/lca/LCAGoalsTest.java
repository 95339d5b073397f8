package com.evralor.plugin.goals.lca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evralor.stubs.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.maven.plugin.AbstractMojoExecutionException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LCAGoalsTest {
	
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	
	private HttpServer server;
	
	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(temp.newFolder("data").toPath(), 0);
	}
	
	@After
	public void stopServer() {
		server.stop(0);
	}
	
	private static AppVersion app(String name, String version) {
		AppVersion app = new AppVersion();
		app.name = name;
		app.version = version;
		return app;
	}
	
	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}
	
	/**
	 * The method is generic, so it returns the LCAPush or LCAPull it was given with its own type.
	 * autoDeploy is set, and both goals of a test share the one tmpFile path.
	 */
	private <T extends LCABase> T goal(T goal, String password, File sourceDir, File configDir, AppVersion... apps) throws Exception {
		goal.host = "localhost";
		goal.port = server.getAddress().getPort();
		goal.username = "administrator";
		goal.password = password;
		goal.applications = Arrays.asList(apps);
		goal.sourceDir = sourceDir;
		goal.configDir = configDir;
		goal.tmpFile = new File(temp.getRoot(), "app.lca");
		goal.autoDeploy = true;
		return goal;
	}
	
	private File pushed(String name, String version) throws Exception {
		File sourceDir = temp.newFolder();
		write(new File(sourceDir, name + "/app.info"), "name=" + name + "\nversion=" + version + "\n");
		write(new File(sourceDir, name + "/forms/" + name + ".xdp"), name);
		return sourceDir;
	}
	
	@Test
	public void pushThenPullRoundTripsApplicationsAndRuntimeValues() throws Exception {
		File sourceDir = pushed("One", "1.0");
		write(new File(sourceDir, "Two/app.info"), "name=Two\nversion=2.1\n");
		File configDir = temp.newFolder();
		// These are runtime values for One only, named after the application.
		write(new File(configDir, "One.xml"), "<values one=\"1\"/>");
		goal(new LCAPush(), "password", sourceDir, configDir, app("One", "1.0"), app("Two", "2.1")).execute();
		
		File pulled = new File(temp.getRoot(), "pulled");
		File pulledConfig = new File(temp.getRoot(), "pulledConfig");
		LCAPull pull = goal(new LCAPull(), "password", pulled, pulledConfig, app("One", "1.0"), app("Two", "2.1"));
		pull.execute();
		assertEquals("One", Files.readString(pulled.toPath().resolve("One/forms/One.xdp")));
		assertEquals("name=Two\nversion=2.1\n", Files.readString(pulled.toPath().resolve("Two/app.info")));
		assertEquals("<values one=\"1\"/>", Files.readString(pulledConfig.toPath().resolve("One.xml")));
		assertTrue(new File(pulledConfig, "Two.xml").exists());
		
		// The server now holds One in two versions.
		write(new File(pulled, "One/app.info"), "name=One\nversion=1.1\n");
		// A null configDir pushes version 1.1 without runtime values.
		goal(new LCAPush(), "password", pulled, null, app("One", "1.1")).execute();
		pull.execute();
		// This path is relative to the working folder, not the temporary one. The pull that
		// follows a second version is expected to back up the earlier pulled files there.
		assertTrue(new File("target/backup/One/forms/One.xdp").exists());
	}
	
	@Test
	public void pushMigratesOldLayout() throws Exception {
		// This is the layout the test calls old: app.info at the top of sourceDir, with the
		// application's own folder beside it.
		File sourceDir = temp.newFolder();
		write(new File(sourceDir, "app.info"), "name=Old\nversion=1.0\n");
		write(new File(sourceDir, "Old/p.process"), "process");
		goal(new LCAPush(), "password", sourceDir, null, app("Old", "1.0")).execute();
		// After the push the test expects everything to be moved down into a folder named after
		// the application.
		assertTrue(new File(sourceDir, "Old/app.info").exists());
		assertTrue(new File(sourceDir, "Old/Old/p.process").exists());
	}
	
	@Test
	public void endInOwnErrorForNeverImportedVersionFileSourceOrWrongPassword() throws Exception {
		assertError(goal(new LCAPush(), "password", pushed("One", "1.0"), null, app("One", "1.1")),
				"Unable to deploy application One version 1.1");
		File file = temp.newFile();
		// A plain file stands where the source folder should be; push and pull are expected to
		// word their errors differently.
		assertError(goal(new LCAPush(), "password", file, null, app("One", "1.0")), "Source destination is not valid.");
		assertError(goal(new LCAPull(), "password", file, null, app("One", "1.0")), "source destination is not a directory.");
		assertError(goal(new LCAPull(), "password", temp.newFolder(), null, app("Never", "1.0")), "Application not imported: Never/1.0");
		assertError(goal(new LCAPush(), "wrong", pushed("One", "1.0"), null, app("One", "1.0")), "HTTP 401");
	}
	
	private static void assertError(LCABase goal, String message) throws Exception {
		try {
			goal.execute();
			fail("expected: " + message);
		} catch (AbstractMojoExecutionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
