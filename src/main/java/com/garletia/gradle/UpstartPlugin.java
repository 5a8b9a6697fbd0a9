/*
 * Turns an `upstart` extension into an Upstart job packed inside every system package. After
 * evaluation, for each `SystemPackagingTask` it creates a `DaemonTemplateTask` that renders
 * `upstart.conf` from the app name, command and user, and makes the packaging task depend on it.
 * The rendered file is then packed into `/etc/init` as `<project>.conf`. `withType` with an action
 * applies to packaging tasks that already exist and to any added later.
 */
package com.garletia.gradle;

import com.garletia.gradle.common.EnvironmentConstants;
import com.netflix.gradle.plugins.packaging.ProjectPackagingExtension;
import com.netflix.gradle.plugins.packaging.SystemPackagingBasePlugin;
import com.netflix.gradle.plugins.packaging.SystemPackagingTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.file.CopySpec;

public class UpstartPlugin implements Plugin<Project> {
    Project project;
    public void apply(Project project) {
        this.project = project;

        project.getPlugins().apply(SystemPackagingBasePlugin.class);

        project.getExtensions().create("upstart", UpstartPluginExtension.class);

        project.afterEvaluate(p -> {
            p.getTasks().withType(SystemPackagingTask.class, task -> {
                UpstartPluginExtension extension = p.getExtensions().getByType(UpstartPluginExtension.class);

                ProjectPackagingExtension ext = p.getExtensions().findByType(ProjectPackagingExtension.class);
                ext.requires("upstart");

                // Strips non-word characters and capitalises the result. For example, `my-service`
                // becomes `Myservice`, so for `buildRpm` the template task is
                // `buildRpmMyserviceDaemon` and its output directory is `build/daemon/Myservice`.
                String cleanedName = StringUtils.capitalize(p.getName().replaceAll("\\W", ""));
                File outputDir = new File(p.getBuildDir(), "daemon/" + cleanedName);
                DaemonTemplateTask templateTask = project.getTasks().create(task.getName() + cleanedName + "Daemon", DaemonTemplateTask.class);
                templateTask.setDestDir(outputDir);

                if(extension.customUpstartConf != null) {
                    templateTask.setCustomUpstartConf(extension.customUpstartConf);
                }

                Map<String,String> context = new HashMap<>();
                context.put(EnvironmentConstants.APP_NAME.value(), p.getName());
                context.put(EnvironmentConstants.COMMAND.value(), extension.command);
                // A null run-as user becomes the root user, matching the RPM owner chosen in
                // `NodeServicePlugin`.
                context.put(EnvironmentConstants.RUN_AS_USER.value(), extension.runAsUser != null ? extension.runAsUser : EnvironmentConstants.ROOT_USER.value());
                templateTask.setContext(context);

                // The rendered file exists only after the template task runs, so the package would
                // otherwise copy a missing file.
                task.dependsOn(templateTask);

                File rendered = new File(outputDir, "upstart.conf");

                String destFile = project.getName() + ".conf";

                task.from(rendered, (CopySpec copySpec) -> {
                    copySpec.into("/etc/init");
                    // The pattern `.*` matches any source name, so the rendered file is always
                    // installed as `<project>.conf`. Mode `0555` is read and execute for owner,
                    // group and others.
                    copySpec.rename(".*", destFile);
                    copySpec.setFileMode(0555);
                });
            });
        });
    }
}
