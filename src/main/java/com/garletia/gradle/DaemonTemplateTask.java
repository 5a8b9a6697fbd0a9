/*
 * Task that writes upstart.conf into destDir. When customUpstartConf is set, it copies that file
 * from under the root project directory. Otherwise it renders the upstart.conf template from the
 * plugin's classpath resources, using the context map. A failed copy is rethrown as
 * BuildException, which fails the build.
 */
package com.garletia.gradle;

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

class DaemonTemplateTask extends ConventionTask {
    public DaemonTemplateTask() {}

    private Map<String, String> context;
    private File destDir;
    private String customUpstartConf;

    @Input
    public Map<String, String> getContext() {
        return context;
    }

    @Input
    public File getDestDir() {
        return destDir;
    }

    public void setDestDir(File dir) {
      this.destDir = dir;
    }

    public void setCustomUpstartConf(String upstartConf) {
      this.customUpstartConf = upstartConf;
    }

    public void setContext(Map<String, String> map) {
      this.context = map;
    }

    @TaskAction
    public void template() {
      if (this.customUpstartConf != null) {
        try {
          // The custom path is relative to the root directory, e.g. /deploy/upstart.conf.
          final File upstartFile = new File(getProject().getRootDir(), this.customUpstartConf);
          final File destFile = new File(this.destDir, "upstart.conf");
          FileUtils.copyFile(upstartFile, destFile);
        } catch (IOException e) {
          throw new BuildException(e.getMessage(), e);
        }
      } else {
        // The template path is used only when no custom file was set, so the context map matters
        // only in this branch.
        TemplateHelper templateHelper = new TemplateHelper(destDir, "/com/garletia/gradle/plugins/daemon", getProject());
        templateHelper.generateFile("upstart.conf", this.context);
      }
    }

    /**
     * Both branches write this same file name, which this getter declares as the task output.
     */
    @OutputFile
    File getTemplatesOutput() {
        return new File(destDir, "upstart.conf");
    }
}
