/*
 * Exercises the Docker, Sonar and IQ plugins on in-memory ProjectBuilder projects, each rooted in
 * a fresh temporary folder. Each test applies one plugin and sets fields on its extension. It then
 * evaluates the project, or checks the configured tasks, and runs tasks with the shared helpers
 * before reading back what they produced. Sonar properties are captured through a dump file named
 * by a JVM-wide system property, which the after hook clears. The IQ task's actions are called
 * directly with System.out captured, so the command line client's printed summary can be checked.
 */
package com.garletia.gradle;

import static com.garletia.gradle.ServicePackagingTest.evaluate;
import static com.garletia.gradle.ServicePackagingTest.printed;
import static com.garletia.gradle.ServicePackagingTest.run;
import static com.garletia.gradle.ServicePackagingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bmuschko.gradle.docker.DockerExtension;
import com.bmuschko.gradle.docker.DockerJavaApplication;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.plugins.ApplicationPluginConvention;
import org.gradle.api.plugins.ExtensionAware;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 10 to 12: the Docker image settings, the Sonar properties and the Nexus IQ evaluation.
 */
public class DockerSonarNexusIqTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs after every test, because sonarqube() sets sonar.scanner.dumpToFile as a JVM-wide
     * system property and any sonar.* key left behind would reach the scanner in later tests.
     */
    @After
    public void clearSonarProperties() {
        System.getProperties().keySet().removeIf(key -> key.toString().startsWith("sonar."));
    }

    @Test
    public void dockerImageHasBaseImagePortsTagCommandAndCredentials() throws IOException {
        Project p = project("svc");
        p.getPlugins().apply(JVMDockerServicePlugin.class);
        p.getConvention().getPlugin(ApplicationPluginConvention.class).setMainClassName("example.Main");
        // A single exposed port, so the Dockerfile must carry EXPOSE 8080 as checked below.
        p.getExtensions().getByType(DockerPluginExtension.class).ports = Collections.singleton(8080);
        // The extension fields are set first, so they are in place when the project is evaluated.
        evaluate(p);
        DockerExtension docker = p.getExtensions().getByType(DockerExtension.class);
        DockerJavaApplication application = ((ExtensionAware) docker).getExtensions().getByType(DockerJavaApplication.class);
        // The tag joins registry host and port, a fixed group, the project name and latest:
        // project svc gives .../acme/svc:latest.
        assertEquals("docker-registry.example:18078/acme/svc:latest", application.getTag());
        assertEquals("docker-registry.example:18078", docker.getRegistryCredentials().getUrl());
        // If DOCKER_USER or DOCKER_EMAIL is unset in the environment, both sides are null and the
        // assertion still passes.
        assertEquals(System.getenv("DOCKER_USER"), docker.getRegistryCredentials().getUsername());
        assertEquals(System.getenv("DOCKER_EMAIL"), docker.getRegistryCredentials().getEmail());
        // Running this task writes the Dockerfile that is read back below from build/docker.
        run(p, "dockerDistTar");

        String dockerfile = text(p, "build/docker/Dockerfile");
        // The base image line must come first and end with a Unix newline.
        assertTrue(dockerfile.startsWith("FROM docker-registry.example:18078/acme/core-paas-base-image-openjdk-8\n"));
        assertTrue(dockerfile.contains("maintainer=acme.example"));
        assertTrue(dockerfile.contains("EXPOSE 8080"));
        // The command is the start script inside the image, named after the project: svc/bin/svc.
        assertTrue(dockerfile.contains("CMD [\"svc/bin/svc\"]"));
        // The file must end with the entrypoint followed by a second EXPOSE line, trailing newline
        // included.
        assertTrue(dockerfile.endsWith("ENTRYPOINT [\"/docker-entrypoint.sh\"]\nEXPOSE 8080\n"));
    }

    @Test
    public void sonarBlockBecomesTheScannerProperties() throws IOException {
        Project p = project("svc");
        p.getPlugins().apply(SonarPlugin.class);
        SonarPluginExtension sonar = p.getExtensions().getByType(SonarPluginExtension.class);
        sonar.url = "http://localhost:9000";
        sonar.login = "token";
        evaluate(p);
        // Runs the sonarqube task with its properties dumped to a file instead of sent, then loads
        // them.
        Properties sent = sonarqube(p);

        assertEquals("http://localhost:9000", sent.getProperty("sonar.host.url"));
        assertEquals("token", sent.getProperty("sonar.login"));
        // With no projectKey set, the key is a fixed prefix, a dot and the project name.
        assertEquals("mulesoft.svc", sent.getProperty("sonar.projectKey"));
        assertEquals("svc", sent.getProperty("sonar.projectName"));
        // No version was set, so Gradle's default project version, unspecified, flows into the
        // property.
        assertEquals("unspecified", sent.getProperty("sonar.projectVersion"));
        assertEquals("mulesoft/svc", sent.getProperty("sonar.github.repository"));
        // The JaCoCo path is absolute, built from the project's build directory.
        assertEquals(p.getBuildDir() + "/jacoco/test.exec", sent.getProperty("sonar.jacoco.reportPaths"));
        assertEquals("coverage/lcov/lcov.info", sent.getProperty("sonar.javascript.lcov.reportPaths"));
        // Optional keys must be absent, not just empty, when their extension fields are left
        // unset; the key is the failure message.
        for (String optional : Arrays.asList("sonar.inclusions", "sonar.test.inclusions", "sonar.language",
            "sonar.java.source", "sonar.scala.coverage.reportPaths", "sonar.branch.name")) {
            assertFalse(optional, sent.containsKey(optional));
        }
    }

    @Test
    public void sonarOptionalKeysWhenSetAndNameFromDescription() throws IOException {
        Project p = project("svc");
        // A description, when present, takes the place of the project name as sonar.projectName.
        p.setDescription("The service");
        p.getPlugins().apply(SonarPlugin.class);
        SonarPluginExtension sonar = p.getExtensions().getByType(SonarPluginExtension.class);
        sonar.projectKey = "key";
        sonar.inclusions = "src/**";
        sonar.language = "js";
        sonar.javaSource = "1.8";
        sonar.branch = "feature";
        evaluate(p);
        Properties sent = sonarqube(p);

        assertEquals("The service", sent.getProperty("sonar.projectName"));
        assertEquals("key", sent.getProperty("sonar.projectKey"));
        assertEquals("src/**", sent.getProperty("sonar.inclusions"));
        assertEquals("js", sent.getProperty("sonar.language"));
        assertEquals("1.8", sent.getProperty("sonar.java.source"));
        assertEquals("feature", sent.getProperty("sonar.branch.name"));
    }

    @Test
    public void nexusIqRunsCliOnDefaultsAndFailsOnNonZeroExit() throws IOException {
        Project p = project("svc");
        p.getPlugins().apply(NexusIqPlugin.class);
        NexusIqExtension nexusIq = p.getExtensions().getByType(NexusIqExtension.class);
        nexusIq.user = "admin";
        nexusIq.password = "secret";
        // An archive at the default distribution path, build/distributions/<project name>.zip,
        // with one entry, which is why the summary reports one component.
        zip(p, "build/distributions/svc.zip");
        String printed = nexusIq(p);
        // With no overrides, the application id is the project name and the server is the built-in
        // IQ URL; these lines come from the client's own printout.
        assertTrue(printed, printed.contains("Application: svc\nServer: http://nexus-iq-0.example:8070\nUser: admin\nComponents: 1"));
        // The client receives credentials as user:password and prints only the part before the
        // colon, so the password must never appear.
        assertFalse(printed.contains("secret"));

        // Each run of the task action reads the extension afresh, so changing its fields between
        // runs changes the client's arguments.
        nexusIq.applicationId = "app-7";
        nexusIq.url = "http://localhost:8070";
        nexusIq.artifact = zip(p, "other.zip");
        printed = nexusIq(p);
        assertTrue(printed, printed.contains("Application: app-7\nServer: http://localhost:8070\n"));

        // A path with no file makes the client exit with status 1, which the task must turn into a
        // GradleException naming that status.
        nexusIq.artifact = p.file("missing.zip").getPath();
        try {
            nexusIq(p);
            fail("failed evaluation passed");
        } catch (GradleException e) {
            assertEquals("Nexus IQ policy evaluation failed with exit status 1", e.getMessage());
        }
        // Even after the failing run, no SecurityManager may be left installed in the test JVM.
        assertNull(System.getSecurityManager());
    }

    @Test
    public void nexusIqPluginRefusesToApplyWithoutCli() throws Exception {
        // A parent loader that hides both the client's package and the plugins' own package, so
        // neither resolves through the test classpath.
        ClassLoader withoutCli = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Hiding com.garletia too makes the child loader define the plugin class itself
                // instead of delegating to the parent, which would return the already loaded class
                // with the client visible.
                if (name.startsWith("com.sonatype.") || name.startsWith("com.garletia.")) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        };
        // The jar or directory the compiled plugin classes come from, used as the only source of
        // the isolated loader.
        URL plugins = NexusIqPlugin.class.getProtectionDomain().getCodeSource().getLocation();
        @SuppressWarnings("unchecked")
        Class<? extends Plugin<Project>> plugin = (Class<? extends Plugin<Project>>)
            new URLClassLoader(new URL[] {plugins}, withoutCli).loadClass(NexusIqPlugin.class.getName());
        try {
            // Applying the isolated plugin class must fail because the client class cannot be
            // loaded.
            project("svc").getPlugins().apply(plugin);
            fail("applied without the CLI");
        } catch (RuntimeException e) {
            // Gradle wraps a failure raised during apply, so the check walks to the innermost
            // cause for the message.
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertTrue(cause.getMessage(), cause.getMessage().startsWith("Nexus IQ cli jar not found in classpath."));
        }
    }

    /**
     * Each project gets its own new folder under the rule's temporary directory; using the same
     * name twice in one test would fail because newFolder refuses an existing folder.
     */
    private Project project(String name) throws IOException {
        return ProjectBuilder.builder().withName(name).withProjectDir(tmp.newFolder(name)).build();
    }

    private Properties sonarqube(Project p) throws IOException {
        // A new empty temp file receives the scanner's properties in java.util.Properties format,
        // loaded below.
        String dump = tmp.newFile().getPath();
        // sonar.scanner.dumpToFile makes the scanner write its properties to this file rather than
        // contact a server.
        System.setProperty("sonar.scanner.dumpToFile", dump);
        run(p, "sonarqube");
        Properties sent = new Properties();
        try (FileInputStream in = new FileInputStream(dump)) {
            sent.load(in);
        }
        return sent;
    }

    private static String zip(Project p, String path) throws IOException {
        // Parent directories are created first so nested paths such as build/distributions work.
        p.file(path).getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(p.file(path)))) {
            // One entry holding a single byte is enough for the client to list one component.
            zip.putNextEntry(new ZipEntry("lib/a.jar"));
            zip.write(1);
        }
        // Returns the absolute path, ready to assign to the extension's artifact field.
        return p.file(path).getPath();
    }

    private static String nexusIq(Project p) {
        // The task's own action: a task run by Gradle sends its output to Gradle's logging.
        Task task = p.getTasks().getByName("nexusIq");
        // The actions run in this thread while System.out is swapped, so the client's println
        // output is collected.
        String printed = printed(() -> task.getActions().forEach(action -> action.execute(task)));
        // Checked after each run that returns normally; the caller checks the failing case itself.
        assertNull(System.getSecurityManager());
        return printed;
    }
}
