/*
 * Configures SonarQube analysis through JVM-wide system properties. `apply` registers a `sonar`
 * extension seeded with the project name and applies the `org.sonarqube` plugin. After evaluation,
 * it copies the extension's values, plus fixed coverage-report paths, into `sonar.*` properties.
 * Optional values are written only when set.
 */
package com.garletia.gradle;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class SonarPlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        SonarPluginExtension sonar = project.getExtensions().create("sonar", SonarPluginExtension.class, project.getName());
        project.getPlugins().apply("org.sonarqube");

        project.afterEvaluate(p -> {
            // `Properties` is a `Hashtable`, which throws on null values, so a missing URL or
            // login is stored as an empty string instead.
            System.getProperties().put("sonar.host.url", sonar.url != null ? sonar.url : "");
            System.getProperties().put("sonar.login", sonar.login != null ? sonar.login : "");

            // Without an explicit key, the key is a fixed prefix followed by the project name. The
            // display name falls back from the description to the project name.
            System.getProperties().put("sonar.projectKey", sonar.projectKey != null ? sonar.projectKey : "mulesoft." + p.getName());
            System.getProperties().put("sonar.projectName", p.getDescription() == null ? p.getName() : p.getDescription());
            System.getProperties().put("sonar.projectVersion", p.getVersion());
            System.getProperties().put("sonar.sourceEncoding", "UTF-8");

            System.getProperties().put("sonar.exclusions", sonar.exclusions);

            // These three settings default to `""`, meaning unset, and are written only when
            // non-empty.
            if(!sonar.inclusions.isEmpty()) System.getProperties().put("sonar.inclusions", sonar.inclusions);
            if(!sonar.testInclusions.isEmpty()) System.getProperties().put("sonar.test.inclusions", sonar.testInclusions);
            if(!sonar.language.isEmpty()) System.getProperties().put("sonar.language", sonar.language);

            // JavaScript and TypeScript coverage are read from different fixed `lcov` paths
            // relative to the project.
            System.getProperties().put("sonar.javascript.lcov.reportPaths", "coverage/lcov/lcov.info");
            System.getProperties().put("sonar.typescript.lcov.reportPaths", "coverage/lcov.info");

            System.getProperties().put("sonar.tests", sonar.tests);

            // Scala and JaCoCo report paths are resolved under the project's build directory at
            // configuration time.
            System.getProperties().put("sonar.scoverage.reportPath", p.getBuildDir() + "/reports/scoverage/scoverage.xml");
            System.getProperties().put("sonar.scala.scoverage.reportPath", p.getBuildDir() + "/reports/scoverage/scoverage.xml");
            System.getProperties().put("sonar.jacoco.reportPaths", p.getBuildDir() + "/jacoco/test.exec");

            System.getProperties().put("sonar.github.repository", sonar.githubRepository);
            System.getProperties().put("sonar.sources", sonar.sources);

            // These settings have no default; each is written only when the build script assigns
            // it, and is otherwise left to the scanner's own default.
            if(sonar.javaBinaries != null) {
                System.getProperties().put("sonar.java.binaries", sonar.javaBinaries);
            }

            if(sonar.javaSource != null) {
                System.getProperties().put("sonar.java.source", sonar.javaSource);
            }

            if(sonar.scalaCoverageReportPaths != null) {
                System.getProperties().put("sonar.scala.coverage.reportPaths", sonar.scalaCoverageReportPaths);
            }

            if(sonar.branch != null) {
                System.getProperties().put("sonar.branch.name", sonar.branch);
            }
        });
    }
}
