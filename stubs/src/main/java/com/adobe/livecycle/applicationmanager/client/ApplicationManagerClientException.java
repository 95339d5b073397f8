/*
 * Stand-in for the LiveCycle client SDK class of this name, which no registry here serves:
 * a call that the server refused or that could not be sent.
 */
package com.adobe.livecycle.applicationmanager.client;

public class ApplicationManagerClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApplicationManagerClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
