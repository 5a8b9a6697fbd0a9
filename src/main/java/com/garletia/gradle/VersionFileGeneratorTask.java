/*
 * Stamps the build version into a resource file. It takes the `projectVersion` property, or
 * `workingCopy` when that property is absent, and sets it as the project version at execution
 * time. It then writes the version into the file named by `JVMServicePluginExtension` under
 * `build/resources/main`, and into `out/production/resources` when that directory exists.
 */
package com.garletia.gradle;

import java.io.File;
import java.io.IOException;

import org.codehaus.groovy.runtime.ResourceGroovyMethods;
import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.gradle.api.tasks.TaskAction;
import org.gradle.tooling.BuildException;

public class VersionFileGeneratorTask extends DefaultTask {

    @TaskAction
    public void generateVersionFile() {
        Project project = getProject();
        String version = project.hasProperty("projectVersion") ? (String) project.getProperties().get("projectVersion") : "workingCopy";

        // Because this runs at execution time, tasks configured earlier have already seen the
        // previous project version.
        project.setProperty("version", version);

        JVMServicePluginExtension jvmServicePluginExtension = project.getExtensions().findByType(JVMServicePluginExtension.class);
        String versionFileName = jvmServicePluginExtension.versionFileName;

        File versionFile = project.file(project.getBuildDir().getAbsolutePath() + "/resources/main/" + versionFileName);
        String outDirPath = project.getProjectDir().getAbsolutePath() + "/out/production/resources";

        try {
            // Creates the parent directories first, since this task can run before anything else
            // has created the resources directory.
            versionFile.getParentFile().mkdirs();
            ResourceGroovyMethods.setText(versionFile, version);
            // The `out` directory is never created here; it is updated only if it is already
            // present.
            if (project.file(outDirPath).exists())
                ResourceGroovyMethods.setText(project.file(outDirPath + "/" +versionFileName), version);
        } catch (IOException e) {
            throw new BuildException(e.getMessage(), e);
        }

        System.out.println("version = " + version);
    }
}
