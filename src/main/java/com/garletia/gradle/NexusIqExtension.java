/*
 * Scan settings read when nexusIq runs. An empty artifact selects the distribution zip.
 */
package com.garletia.gradle;

class NexusIqExtension {
	public NexusIqExtension() {}
	String user;
	String password;
	String url = "http://nexus-iq-0.example:8070";
	String artifact = "";
	String applicationId;
}
