/*
 * Builds throwaway projects with ProjectBuilder, applies the service plugins as a build script
 * would, and sets their extension fields before evaluating. It then executes tasks one by one and
 * inspects the files, scripts and package headers they produce. The projectVersion extra property
 * is set before any plugin is applied. Tasks run through direct execute calls in the listed order,
 * so each test names the tasks that write upstart jobs or user data before the package tasks that
 * bundle them. RPM contents are read back with the redline Scanner and decoded into full paths,
 * tag values and permission bits.
 */
package com.garletia.gradle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netflix.gradle.plugins.packaging.SystemPackagingPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.TaskInternal;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.plugins.ApplicationPluginConvention;
import org.gradle.api.tasks.JavaExec;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.redline_rpm.ReadableChannelWrapper;
import org.redline_rpm.Scanner;
import org.redline_rpm.header.Header;
import org.redline_rpm.header.Header.HeaderTag;

/**
 * Jobs 1 to 9: the service plugins applied as a user build applies them, their tasks run and what
 * they wrote read back.
 */
public class ServicePackagingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void projectVersionComesFromPropertyElseWorkingCopy() throws IOException {
        // The projectVersion extra property, set before the plugin is applied, becomes the project
        // version.
        Project versioned = project("versioned", "2.0.1");
        versioned.getPlugins().apply(GenericServicePlugin.class);
        assertEquals("2.0.1", versioned.getVersion());

        Project plain = project("plain", null);
        plain.getPlugins().apply(GenericServicePlugin.class);
        // Without the property, the version falls back to workingCopy.
        assertEquals("workingCopy", plain.getVersion());
    }

    @Test
    public void jvmServicePackagesHoldApplicationUpstartJobAndScripts() throws IOException {
        Project p = jvmService("svc", "1.2.3");
        evaluate(p);
        // Order matters: first the jar, start scripts and install layout, then the daemon and
        // user-data files, then the packages that bundle them.
        run(p, "jar", "startScripts", "installDist", "buildRpmSvcDaemon", "buildRpmSvcEC2Data", "buildRpm",
            "buildDebSvcDaemon", "buildDebSvcEC2Data", "buildDeb");

        Header rpm = rpmHeader(p);
        assertEquals("svc", values(rpm, HeaderTag.NAME).get(0));
        assertEquals("x86_64", values(rpm, HeaderTag.ARCH).get(0));
        // The JVM package needs a Java 8 runtime and upstart at install time.
        assertTrue(values(rpm, HeaderTag.REQUIRENAME).containsAll(Arrays.asList("java-1.8.0-openjdk", "upstart")));
        // The pre-install script ends by creating the config directory /etc/<name>/, which holds
        // the environment file the start script sources.
        assertTrue(values(rpm, HeaderTag.PREINSCRIPT).get(0).endsWith("\nmkdir -p /etc/svc/\n"));
        assertTrue(values(rpm, HeaderTag.POSTINSCRIPT).get(0).contains("update-alternatives --set java"));
        List<String> paths = paths(rpm);
        // The application lives under /opt/<name>, the jar is named <name>-<version>, and the
        // upstart job sits under /etc/init.
        assertTrue(paths.toString(), paths.containsAll(Arrays.asList("/opt/svc/bin/svc", "/opt/svc/lib/svc-1.2.3.jar", "/etc/init/svc.conf")));
        // ec2 is disabled by default: no user data in the package.
        assertFalse(paths.contains("/opt/ec2-init.sh"));
        // The Debian file name joins name, version and architecture with underscores.
        assertTrue(new File(p.getBuildDir(), "distributions/svc_1.2.3_x86_64.deb").isFile());

        // The job sources the environment file, then runs the start script with stdout and stderr
        // appended to /var/log/<name>/<name>.log.
        assertTrue(text(p, "build/daemon/Svc/upstart.conf")
            .contains("exec bash -c 'source /etc/svc/svc.sh && /opt/svc/bin/svc >> /var/log/svc/svc.log 2>&1'\nend script"));
        String script = text(p, "build/scripts/svc");
        // The IPv4 preference is written into the start script's default JVM options.
        assertTrue(script.contains("DEFAULT_JVM_OPTS='\"-Djava.net.preferIPv4Stack=true\"'"));
        // The script sources the environment file only when it exists, so a missing file does not
        // stop the start.
        assertTrue(script.contains("if [ -e /etc/svc/svc.sh ]; then . /etc/svc/svc.sh;fi"));
        // EXTRA_JVM_ARGS is quoted and passed to java ahead of the remaining arguments.
        assertTrue(script.contains("exec \"$JAVACMD\" \"$EXTRA_JVM_ARGS\" \"$@\""));
    }

    @Test
    public void runStartsApplicationWithIpv4FlagAndWithoutAgent() throws IOException {
        Project p = jvmService("svc", null);
        File source = p.file("src/main/java/Main.java");
        source.getParentFile().mkdirs();
        // The program prints the IPv4 property and the JVM's input arguments, which would list any
        // -javaagent flag.
        Files.write(source.toPath(), ("public class Main { public static void main(String[] a) {"
            + " System.out.print(System.getProperty(\"java.net.preferIPv4Stack\") + \" \""
            + " + java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments()); } }").getBytes());
        p.getConvention().getPlugin(ApplicationPluginConvention.class).setMainClassName("Main");
        NewRelicPluginExtension newRelic = p.getExtensions().getByType(NewRelicPluginExtension.class);
        // The agent is enabled with an empty local jar, so the run task would have an agent to
        // attach if it were wired in.
        newRelic.enabled = true;
        newRelic.customNewRelicLib = true;
        newRelic.customNewRelicLibPath = emptyJar(p, "agent.jar").getPath();
        evaluate(p);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((JavaExec) p.getTasks().getByName("run")).setStandardOutput(out);
        // Compilation is listed explicitly because the helper runs only the named tasks.
        run(p, "compileJava", "run");
        String printed = out.toString();
        // The prefix "true [" means the property was true and the argument list follows.
        assertTrue(printed, printed.startsWith("true ["));
        // The start script carries the agent flag, but the local run must start without it.
        assertFalse(printed, printed.contains("-javaagent:"));
    }

    @Test
    public void versionFileIsWrittenBeforeJar() throws IOException {
        Project p = jvmService("svc", "3.1");
        // Sets a custom file name for the generated version file.
        p.getExtensions().getByType(JVMServicePluginExtension.class).versionFileName = "build-version.txt";
        // The IDE-style output folder is created first; the task is expected to write a copy into
        // it as well.
        p.file("out/production/resources").mkdirs();
        evaluate(p);
        Task jar = p.getTasks().getByName("jar");
        // jar depends on generateVersionFile, so the file is in place before the jar is assembled.
        assertTrue(jar.getTaskDependencies().getDependencies(jar).contains(p.getTasks().getByName("generateVersionFile")));

        // The task also prints the version to System.out, captured here.
        String printed = printed(() -> run(p, "generateVersionFile"));
        // The file holds the bare version, with no trailing newline.
        assertEquals("3.1", text(p, "build/resources/main/build-version.txt"));
        assertEquals("3.1", text(p, "out/production/resources/build-version.txt"));
        assertTrue(printed.contains("version = 3.1"));
    }

    @Test
    public void newRelicAgentShipsWithScriptFlagsAndGeneratedConfig() throws IOException {
        Project p = jvmService("svc", null);
        // Declares a repository for the newrelic-agent runtime dependency checked below.
        p.getRepositories().mavenCentral();
        NewRelicPluginExtension newRelic = p.getExtensions().getByType(NewRelicPluginExtension.class);
        newRelic.enabled = true;
        newRelic.version = "5.10.0";
        evaluate(p);
        run(p, "startScripts");

        assertTrue(p.getConfigurations().getByName("runtime").getDependencies().stream()
            .anyMatch(d -> "newrelic-agent".equals(d.getName()) && "5.10.0".equals(d.getVersion())));
        String script = text(p, "build/scripts/svc");
        // The agent flag points at the jar's install location,
        // /opt/<name>/lib/newrelic-agent-<version>.jar.
        assertTrue(script.contains("\"-javaagent:/opt/svc/lib/newrelic-agent-5.10.0.jar\""));
        // The agent config is expected next to the start script in /opt/<name>/bin.
        assertTrue(script.contains("\"-Dnewrelic.config.file=/opt/svc/bin/newrelic.yml\""));
        // By default the generated config treats status codes 400 to 409 as expected errors.
        assertTrue(text(p, "build/scripts/newrelic.yml").contains("expected_status_codes: 400-409"));
    }

    @Test
    public void newRelicCustomAgentAndConfigOrNoClientErrors() throws IOException {
        Project custom = jvmService("custom", null);
        // Written at the project root; the extension refers to it as /nr.yml, a path relative to
        // the project directory.
        Files.write(custom.file("nr.yml").toPath(), "custom: true\n".getBytes());
        NewRelicPluginExtension newRelic = custom.getExtensions().getByType(NewRelicPluginExtension.class);
        newRelic.enabled = true;
        newRelic.customNewRelicLib = true;
        newRelic.customNewRelicLibPath = emptyJar(custom, "my-agent.jar").getPath();
        newRelic.customNewRelicFile = true;
        newRelic.customNewRelicFilePath = "/nr.yml";
        evaluate(custom);
        run(custom, "startScripts");
        // A custom agent keeps its own file name in the -javaagent path.
        assertTrue(text(custom, "build/scripts/custom").contains("-javaagent:/opt/custom/lib/my-agent.jar"));
        // A custom config is copied byte for byte in place of the generated one.
        assertEquals("custom: true\n", text(custom, "build/scripts/newrelic.yml"));
        // The custom agent jar is added to the runtime configuration's files.
        assertTrue(custom.getConfigurations().getByName("runtime").getFiles().contains(custom.file("my-agent.jar")));

        Project strict = jvmService("strict", null);
        newRelic = strict.getExtensions().getByType(NewRelicPluginExtension.class);
        newRelic.enabled = true;
        newRelic.customNewRelicLib = true;
        newRelic.customNewRelicLibPath = emptyJar(strict, "agent.jar").getPath();
        // With client errors not expected, error_collector is still written, but without the
        // status code list.
        newRelic.expectClientErrors = false;
        evaluate(strict);
        run(strict, "startScripts");
        String yml = text(strict, "build/scripts/newrelic.yml");
        assertTrue(yml.contains("error_collector:"));
        assertFalse(yml.contains("expected_status_codes"));
    }

    @Test
    public void upstartPluginRendersJobIntoEachPackage() throws IOException {
        Project p = project("svc", "1.0");
        // Only the packaging plugin and the upstart plugin are applied, with no service plugin.
        p.getPlugins().apply(SystemPackagingPlugin.class);
        p.getPlugins().apply(UpstartPlugin.class);
        p.getExtensions().getByType(UpstartPluginExtension.class).command = "exec /usr/bin/svc";
        evaluate(p);
        Task deb = p.getTasks().getByName("buildDeb");
        // Task names join the capitalised project name with Daemon, so svc gives
        // buildDebSvcDaemon.
        assertTrue(deb.getTaskDependencies().getDependencies(deb).contains(p.getTasks().getByName("buildDebSvcDaemon")));
        // The job file must exist before buildRpm bundles it.
        run(p, "buildRpmSvcDaemon", "buildRpm");

        String conf = text(p, "build/daemon/Svc/upstart.conf");
        assertTrue(conf.contains("description \"svc\""));
        assertTrue(conf.contains("respawn"));
        // With no user set, the job runs as root.
        assertTrue(conf.contains("setuid root"));
        assertTrue(conf.contains("exec /usr/bin/svc"));
        // 0555 is octal: read and execute for owner, group and others, and no write.
        assertEquals(0555, fileMode(rpmHeader(p), "/etc/init/svc.conf"));
    }

    @Test
    public void ec2UserDataIsRenderedIntoPackageWhenEnabled() throws IOException {
        Project p = project("svc", "1.0");
        p.getPlugins().apply(SystemPackagingPlugin.class);
        p.getPlugins().apply(EC2Plugin.class);
        EC2PluginExtension ec2 = p.getExtensions().getByType(EC2PluginExtension.class);
        ec2.enabled = true;
        // These lines must appear in the rendered user-data script.
        ec2.userDataLines = "echo ready";
        evaluate(p);
        run(p, "buildRpmSvcEC2Data", "buildRpm");

        String userData = text(p, "build/userData/Svc/ec2-init.sh");
        assertTrue(userData.startsWith("#!/bin/bash"));
        // The role name is taken from the project name.
        assertTrue(userData.contains("ROLE_NAME=svc"));
        assertTrue(userData.contains("echo ready"));
        // The user data lands at /opt/ec2-init.sh, readable and executable but not writable.
        assertEquals(0555, fileMode(rpmHeader(p), "/opt/ec2-init.sh"));
    }

    @Test
    public void customUpstartAndUserDataFilesAreCopied() throws IOException {
        Project p = project("svc", "1.0");
        // The content ends with a newline so the copies can be compared exactly.
        Files.write(p.file("job.conf").toPath(), "exec /custom\n".getBytes());
        Files.write(p.file("data.sh").toPath(), "echo custom\n".getBytes());
        p.getPlugins().apply(SystemPackagingPlugin.class);
        p.getPlugins().apply(UpstartPlugin.class);
        p.getPlugins().apply(EC2Plugin.class);
        // A leading-slash path resolves under the project directory, where job.conf was written.
        p.getExtensions().getByType(UpstartPluginExtension.class).customUpstartConf = "/job.conf";
        EC2PluginExtension ec2 = p.getExtensions().getByType(EC2PluginExtension.class);
        ec2.enabled = true;
        ec2.customUserData = true;
        ec2.customUserDataPath = "/data.sh";
        evaluate(p);
        run(p, "buildRpmSvcDaemon", "buildRpmSvcEC2Data");

        // Custom files replace the rendered templates verbatim.
        assertEquals("exec /custom\n", text(p, "build/daemon/Svc/upstart.conf"));
        assertEquals("echo custom\n", text(p, "build/userData/Svc/ec2-init.sh"));
    }

    @Test
    public void nodeServiceRpmHoldsSourcesWithoutTypescriptAndRunsNode() throws IOException {
        Project p = project("svc", "1.0");
        // Each file's content is its own path; node_modules and a TypeScript file are included to
        // test what the package keeps.
        write(p, "index.js", "package.json", "src/app.js", "src/app.ts", "config/default.json", "node_modules/m/index.js");
        p.getPlugins().apply(NodeServicePlugin.class);
        NodeServiceExtension node = p.getExtensions().getByType(NodeServiceExtension.class);
        node.nodeVersion = "20.1.0";
        node.runAsUser = "app";
        evaluate(p);
        run(p, "buildRpmSvcDaemon", "buildRpmSvcEC2Data", "buildRpm");

        Header rpm = rpmHeader(p);
        List<String> paths = paths(rpm);
        // Node sources install under /usr/<name> and keep their relative paths.
        assertTrue(paths.containsAll(Arrays.asList("/etc/init/svc.conf", "/usr/svc/index.js", "/usr/svc/package.json",
            "/usr/svc/src/app.js", "/usr/svc/config/default.json", "/usr/svc/node_modules/m/index.js")));
        // TypeScript sources are left out of the package.
        assertFalse(paths.contains("/usr/svc/src/app.ts"));
        assertTrue(values(rpm, HeaderTag.REQUIRENAME).containsAll(Arrays.asList("man", "upstart", "which")));
        // runAsUser adds a chown of the log directory after the config directory is created.
        assertTrue(values(rpm, HeaderTag.PREINSCRIPT).get(0).contains("mkdir -p /etc/svc/\nchown -R app /var/log/svc\n"));
        // The post-install script installs the configured node version through nvm, prefixed with
        // v.
        assertTrue(values(rpm, HeaderTag.POSTINSCRIPT).get(0).contains("nvm install v20.1.0"));
        String conf = text(p, "build/daemon/Svc/upstart.conf");
        assertTrue(conf.contains("setuid app"));
        // The job changes into the install directory before its script block.
        assertTrue(conf.contains("chdir /usr/svc\nscript\n"));
        // nvm selects the node version, which then starts index.js with output appended to the
        // service log.
        assertTrue(conf.contains("nvm use v20.1.0 && node index.js >> /var/log/svc/svc.log"));
    }

    @Test
    public void nodeCustomAndExtraSourcesReplaceDefaultFolders() throws IOException {
        Project p = project("svc", "1.0");
        write(p, "index.js", "package.json", "src/app.js", "lib/app.js", "lib/app.ts", "static/site.css");
        p.getPlugins().apply(NodeServicePlugin.class);
        NodeServiceExtension node = p.getExtensions().getByType(NodeServiceExtension.class);
        // customSources replaces the default src folder, and extraSources adds another folder.
        node.customSources = "lib";
        node.extraSources = "static";
        evaluate(p);
        run(p, "buildRpmSvcDaemon", "buildRpmSvcEC2Data", "buildRpm");

        Header rpm = rpmHeader(p);
        List<String> paths = paths(rpm);
        assertTrue(paths.containsAll(Arrays.asList("/usr/svc/lib/app.js", "/usr/svc/static/site.css")));
        assertFalse(paths.contains("/usr/svc/lib/app.ts"));
        // src is no longer packaged once customSources names lib.
        assertFalse(paths.contains("/usr/svc/src/app.js"));
        // Without runAsUser, no chown is added.
        assertFalse(values(rpm, HeaderTag.PREINSCRIPT).get(0).contains("chown"));
        assertTrue(text(p, "build/daemon/Svc/upstart.conf").contains("setuid root"));
    }

    @Test
    public void genericServiceRpmRunsCommandAsUserWithBuildScriptContent() throws IOException {
        Project p = project("svc", "1.0");
        write(p, "serve.sh");
        p.getPlugins().apply(GenericServicePlugin.class);
        GenericServiceExtension generic = p.getExtensions().getByType(GenericServiceExtension.class);
        generic.command = "exec /opt/svc/serve.sh";
        generic.runAsUser = "app";
        ((com.netflix.gradle.plugins.rpm.Rpm) p.getTasks().getByName("buildRpm")).from("serve.sh", spec -> spec.into("/opt/svc"));
        evaluate(p);
        run(p, "buildRpmSvcDaemon", "buildRpmSvcEC2Data", "buildRpm");

        Header rpm = rpmHeader(p);
        assertTrue(paths(rpm).containsAll(Arrays.asList("/etc/init/svc.conf", "/opt/svc/serve.sh")));
        // Every file entry in the header, four here, belongs to the runAsUser account.
        assertEquals(Arrays.asList("app", "app", "app", "app"), values(rpm, HeaderTag.FILEUSERNAME));
        String conf = text(p, "build/daemon/Svc/upstart.conf");
        assertTrue(conf.contains("setuid app"));
        assertTrue(conf.contains("exec /opt/svc/serve.sh"));
    }

    @Test
    public void nodePluginMakesBuildRpmDependOnNpmInstall() throws IOException {
        // The node and generic plugins are checked the same way, each project named after its
        // plugin class.
        for (Class<? extends org.gradle.api.Plugin<Project>> plugin : Arrays.asList(NodeServicePlugin.class, GenericServicePlugin.class)) {
            Project p = project(plugin.getSimpleName(), "1.0");
            // The external node plugin is applied first, so npmInstall exists when the service
            // plugin is applied.
            p.getPluginManager().apply("com.moowork.node");
            p.getPlugins().apply(plugin);
            evaluate(p);
            com.netflix.gradle.plugins.rpm.Rpm rpm = (com.netflix.gradle.plugins.rpm.Rpm) p.getTasks().getByName("buildRpm");
            assertTrue(rpm.getTaskDependencies().getDependencies(rpm).contains(p.getTasks().getByName("npmInstall")));
            // With no runAsUser, the rpm user stays root.
            assertEquals("root", rpm.getUser());
        }
    }

    /**
     * Creates each project in a new temp folder; a null version leaves the extra property unset,
     * so the plugins fall back to workingCopy.
     */
    private Project project(String name, String projectVersion) throws IOException {
        Project p = ProjectBuilder.builder().withName(name).withProjectDir(tmp.newFolder(name)).build();
        if (projectVersion != null) {
            p.getExtensions().getExtraProperties().set("projectVersion", projectVersion);
        }
        return p;
    }

    /**
     * Applies the JVM service plugin and sets example.Main as the application main class.
     */
    private Project jvmService(String name, String projectVersion) throws IOException {
        Project p = project(name, projectVersion);
        p.getPlugins().apply(JVMServicePlugin.class);
        p.getConvention().getPlugin(ApplicationPluginConvention.class).setMainClassName("example.Main");
        return p;
    }

    /**
     * Forces project evaluation; tests set extension fields before calling it.
     */
    static void evaluate(Project p) {
        ((ProjectInternal) p).evaluate();
    }

    /**
     * Executes each task directly in the given order; dependencies are not run first, so callers
     * list producers ahead of consumers.
     */
    static void run(Project p, String... tasks) {
        for (String task : tasks) {
            ((TaskInternal) p.getTasks().getByName(task)).execute();
        }
    }

    /**
     * Swaps System.out for a buffer while the work runs and restores it in finally, so the console
     * comes back even on an exception; output sent through Gradle's logging is not captured.
     */
    static String printed(Runnable work) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            work.run();
        } finally {
            System.setOut(console);
        }
        return out.toString();
    }

    /**
     * Reads a project-relative file as UTF-8.
     */
    static String text(Project p, String path) throws IOException {
        return new String(Files.readAllBytes(p.file(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Writes each path as a file whose content is the path itself, creating parent folders first.
     */
    private static void write(Project p, String... paths) throws IOException {
        for (String path : paths) {
            File file = p.file(path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), path.getBytes());
        }
    }

    private static File emptyJar(Project p, String name) throws IOException {
        File jar = p.file(name);
        // A valid jar holding only a manifest.
        new JarOutputStream(new FileOutputStream(jar), new Manifest()).close();
        return jar;
    }

    private static Header rpmHeader(Project p) throws IOException {
        // buildRpm must have exactly one output file; getSingleFile fails otherwise.
        File rpm = p.getTasks().getByName("buildRpm").getOutputs().getFiles().getSingleFile();
        try (FileInputStream in = new FileInputStream(rpm)) {
            // The scanner's own report goes to a discarded stream, and only the parsed header is
            // kept.
            return new Scanner(new PrintStream(new ByteArrayOutputStream()))
                .run(new ReadableChannelWrapper(in.getChannel())).getHeader();
        }
    }

    private static List<String> values(Header header, HeaderTag tag) {
        // Only for tags stored as string arrays; any other tag would fail the cast.
        return Arrays.asList((String[]) header.getEntry(tag).getValues());
    }

    /**
     * RPM stores each file as a basename plus an index into the directory list: with dirs
     * [/etc/init/, /opt/svc/bin/], basename svc with index 1 gives /opt/svc/bin/svc.
     */
    private static List<String> paths(Header header) {
        List<String> dirs = values(header, HeaderTag.DIRNAMES);
        List<String> names = values(header, HeaderTag.BASENAMES);
        int[] dirIndexes = (int[]) header.getEntry(HeaderTag.DIRINDEXES).getValues();
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            paths.add(dirs.get(dirIndexes[i]) + names.get(i));
        }
        return paths;
    }

    private static int fileMode(Header header, String path) {
        short[] modes = (short[]) header.getEntry(HeaderTag.FILEMODES).getValues();
        // Modes line up with paths by index, and the mask keeps only permission bits, so a regular
        // file with mode 0100555 gives 0555; a path not in the package gives index -1 and throws.
        return modes[paths(header).indexOf(path)] & 0777;
    }
}
