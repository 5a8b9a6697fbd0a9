package com.garletia;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * Base for the service plugins; sets the project version from the projectVersion property.
 */
public class BaseServicePlugin implements Plugin<Project> {

  @Override
  public void apply(Project project) {

    // Without a projectVersion property the version falls back to "workingCopy"
    String version = project.hasProperty("projectVersion") ? (String) project.getProperties().get("projectVersion") : "workingCopy";
    project.setProperty("version", version);
  }

}
