/*
 * Docker settings. The constructor builds the tag once, so later changes to registry or version
 * leave it unchanged.
 */
package com.garletia.gradle;

import java.util.Set;

import org.gradle.internal.impldep.org.jetbrains.annotations.NotNull;

class DockerPluginExtension {
  public DockerPluginExtension(@NotNull String projectName) {
    this.tag = registry + "/acme/" + projectName + ":" + version;
  }

  String registry = "docker-registry.example:18078";
  String version = "latest";
  String tag;
  Set<Integer> ports;
}
