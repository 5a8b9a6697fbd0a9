/*
 * Registers the dockerService extension, seeded with the project name for its tag, then applies
 * both Docker plugins and the JVM service plugin.
 */
package com.garletia.gradle;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class BaseDockerPlugin implements Plugin<Project> {
  @Override
  public void apply(final Project project) {

    project.getExtensions().create("dockerService", DockerPluginExtension.class, project.getName());

    project.getPlugins().apply("com.bmuschko.docker-remote-api");
    project.getPlugins().apply("com.bmuschko.docker-java-application");
    project.getPlugins().apply(JVMServicePlugin.class);

  }
}
