/*
 * Holds the Upstart job values that `UpstartPlugin` renders; `NodeServicePlugin` fills them after
 * evaluation.
 */
package com.garletia.gradle;

class UpstartPluginExtension {
    public UpstartPluginExtension() {}
    String command;
    String runAsUser;
    String customUpstartConf;
}
