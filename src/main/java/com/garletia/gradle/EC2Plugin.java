/*
 * For every system packaging task, including ones added later, it registers a task that renders
 * ec2-init.sh under build/userData. It makes the packaging task depend on that task and places the
 * rendered script into the package. It also registers the ec2 extension.
 */
package com.garletia.gradle;

import com.garletia.gradle.common.EnvironmentConstants;
import com.netflix.gradle.plugins.packaging.SystemPackagingBasePlugin;
import com.netflix.gradle.plugins.packaging.SystemPackagingTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.file.CopySpec;

public class EC2Plugin implements Plugin<Project> {

    Project project;

    @Override
    public void apply(Project project) {
        this.project =project;
        project.getPlugins().apply(SystemPackagingBasePlugin.class);
        project
          .getExtensions()
          .create(
            "ec2",
                EC2PluginExtension.class
          );

        project
          .getTasks()
          .withType(SystemPackagingTask.class,
                   task -> {
            // Before building the package, create the file
            String cleanedName = StringUtils.capitalize(project.getName().replaceAll("\\W", ""));
            File outputDir = new File(project.getBuildDir(), "userData/" + cleanedName );
                    UserDataTemplateTask templateTask = project.getTasks()
              .create(task.getName() + cleanedName + "EC2Data", UserDataTemplateTask.class);
            templateTask.setDestDir(outputDir);
            // Only the application name is passed to the template.
            Map<String, String> context = new HashMap<>();
            context.put(EnvironmentConstants.APP_NAME.value(), project.getName());
            templateTask.setContext(context);
            task.dependsOn(templateTask);

            File rendered = new File(outputDir, "ec2-init.sh");
            String destFile = "ec2-init.sh";
                    String targetDir = "/opt";

            // Add said files to the distribution
            task.from(rendered, (CopySpec copySpec) -> {
              copySpec.into(targetDir);
              // Renaming with .* matches the whole name, so the file always lands as
              // /opt/ec2-init.sh. Mode 0555 is octal for read and execute by owner, group and
              // others.
              copySpec.rename(".*", destFile);
              copySpec.setFileMode(0555);
            });
                   });
    }
}
