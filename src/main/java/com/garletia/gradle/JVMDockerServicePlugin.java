/*
 * Adds Docker image settings to a JVM service. After evaluation it fills the Docker Java
 * application settings with base image, maintainer, and the ports and tag from dockerService. It
 * sets the container command and entry point and builds registry credentials from environment
 * variables.
 */
package com.garletia.gradle;

import com.bmuschko.gradle.docker.DockerExtension;
import com.bmuschko.gradle.docker.DockerJavaApplication;
import com.bmuschko.gradle.docker.DockerRegistryCredentials;

import org.gradle.api.Project;
import org.gradle.api.plugins.ExtensionAware;

public class JVMDockerServicePlugin extends BaseDockerPlugin {
  @Override
  public void apply(final Project project) {
    super.apply(project);
    project.afterEvaluate(p -> {
      DockerExtension dockerExt = p.getExtensions().findByType(DockerExtension.class);
      // The application settings are nested inside the Docker extension, hence the cast to
      // ExtensionAware.
      DockerJavaApplication dockerJavaApplication = ((ExtensionAware) dockerExt)
        .getExtensions()
        .findByType(DockerJavaApplication.class);
      DockerPluginExtension docker = p.getExtensions().findByType(DockerPluginExtension.class);

      dockerJavaApplication.setBaseImage("docker-registry.example:18078/acme/core-paas-base-image-openjdk-8");
      dockerJavaApplication.setMaintainer("acme.example");
      dockerJavaApplication.setPorts(docker.ports);
      dockerJavaApplication.setTag(docker.tag);
      DockerJavaApplication.CompositeExecInstruction exec = dockerJavaApplication.getExecInstruction();
      // For project api the command is api/bin/api, which is passed as arguments to
      // /docker-entrypoint.sh.
      exec.defaultCommand(new String[] {p.getName() + "/bin/" + project.getName() });
      exec.entryPoint(new String[] {"/docker-entrypoint.sh"});

      DockerRegistryCredentials registryCredentials = new DockerRegistryCredentials();
      registryCredentials.setUrl(docker.registry);
      // Read at configuration time; an unset variable leaves that credential null.
      registryCredentials.setUsername(System.getenv("DOCKER_USER"));
      registryCredentials.setPassword(System.getenv("DOCKER_PASS"));
      registryCredentials.setEmail(System.getenv("DOCKER_EMAIL"));
      dockerExt.setRegistryCredentials(registryCredentials);

    });
  }

}
