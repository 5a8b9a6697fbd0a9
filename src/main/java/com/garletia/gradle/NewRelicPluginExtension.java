/*
 * Agent settings read after evaluation. Each custom path applies only when its flag is set and the
 * path is not blank.
 */
package com.garletia.gradle;

class NewRelicPluginExtension {
    public NewRelicPluginExtension() {}
    boolean enabled = false;
    String version = "5.9.0";

    boolean expectClientErrors = true;

    boolean customNewRelicFile = false;
    String customNewRelicFilePath = "";

    boolean customNewRelicLib = false;
    String customNewRelicLibPath = "";
}
