/*
 * Packages a Node.js service as an RPM that runs it under Upstart. `apply` sets up the shared base
 * plugin, the RPM and EC2 plugins, a `nodeService` extension and a `buildRpm` task, then defers
 * all configuration to `afterEvaluate`, when the build script has filled the extension. That
 * deferred action writes the start command, user and custom config into `UpstartPluginExtension`,
 * sets the RPM's dependencies, owner, name and file layout, and attaches the install scripts built
 * by `preInstall` and `postInstall`. Gradle runs `afterEvaluate` actions in the order they are
 * registered, so `UpstartPlugin` reads the extension only after these values are in place.
 */
package com.garletia.gradle;

import com.garletia.BaseServicePlugin;
import com.garletia.gradle.common.EnvironmentConstants;
import com.netflix.gradle.plugins.rpm.Rpm;
import com.netflix.gradle.plugins.rpm.RpmPlugin;

import org.gradle.api.Project;
import org.gradle.api.file.CopySpec;
import org.redline_rpm.header.Os;

public class NodeServicePlugin extends BaseServicePlugin {
    @Override
    public void apply(Project project) {
        super.apply(project);
        project.getPlugins().apply(RpmPlugin.class);
        project.getExtensions().create("nodeService", NodeServiceExtension.class);
        Rpm rpm = project.getTasks().create("buildRpm", Rpm.class);

        project.getPlugins().apply(EC2Plugin.class);

        project.afterEvaluate(p -> {
            NodeServiceExtension nodeService = p.getExtensions().getByType(NodeServiceExtension.class);

            // The directory that holds the environment script `<name>.sh`, which the start command
            // sources; `preInstall` creates the same directory on the target host.
            String environmentPath = EnvironmentConstants.ENV_FILE_PATH.value() + p.getName() + "/";

            // An Upstart stanza: it changes into `/usr/<name>`, then `touch`es the env script so
            // that `source` cannot fail on a missing file and break the `&&` chain. It then loads
            // nvm, switches to the configured Node version and runs the entry point, appending
            // both stdout and stderr to `<name>.log` under the log directory.
            String command = "chdir /usr/" + project.getName() + "\n" +
                    "script\n" +
                    "touch " + environmentPath + p.getName() + ".sh\n" +
                    "exec bash -c 'source " + environmentPath + p.getName() + ".sh && source ~/.nvm/nvm.sh && nvm use v" + nodeService.nodeVersion + " && node " + nodeService.entryPoint + " >> " + EnvironmentConstants.LOG_FILE_PATH.value() + project.getName() + "/" + project.getName() + ".log 2>&1 '\n" +
                    "end script";

            UpstartPluginExtension extension = project.getExtensions().getByType(UpstartPluginExtension.class);
            extension.command = command;
            extension.runAsUser = nodeService.runAsUser;
            extension.customUpstartConf = nodeService.customUpstartConf;

            // `npmInstall` exists only when that Node plugin is applied, and `getByName` throws
            // for an unknown task, so the dependency is added only in that case.
            if(p.getPlugins().hasPlugin("com.moowork.node")) {
                rpm.dependsOn(project.getTasks().getByName("npmInstall"));
            }

            rpm.requires("man");
            rpm.requires("upstart");
            rpm.requires("which");
            rpm.setArch("x86_64");
            rpm.setOs(Os.LINUX);

            // Falls back to the root user when none is configured, the same fallback
            // `UpstartPlugin` uses for the service user.
            String runAsUser = nodeService.runAsUser != null ? nodeService.runAsUser : EnvironmentConstants.ROOT_USER.value();

            rpm.setUser(runAsUser);

            // The branch name comes from the environment, not from the project. For example,
            // project `api` with the branch variable set to `dev` gives package `api-dev`; without
            // the variable the package is just `api`.
            String branchName = System.getenv(EnvironmentConstants.BRANCH_NAME.value());

            rpm.setPackageName(p.getName() + (branchName != null ? "-" + branchName : ""));
            // The entry point and `package.json` go into the root of the install directory, which
            // is where the start command's `chdir` lands.
            rpm.into(EnvironmentConstants.USR_PATH.value() + p.getName(), (CopySpec copySpec) -> {
                copySpec.from(nodeService.entryPoint, "./package.json");
            });

            // A comma-separated `customSources` replaces the default `src`/`config`/`node_modules`
            // layout. Each entry is copied to the same relative path under the install directory,
            // with `.ts` files left out. Entries are not trimmed, so `"a, b"` yields the path `"
            // b"`.
            if(nodeService.customSources != null) {
                String[] customSources = nodeService.customSources.split(",");
                for(String customSource: customSources) {
                    rpm.into(EnvironmentConstants.USR_PATH.value() + p.getName() + "/" + customSource, (CopySpec copySpec) -> {
                        copySpec.from(customSource).exclude("**/*.ts");
                    });
                }
            } else {
                rpm.into(EnvironmentConstants.USR_PATH.value() + p.getName() + "/src", (CopySpec copySpec) -> {
                    copySpec.from("src").exclude("**/*.ts");
                });

                rpm.into(EnvironmentConstants.USR_PATH.value() + p.getName() + "/config", (CopySpec copySpec) -> {
                    copySpec.from("config").exclude("**/*.ts");
                });

                rpm.into(EnvironmentConstants.USR_PATH.value() + p.getName() + "/node_modules", (CopySpec copySpec) -> {
                    copySpec.from("node_modules").exclude("**/*.ts");
                });
            }

            // `extraSources` are added on top of whichever layout was chosen above, using the same
            // per-entry copy rules.
            if(nodeService.extraSources != null) {
                String[] extraSources = nodeService.extraSources.split(",");
                for(String extraSource: extraSources) {
                    rpm.into(EnvironmentConstants.USR_PATH.value() + p.getName() + "/" + extraSource, (CopySpec copySpec) -> {
                        copySpec.from(extraSource).exclude("**/*.ts");
                    });
                }
            }

            rpm.preInstall(preInstall(p.getName(), nodeService));
            rpm.postInstall(postInstall(nodeService.nodeVersion));
        });
        // Applied after the action above is registered, so its afterEvaluate runs next.
        project.getPlugins().apply(UpstartPlugin.class);
    }

    /**
     * Builds the pre-install shell script. It creates the log and env directories, and when a
     * run-as user is set it `chown`s both directories to that user, so the service can write the
     * log the start command appends to. With no user, the directories stay owned by the installing
     * account.
     */
    private String preInstall(String projectName, NodeServiceExtension nodeService) {
        String logFilePath = EnvironmentConstants.LOG_FILE_PATH.value() + projectName;
        String envFilePath = EnvironmentConstants.ENV_FILE_PATH.value() + projectName;
        StringBuilder commands = new StringBuilder("mkdir -p " + logFilePath + "/\n");
        commands.append("mkdir -p " + envFilePath + "/\n");
        if(nodeService.runAsUser != null) {
            commands.append("chown -R ").append(nodeService.runAsUser).append(" ").append(logFilePath).append("\n");
            commands.append("chown -R ").append(nodeService.runAsUser).append(" ").append(envFilePath).append("\n");
        }

        return commands.toString();
    }

    /**
     * Builds the post-install script: it ensures `~/.bash_profile` exists so it can be sourced
     * after nvm's installer runs, installs the configured Node version through nvm, and installs
     * `knex` globally.
     */
    private String postInstall(String nodeVersion) {
        return "touch ~/.bash_profile\n" +
                "curl https://raw.githubusercontent.com/creationix/nvm/v0.13.1/install.sh | bash\n" +
                "source ~/.bash_profile\n" +
                "nvm install v" + nodeVersion + "\n" +
                "npm install -g knex";
    }
}
