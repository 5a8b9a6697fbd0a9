/*
 * Writes `ec2-init.sh` into `destDir`, but only when the EC2 extension is enabled. It either
 * renders the bundled `ec2init` template, or copies a user-supplied script found relative to the
 * root project directory. In the template case, the extra lines and role are added to the shared
 * context map before rendering, so `setContext` and `setDestDir` must be called before the task
 * runs.
 */
package com.garletia.gradle;

import com.garletia.gradle.common.EnvironmentConstants;
import com.netflix.gradle.plugins.daemon.TemplateHelper;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.gradle.api.internal.ConventionTask;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;
import org.gradle.tooling.BuildException;

class UserDataTemplateTask extends ConventionTask {
    private Map<String, String> context;

    @Input
    public Map<String, String> getContext() {
        return context;
    }

    private File destDir;

    public UserDataTemplateTask() {
    }

    @Input
    public File getDestDir() {
        return destDir;
    }

    public void setDestDir(File dir) {
        destDir = dir;
    }

    public void setContext(Map<String, String> map) {
        this.context = map;
    }

    @TaskAction
    public void template(){
        EC2PluginExtension extension = getProject().getExtensions().getByType(EC2PluginExtension.class);

        if(extension.enabled) {
            if (!extension.customUserData) {
                context.put(EnvironmentConstants.EXTRA_LINES.value(), extension.userDataLines);
                // An empty role falls back to the project name. For example, with `userDataRole`
                // set to `""` in project `api`, the role is `api`.
                context.put(EnvironmentConstants.ROLE_NAME.value(), "".equals(extension.userDataRole) ? getProject().getName() : extension.userDataRole);
                TemplateHelper templateHelper = new TemplateHelper(destDir, "/com/garletia/gradle/plugins/ec2init", getProject());

                templateHelper.generateFile("ec2-init.sh", context);
            } else {
                try {
                    File ec2File = new File(getProject().getRootDir(), extension.customUserDataPath);
                    File destFile = new File(destDir, "ec2-init.sh");
                    FileUtils.copyFile(ec2File, destFile);
                } catch (IOException e) {
                    // A failed copy, such as a missing custom script, is rethrown as a
                    // `BuildException` so the build stops with the I/O message.
                    throw new BuildException(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * The declared output is the same file that both branches write.
     */
    @OutputFile
    File getTemplatesOutput(){
        return new File(destDir, "ec2-init.sh");
    }
}
