/*
 * Plain settings holder for a Node service. entryPoint defaults to index.js and the other fields
 * to null.
 */
package com.garletia.gradle;

class NodeServiceExtension {
    public NodeServiceExtension() {}
    public String  entryPoint = "index.js";
    public String  runAsUser;
    public String  nodeVersion;
    public String  extraSources;
    public String  customSources;
    public String  customUpstartConf;
}
