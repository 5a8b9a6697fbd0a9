/*
 * Stand-in for the Nexus IQ command line client, which no registry here serves; it is not part of
 * the plugins' jar. It reads the options the plugin passes and does the local half of a policy
 * evaluation: it lists each entry of the target archive as a component with its SHA-1. There is no
 * IQ server here, so nothing is sent and no policy is evaluated.
 */
package com.sonatype.insight.scan.cli;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PolicyEvaluatorCli {

    public static void main(String[] args) {
        String applicationId = null;
        String server = null;
        String user = null;
        String target = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-e":
                    break;
                case "-i":
                    applicationId = args[++i];
                    break;
                case "-s":
                    server = args[++i];
                    break;
                case "-a":
                    user = args[++i].split(":", 2)[0];
                    break;
                default:
                    target = args[i];
            }
        }
        if (target == null || !new File(target).isFile()) {
            System.err.println("Target not found: " + target);
            System.exit(1);
            return;
        }
        int count = 0;
        try (ZipFile zip = new ZipFile(target)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                try (InputStream in = zip.getInputStream(entry)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        sha1.update(buffer, 0, n);
                    }
                }
                StringBuilder hex = new StringBuilder();
                for (byte b : sha1.digest()) {
                    hex.append(String.format("%02x", b));
                }
                System.out.println("component " + entry.getName() + " sha1 " + hex);
                count++;
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            System.err.println("Cannot read target " + target + ": " + e.getMessage());
            System.exit(1);
            return;
        }
        System.out.println("Application: " + applicationId);
        System.out.println("Server: " + server);
        System.out.println("User: " + user);
        System.out.println("Components: " + count);
        System.exit(0);
    }
}
