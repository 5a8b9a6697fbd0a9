/*
 * Pairs each constant with a fixed string read through value(): some are key names, others
 * directory prefixes ending in a slash, and one a user name.
 */
package com.garletia.gradle.common;

public enum EnvironmentConstants {
    APP_NAME("appName"),
    BRANCH_NAME("BRANCH_NAME"),
    BUILD_NUMBER("BUILD_NUMBER"),
    COMMAND("command"),
    ROLE_NAME("roleName"),
    EXTRA_LINES("extraLines"),
    ENV_FILE_PATH("/etc/"),
    LOG_FILE_PATH("/var/log/"),
    USR_PATH("/usr/"),
    RUN_AS_USER("runAsUser"),
    ROOT_USER("root");

    private String value;

    private EnvironmentConstants(String value) {
        this.value = value;
    }

    /**
     * Differs from name() for most constants: APP_NAME gives appName, while BRANCH_NAME and
     * BUILD_NUMBER match their names.
     */
    public String value() {
        return value;
    }
}
