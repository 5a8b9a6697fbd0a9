/*
 * Settings of the ec2 extension. Both flags default to false and all strings default to empty.
 */
package com.garletia.gradle;

class EC2PluginExtension {
    public EC2PluginExtension() {}
    boolean enabled = false;
    String  userDataLines = "";
    String  userDataRole = "";

    boolean customUserData = false;
    String customUserDataPath = "";
}
