package com.evralor.plugin.goals.lca;

import com.adobe.idp.applicationmanager.client.ApplicationConfigurationManager;
import com.adobe.idp.dsc.clientsdk.ServiceClientFactory;
import com.adobe.idp.dsc.clientsdk.ServiceClientFactoryProperties;
import com.adobe.livecycle.applicationmanager.client.ApplicationManagerClient;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugins.annotations.Parameter;

public abstract class LCABase extends AbstractMojo {
	
	/**
	 * Defaults to the value of the aem.host property, so one property can feed both this and other
	 * goals.
	 */
	@Parameter(alias = "jee.host", defaultValue = "${aem.host}", required = true)
	protected String host;
	
	@Parameter(alias = "jee.port", defaultValue = "8080", required = true)
	protected int port;
	
	@Parameter(alias = "jee.user", defaultValue = "administrator", required = true)
	protected String username;
	
	@Parameter(alias = "jee.password", defaultValue = "password", required = true)
	protected String password;
	
	/**
	 * Each entry gives an application name and version; pull exports and push imports these in
	 * list order.
	 */
	@Parameter(required = true)
	protected List<AppVersion> applications;
	
	/**
	 * Working tree with one unpacked folder per application name; pull replaces it and push packs
	 * from it.
	 */
	@Parameter(required = true)
	protected File sourceDir;

	/**
	 * Optional; when null, both goals skip the runtime configuration steps.
	 */
	@Parameter(required = false)
	protected File configDir;
	
	/**
	 * A single scratch archive shared by every application; each one overwrites it before use.
	 */
	@Parameter(required = true)
	protected File tmpFile;
	
	/**
	 * Read only by the push goal, which deploys after importing when this is true.
	 */
	@Parameter(defaultValue = "true")
	protected boolean autoDeploy;

	/**
	 * Builds a new client factory on every call, so each call opens its own configuration.
	 */
	protected ApplicationManagerClient getAppManager() {
		Properties connectionProps = new Properties();
		connectionProps.setProperty(ServiceClientFactoryProperties.DSC_DEFAULT_SOAP_ENDPOINT, "http://" + host + ":" + port);
		connectionProps.setProperty("DSC_TRANSPORT_PROTOCOL", "SOAP");
		connectionProps.setProperty("DSC_SERVER_TYPE", "JBoss");
		connectionProps.setProperty(ServiceClientFactoryProperties.DSC_CREDENTIAL_USERNAME, username);
		connectionProps.setProperty(ServiceClientFactoryProperties.DSC_CREDENTIAL_PASSWORD, password);
		ServiceClientFactory f = ServiceClientFactory.createInstance(connectionProps);
		return new ApplicationManagerClient(f);		
	}
	
	/**
	 * Uses the same connection properties as getAppManager, so a change to one must be made in
	 * both.
	 */
	protected ApplicationConfigurationManager getAppConfigManager() {
		Properties connectionProps = new Properties();
		connectionProps.setProperty(ServiceClientFactoryProperties.DSC_DEFAULT_SOAP_ENDPOINT, "http://" + host + ":" + port);
		connectionProps.setProperty("DSC_TRANSPORT_PROTOCOL", "SOAP");
		connectionProps.setProperty("DSC_SERVER_TYPE", "JBoss");
		connectionProps.setProperty(ServiceClientFactoryProperties.DSC_CREDENTIAL_USERNAME, username);
		connectionProps.setProperty(ServiceClientFactoryProperties.DSC_CREDENTIAL_PASSWORD, password);
		ServiceClientFactory f = ServiceClientFactory.createInstance(connectionProps);
		return new ApplicationConfigurationManager(f);		
	}
}
