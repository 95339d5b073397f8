package com.evralor.plugin.goals.formspackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evralor.stubs.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.zip.ZipUtil;

public class FormsPushTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private HttpServer server;
  private Path forms;

  @Before
  public void startServer() throws Exception {
    server = StandInServer.start(temp.getRoot().toPath().resolve("data"), 0);
    // This is data/repository plus the folderPath the tests expect the goal to send on
    // uploadForms.
    forms = temp.getRoot().toPath().resolve("data/repository/content/dam/formsanddocuments");
  }

  @After
  public void stopServer() {
    server.stop(0);
    // listFile is a system property and so lasts across tests. Clearing it here makes other tests
    // push the whole folder.
    System.clearProperty("listFile");
  }

  private FormsPush goal(String password) {
    FormsPush goal = new FormsPush();
    goal.buildUrl = "http://localhost";
    goal.buildPort = String.valueOf(server.getAddress().getPort());
    // jee is set to "true" only for the ready-zip case in the second test.
    goal.jee = "false";
    goal.user = "admin";
    goal.password = password;
    goal.sslOverride = "false";
    goal.packageBuildPath = new File(temp.getRoot(), "target").getPath();
    return goal;
  }

  private File formFolder(String... names) throws Exception {
    File folder = temp.newFolder();
    for (String name : names) {
      Files.write(new File(folder, name).toPath(), name.getBytes());
    }
    return folder;
  }

  @Test
  public void pushesFolderOfForms() throws Exception {
    FormsPush goal = goal("admin");
    goal.formFolder = formFolder("one.xdp", "two.pdf").getPath();
    goal.execute();
    assertEquals("one.xdp", Files.readString(forms.resolve("one.xdp")));
    assertEquals("two.pdf", Files.readString(forms.resolve("two.pdf")));
  }

  @Test
  public void pushesOnlyListedFilesOrReadyZipToJee() throws Exception {
    FormsPush goal = goal("admin");
    goal.formFolder = formFolder("one.xdp", "two.pdf").getPath();
    File list = temp.newFile();
    // The list file holds a comment line, a blank line and one name. Only two.pdf is expected to
    // be pushed.
    Files.write(list.toPath(), "# comment\n\ntwo.pdf\n".getBytes());
    System.setProperty("listFile", list.getPath());
    goal.execute();
    assertTrue(Files.exists(forms.resolve("two.pdf")));
    assertFalse(Files.exists(forms.resolve("one.xdp")));

    goal = goal("admin");
    // ZipUtil.pack zips the folder's contents, so three.xdp sits at the root of the ready zip.
    File zip = new File(temp.getRoot(), "ready.zip");
    ZipUtil.pack(formFolder("three.xdp"), zip);
    goal.formZip = zip.getPath();
    goal.jee = "true";
    goal.execute();
    assertTrue(Files.exists(forms.resolve("three.xdp")));
  }

  @Test
  public void endsInOwnErrorForBadNameWrongPasswordOrNoForms() throws Exception {
    FormsPush goal = goal("admin");
    goal.formFolder = formFolder("bad:name.xdp").getPath();
    assertError(goal, "Invalid file name for: bad:name.xdp");

    goal = goal("wrong");
    goal.formFolder = formFolder("one.xdp").getPath();
    assertError(goal, "Server did not respond with correct message format");
    assertFalse(Files.exists(forms.resolve("one.xdp")));

    // Here neither formFolder nor formZip is set.
    assertError(goal("admin"), "to specify the location of a forms package");
  }

  private static void assertError(FormsPush goal, String message) {
    try {
      goal.execute();
      fail("expected: " + message);
    } catch (MojoExecutionException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }
}
