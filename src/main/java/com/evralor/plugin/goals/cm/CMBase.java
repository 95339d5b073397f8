package com.evralor.plugin.goals.cm;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * This is base class for creating configuration management packages PULL.
 */
public abstract class CMBase extends AbstractMojo {

  /** The build URL. */
  @Parameter(alias = "buildUrl", defaultValue = "${buildUrl}", required = true)
  protected String buildUrl;

  /** The fetch URL. */
  @Parameter(alias = "fetchUrl", defaultValue = "${fetchUrl}", required = true)
  protected String fetchUrl;

  /** The user. */
  @Parameter(alias = "user", defaultValue = "admin", required = true)
  protected String user;

  /** The password. */
  @Parameter(alias = "password", defaultValue = "admin", required = true)
  protected String password;

  /** The file folder mappings from CM to source */
  @Parameter(alias = "folderMappings", defaultValue = "${folderMappings}", required = true)
  protected String folderMappings;

  /** The work folder. */
  @Parameter(alias = "workFolder", defaultValue = "${workFolder}", required = true)
  protected String workFolder;

  /** The dest folder. */
  @Parameter(alias = "destFolder", defaultValue = "${destFolder}", required = true)
  protected String destFolder;

  /**
   * Gets the buildUrl.
   * 
   * @return the buildUrl
   */
  public String getBuildUrl() {
    return buildUrl;
  }

  /**
   * Gets the fetchUrl.
   * 
   * @return the fetchUrl
   */
  public String getFetchUrl() {
    return fetchUrl;
  }

  /**
   * Gets the user.
   * 
   * @return the user
   */
  public String getUser() {
    return user;
  }

  /**
   * Gets the password.
   * 
   * @return the password
   */
  public String getPassword() {
    return password;
  }

  /**
   * Gets the folderMappings.
   * 
   * @return the folderMappings
   */
  public String getFolderMappings() {
    return folderMappings;
  }

  /**
   * Gets the workFolder.
   * 
   * @return the workFolder
   */
  public String getWorkFolder() {
    return workFolder;
  }

  /**
   * Gets the destFolder.
   * 
   * @return the destFolder
   */
  public String getDestFolder() {
    return destFolder;
  }

}
