package com.evralor.plugin.goals.formspackage;

import static org.junit.Assert.assertEquals;

import com.evralor.stubs.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StaticMainTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /** Runs in the working folder, where its hard-coded folder path is one folder's name. */
  @Test
  public void uploadsItsFolderToLocalServer() throws Exception {
    File folder = new File("C:\\Users\\devuser\\Documents\\projects\\mavenlcaplugin\\aem-build-maven-plugin\\test\\forms");
    folder.mkdirs();
    Files.write(new File(folder, "static.xdp").toPath(), "static".getBytes());
    // The port is fixed here, so the test fails if anything else already listens on 4502 on the
    // loopback address.
    HttpServer server = StandInServer.start(temp.getRoot().toPath(), 4502);
    try {
      StaticMain.main(new String[0]);
      // Only the listed file, its line padded, goes with -DlistFile.
      Files.write(new File(folder, "listed.xdp").toPath(), "listed".getBytes());
      File list = temp.newFile();
      // Besides the padded name, the list holds an indented comment line and a line of spaces
      // only. Neither may count as a file.
      Files.write(list.toPath(), "# forms\n  listed.xdp \n \n  # note\n".getBytes());
      System.setProperty("listFile", list.getPath());
      StaticMain.main(new String[0]);
    } finally {
      // The finally block clears the property, stops the server and deletes the created folder
      // even when a run throws. The asserts below read from the temporary folder, which stays
      // until the rule ends.
      System.clearProperty("listFile");
      server.stop(0);
      FileUtils.deleteDirectory(folder);
    }
    assertEquals("static", Files.readString(temp.getRoot().toPath()
        .resolve("repository/content/dam/formsanddocuments/static.xdp")));
    assertEquals("listed", Files.readString(temp.getRoot().toPath()
        .resolve("repository/content/dam/formsanddocuments/listed.xdp")));
  }
}
