package com.evralor.plugin.goals.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evralor.stubs.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackageUpdatesFetcherTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private HttpServer server;
  private Path data;
  private Path dest;

  @Before
  public void startServer() throws Exception {
    data = temp.newFolder("data").toPath();
    dest = temp.newFolder("dest").toPath();
    // Port 0 lets the system pick a free port; goal() reads the chosen one back from the server's
    // address.
    server = StandInServer.start(data, 0);
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private static void write(Path file, String text) throws Exception {
    Files.createDirectories(file.getParent());
    Files.write(file, text.getBytes());
  }

  private PackageUpdatesFetcher goal(String password, String fetchedPackage) throws Exception {
    String packages = "http://localhost:" + server.getAddress().getPort() + "/etc/packages/test/";
    PackageUpdatesFetcher goal = new PackageUpdatesFetcher();
    goal.buildUrl = packages + "forms.zip?cmd=build";
    goal.fetchUrl = packages + fetchedPackage;
    goal.user = "admin";
    goal.password = password;
    // There are two mappings separated by ';', one a folder and one a single file. The first test
    // expects only these paths in dest to be replaced by the server's copies.
    goal.folderMappings = "jcr_root/content/forms;jcr_root/etc/site.cfg";
    goal.workFolder = temp.newFolder().getPath();
    goal.destFolder = dest.toString();
    return goal;
  }

  @Test
  public void pullsPackageAndReplacesMappedPaths() throws Exception {
    write(data.resolve("repository/content/forms/new.xdp"), "new");
    write(data.resolve("repository/etc/site.cfg"), "server");
    // gone.xdp lies under a mapped folder but is absent on the server, so the test expects it to
    // be deleted. keep.txt lies outside every mapping and must stay.
    write(dest.resolve("jcr_root/content/forms/gone.xdp"), "gone");
    write(dest.resolve("jcr_root/etc/site.cfg"), "local");
    write(dest.resolve("jcr_root/apps/keep.txt"), "keep");
    PackageUpdatesFetcher goal = goal("admin", "forms.zip");
    goal.execute();
    assertEquals("new", Files.readString(dest.resolve("jcr_root/content/forms/new.xdp")));
    assertFalse(Files.exists(dest.resolve("jcr_root/content/forms/gone.xdp")));
    assertEquals("server", Files.readString(dest.resolve("jcr_root/etc/site.cfg")));
    assertEquals("keep", Files.readString(dest.resolve("jcr_root/apps/keep.txt")));
    // The test expects at least one .log file in the work folder, and the first one listed must
    // name the mapped file.
    File[] logs = new File(goal.workFolder).listFiles((dir, name) -> name.endsWith(".log"));
    assertTrue(Files.readString(logs[0].toPath()).contains("jcr_root/etc/site.cfg"));
  }

  @Test
  public void endsInOwnErrorForWrongPasswordOrEntryOutsideFolder() throws Exception {
    assertError(goal("wrong", "forms.zip"), "401");

    Path evil = data.resolve("packages/etc/packages/test/evil.zip");
    Files.createDirectories(evil.getParent());
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(evil.toFile()))) {
      zip.putNextEntry(new ZipEntry("../../evil.txt"));
      zip.write("evil".getBytes());
    }
    PackageUpdatesFetcher goal = goal("admin", "evil.zip");
    assertError(goal, "Zip entry is outside of the target folder: ../../evil.txt");
    // This checks that the climbing entry left no file next to the work folder.
    assertFalse(new File(goal.workFolder, "../evil.txt").exists());
  }

  private static void assertError(PackageUpdatesFetcher goal, String message) throws Exception {
    try {
      goal.execute();
      fail("expected: " + message);
    } catch (MojoExecutionException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }
}
