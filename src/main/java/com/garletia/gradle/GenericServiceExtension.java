/*
 * GenericServicePlugin copies command and runAsUser from here after evaluation.
 */
package com.garletia.gradle;

class GenericServiceExtension {
    public GenericServiceExtension() {}
    public String command;
    public String artifact;
    public String runAsUser;
}
