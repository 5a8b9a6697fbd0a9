/*
 * Builds an RPM for a service that is not a JVM application and is started through upstart. Apply
 * registers the genericService extension, creates buildRpm and applies the EC2 and upstart
 * plugins. After evaluation it copies command and runAsUser into the upstart extension. It then
 * sets the RPM's requirements, architecture, OS, user and package name.
 */
package com.garletia.gradle;

import com.garletia.BaseServicePlugin;
import com.garletia.gradle.common.EnvironmentConstants;
import com.netflix.gradle.plugins.rpm.Rpm;
import com.netflix.gradle.plugins.rpm.RpmPlugin;

import org.gradle.api.Project;
import org.redline_rpm.header.Os;

public class GenericServicePlugin extends BaseServicePlugin {
    @Override
    public void apply(Project project) {
        super.apply(project);
        project.getPlugins().apply(RpmPlugin.class);
        project
          .getExtensions()
          .create(
            "genericService",
            GenericServiceExtension.class
          );

        Rpm rpm = project
          .getTasks()
          .create("buildRpm", Rpm.class);

        project.getPluginManager().apply(EC2Plugin.class);

        project.afterEvaluate(p -> {
            GenericServiceExtension genericService = p.getExtensions().getByType(GenericServiceExtension.class);

            // The lookup succeeds because UpstartPlugin is applied at the end of apply, before
            // evaluation finishes.
            UpstartPluginExtension extension = project
              .getExtensions()
              .getByType(UpstartPluginExtension.class);
            extension.command = genericService.command;
            extension.runAsUser = genericService.runAsUser;
            // When the Node plugin is present, npmInstall must finish before the RPM is built.
            if (p.getPlugins().hasPlugin("com.moowork.node")) {
                rpm.dependsOn(project.getTasks().getByName("npmInstall"));
            }
            rpm.requires("man");
            rpm.requires("upstart");
            rpm.requires("which");
            rpm.setArch("x86_64");
            rpm.setOs(Os.LINUX);
            // Falls back to the root user constant when unset, while the upstart extension still
            // receives the raw value, which may be null.
            String runAsUser = genericService.runAsUser != null ? genericService.runAsUser : EnvironmentConstants.ROOT_USER.value();
            rpm.setUser(runAsUser);
            String branchName =  System.getenv(EnvironmentConstants.BRANCH_NAME.value());
            // For example, project worker with BRANCH_NAME set to dev is packaged as worker-dev.
            rpm.setPackageName(p.getName() + (branchName != null ? "-" + branchName : ""));
        });
        // Applied after the action above is registered, so its afterEvaluate runs next.
        project.getPlugins().apply(UpstartPlugin.class);
    }
}
