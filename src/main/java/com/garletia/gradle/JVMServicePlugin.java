/*
 * Turns a Gradle application project into an installable JVM service package with an upstart job.
 * At apply time it registers the service and newRelic extensions and hands an upstart script body
 * to the upstart extension. It also orders version-file generation before jar and strips installed
 * agent arguments from run. After evaluation it fills package metadata, extends the default JVM
 * arguments, and adds a startScripts step that patches the Unix launcher and writes the agent
 * config beside it.
 */
package com.garletia.gradle;

import com.garletia.BaseServicePlugin;
import com.garletia.gradle.common.EnvironmentConstants;
import com.netflix.gradle.plugins.application.OspackageApplicationPlugin;
import com.netflix.gradle.plugins.packaging.ProjectPackagingExtension;

import groovy.lang.Closure;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.plugins.ApplicationPlugin;
import org.gradle.jvm.application.tasks.CreateStartScripts;
import org.gradle.tooling.BuildException;
import org.redline_rpm.header.Os;

public class JVMServicePlugin extends BaseServicePlugin {
    /**
     * Added after evaluation to the default JVM arguments, so every generated start script prefers
     * the IPv4 stack.
     */
    private final String IPV4_ARG = "-Djava.net.preferIPv4Stack=true";
    /**
     * Runs as the package post-install script, pointing the java alternative at a fixed JRE path.
     */
    private static final String POST_INSTALL = "update-alternatives --set java /usr/lib/jvm/jre-1.8.0-openjdk.x86_64/bin/java";

    /**
     * Base of the generated agent config; getNewRelicYaml may append one key under error_collector
     * at the same indentation.
     */
    private static final String NEW_RELIC_YAML = "common: &default_settings\n"
      + "    error_collector:\n"
      + "        enabled: true\n"
      ;

    @Override
    public void apply(Project project) {
        super.apply(project);
        OspackageApplicationPlugin ospackageApplicationPlugin = project
          .getPlugins()
          .apply(OspackageApplicationPlugin.class);

        project.getPlugins().apply(ApplicationPlugin.class);

        project
          .getExtensions()
          .create(
            "service",
            JVMServicePluginExtension.class
          );

        NewRelicPluginExtension newRelic = project
          .getExtensions()
          .create(
            "newRelic",
            NewRelicPluginExtension.class
          );

        // Directory of the service's env file. For project orders it is ENV_FILE_PATH followed by
        // orders/, the same directory preInstall creates.
        String environmentPath = EnvironmentConstants.ENV_FILE_PATH.value() + project.getName() + "/";
        // Install location of the application. It gives the launcher path and is what the run task
        // matches to drop agent arguments.
        String applicationPath = ospackageApplicationPlugin.getExtension().getPrefix() + "/" + project.getName();
        // Upstart script stanza. The touch makes sure the env file exists so source cannot fail,
        // and mkdir creates the log directory. Bash then sources the env file and runs the
        // launcher, appending stdout and stderr to name/name.log under LOG_FILE_PATH.
        String command = "script\n"
                         + "touch " + environmentPath + project.getName() + ".sh\n"
                         + "mkdir -p " + EnvironmentConstants.LOG_FILE_PATH.value() + project.getName() + "\n"
                         + "exec bash -c 'source " + environmentPath + project.getName()
                         + ".sh && " + applicationPath + "/bin/" + project.getName()
                         + " >> " + EnvironmentConstants.LOG_FILE_PATH.value() + project.getName() + "/" + project.getName() + ".log 2>&1'\n"
                         + "end script"
            ;

        // Applied before the lookup below, because getByType throws when no extension of that type
        // is registered.
        project.getPlugins().apply(UpstartPlugin.class);
        UpstartPluginExtension extension = project
          .getExtensions()
          .getByType(UpstartPluginExtension.class);
        extension.command = command;

        project.getPlugins().apply(EC2Plugin.class);

        // The jar task depends on this task, so the version file is generated before jar runs.
        VersionFileGeneratorTask generateVersionFile = project.getTasks().create("generateVersionFile", VersionFileGeneratorTask.class);

        Task jarTask = project.getTasks().findByName("jar");
        jarTask.dependsOn(generateVersionFile);


        Task runTask = project.getTasks().findByName("run");


        // Before a local run, agent arguments pointing into the install location are removed from
        // the default JVM argument list, because that location is where the package installs
        // files, not the build output.
        runTask.doFirst(new Closure<Object>(this) {
            public void doCall() {
                // Getting the original argument list
                ArrayList<String> applicationDefaultJvmArgs = (ArrayList<String>) project.getConvention().getExtensionsAsDynamicObject().getProperty("applicationDefaultJvmArgs");
                applicationDefaultJvmArgs.removeIf((String arg) -> arg.startsWith("-javaagent:" + applicationPath));
            }
        });

        // Deferred until the build script has run, so newRelic settings assigned there are
        // visible.
        project.afterEvaluate(p -> {
            ProjectPackagingExtension ext = p.getExtensions().findByType(ProjectPackagingExtension.class);
            ext.requires("java-1.8.0-openjdk");
            ext.setArch("x86_64");
            ext.setOs(Os.LINUX);
            ext.setUser(EnvironmentConstants.ROOT_USER.value());
            // The branch name, when set, is appended to the package name
            String branchName =  System.getenv(EnvironmentConstants.BRANCH_NAME.value());
            ext.setPackageName(p.getName() + (branchName != null ? "-" + branchName : ""));
            // Creates the env file directory at install time so the upstart script's touch has a
            // place to write.
            ext.preInstall(preInstall(p.getName()));
            ext.postInstall(POST_INSTALL);
            System.getProperties().put("sonar.tests", "src/test");

            // The same property the run task filters. The IPv4 flag is always added here, and
            // agent flags only when the agent is enabled.
            ArrayList<String> jvmArgs = (ArrayList<String>) project.getConvention().getExtensionsAsDynamicObject().getProperty("applicationDefaultJvmArgs");
            jvmArgs.add(IPV4_ARG);
            if (newRelic.enabled) {
                String appPath = ospackageApplicationPlugin.getExtension().getPrefix() + "/" + project.getName();

                Object agentDep;
                String agentFileName;
                // A custom agent jar is used only when the flag is set and the path is not blank.
                // Otherwise the default version 5.9.0 gives the coordinate
                // com.newrelic.agent.java:newrelic-agent:5.9.0 and the file
                // newrelic-agent-5.9.0.jar.
                if (newRelic.customNewRelicLib && !newRelic.customNewRelicLibPath.trim().isEmpty()) {
                    agentDep =  project.files(newRelic.customNewRelicLibPath);
                    agentFileName = new File(newRelic.customNewRelicLibPath).getName();
                } else {
                    agentDep = "com.newrelic.agent.java:newrelic-agent:" + newRelic.version;
                    agentFileName = "newrelic-agent-" + newRelic.version + ".jar";
                }
                // Adding the agent to runtime packages it into lib, where the javaagent path below
                // expects a file named agentFileName.
                project.getDependencies().add("runtime", agentDep);
                jvmArgs.add("-javaagent:"+ appPath + "/lib/" + agentFileName);
                jvmArgs.add("-Dnewrelic.config.file=" + appPath +"/bin/newrelic.yml");
            }
            p.getConvention().getExtensionsAsDynamicObject().setProperty("applicationDefaultJvmArgs",jvmArgs);
            CreateStartScripts startScripts = (CreateStartScripts) p.getTasks().findByName("startScripts");
            startScripts.doLast(task -> {
              List<String> lines = null;

              String envScript = environmentPath + p.getName()+".sh";
              String extraLine = "##### Read config vars\n"
                                  + "if [ -e " + envScript + " ]; then . " + envScript + ";fi\n";
                try {
                    File unixScript = ((CreateStartScripts)task).getUnixScript();
                    Path path = unixScript.toPath();
                    lines = Files.readAllLines(path, StandardCharsets.UTF_8);
                    // Inserts the env-sourcing block before the last line, which still holds the
                    // original exec. With 200 lines, the block goes in at index 199 and the exec
                    // moves to index 200.
                    lines.add(lines.size()-1, extraLine);

                    String exec = "if [ -n \"$EXTRA_JVM_ARGS\" ]; then\n" +
                            "  exec \"$JAVACMD\" \"$EXTRA_JVM_ARGS\" \"$@\"\n" +
                            "else\n" +
                            "  exec \"$JAVACMD\" \"$@\"\n" +
                            "fi";
                    // Replaces that exec line, so the patch assumes the generated script ends with
                    // it. A non-empty EXTRA_JVM_ARGS is quoted and therefore arrives as a single
                    // argument.
                    lines.set(lines.size() - 1, exec);
                    Files.write(path, lines, StandardCharsets.UTF_8);

                    if (newRelic.enabled) {
                        // Written beside the launcher, matching the newrelic.config.file path
                        // given to the JVM.
                        File newRelicDestConf = new File(unixScript.getParent(), "newrelic.yml");
                        if (newRelic.customNewRelicFile && !newRelic.customNewRelicFilePath.trim().isEmpty()) {
                            // The custom path is relative to the root directory.
                            final File newRelicConf = new File(p.getRootDir(), newRelic.customNewRelicFilePath);
                            FileUtils.copyFile(newRelicConf, newRelicDestConf);
                        } else {
                            Files.write(newRelicDestConf.toPath(), getNewRelicYaml(newRelic.expectClientErrors).getBytes());
                        }
                    }

                } catch (IOException e) {
                    // Any read, write or copy failure aborts the build.
                    throw new BuildException(e.getMessage(), e);
                }
            });
        });
    }

    /**
     * With true it returns the base config plus expected_status_codes 400-409; with false it
     * returns the base config alone.
     */
    private String getNewRelicYaml(boolean ignoreClientErrors) {
        return NEW_RELIC_YAML
                + (ignoreClientErrors ? "        expected_status_codes: 400-409\n" : "")
                ;
    }

    /**
     * Builds the pre-install command that creates the env file directory the upstart command
     * touches into.
     */
    private String preInstall(String projectName) {
        return "mkdir -p " + EnvironmentConstants.ENV_FILE_PATH.value() + projectName + "/";
    }
}
