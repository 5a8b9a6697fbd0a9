/*
 * Holds the `sonar` extension settings. The constructor derives `githubRepository` from the
 * project name under a fixed owner prefix. Fields defaulting to `""` mean unset, and null fields
 * are skipped by `SonarPlugin`.
 */
package com.garletia.gradle;

import org.gradle.internal.impldep.org.jetbrains.annotations.NotNull;

class SonarPluginExtension {
    public SonarPluginExtension(@NotNull String projectName) {
        this.githubRepository = "mulesoft/" + projectName;
    }

    String githubRepository;
    String url;
    String login;
    String projectKey;
    String sources = "";
    String exclusions = "src/test/resources/**";
    String inclusions = "";
    String testInclusions = "";
    String tests = "src/test";
    String language = "";
    String javaBinaries;
    String javaSource;
    String scalaCoverageReportPaths;
    String branch;
}
