/*
 * Holds the Maven parameters shared by the forms packaging goals and exposes them through getters
 * that subclasses read. The two endpoint path constants are combined with these values by the
 * subclass to build the upload URL.
 */
package com.evralor.plugin.goals.formspackage;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugins.annotations.Parameter;

public abstract class FormsBase extends AbstractMojo {
  @Parameter(alias = "buildUrl", defaultValue = "${buildUrl}", required = true)
  protected String buildUrl;

  @Parameter(alias = "buildPort", defaultValue = "${buildPort}", required = true)
  protected String buildPort;

  @Parameter(alias = "jee", defaultValue = "${jee}", required = true)
  protected String jee;

  @Parameter(alias = "user", defaultValue = "${user}", required = true)
  protected String user;

  @Parameter(alias = "password", defaultValue = "${password}", required = true)
  protected String password;

  @Parameter(alias = "sslOverride", defaultValue = "false", required = false)
  protected String sslOverride;

  @Parameter(alias = "formFolder", required = false)
  protected String formFolder;

  @Parameter(alias = "formZip", required = false)
  protected String formZip;

  @Parameter(alias = "packageBuildPath", defaultValue = "${project.build.directory}", required = false)
  protected String packageBuildPath;


  /**
   * The manage endpoint path; when jee is true, FormsPush prefixes it with jeeContext, giving
   * "/lc/libs/fd/fm/content/manage.json".
   */
  private static final String manageEndpoint = "/libs/fd/fm/content/manage.json";
  private static final String jeeContext = "/lc";
  
  public String getBuildUrl() {
    return buildUrl;
  }

  public String getBuildPort() {
    return buildPort;
  }

  /**
   * Only the exact string "true" yields true; "TRUE" or "yes" give false, unlike getSslOverride,
   * which uses Boolean.parseBoolean and ignores case.
   */
  public boolean isJee() {
    if (jee.equals("true")) {
      return true;
    } else
      return false;
  }

  public String getUser() {
    return user;
  }

  public String getPassword() {
    return password;
  }

  public boolean getSslOverride() {
    return Boolean.parseBoolean(sslOverride);
  }

  public String getFormFolder() {
    return formFolder;
  }

  /**
   * Read on each call from the JVM system property listFile (for example -DlistFile=files.txt),
   * not from the plugin configuration; null when unset.
   */
  public String getListFile() {
    return System.getProperty("listFile");
  }

  public String getFormZip() {
    return formZip;
  }

  public String getManageEndpoint() {
    return manageEndpoint;
  }

  public String getJeeContext() {
    return jeeContext;
  }

  public String getPackageBuildPath() {
    return packageBuildPath;
  }
}
