/*
 * Registered as the service extension; holds the version file name, which defaults to version.txt.
 */
package com.garletia.gradle;

class JVMServicePluginExtension {
    public JVMServicePluginExtension() {}
    String versionFileName = "version.txt";
}
