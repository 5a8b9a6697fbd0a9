/*
 * Prints a start line showing the JVM's java.net.preferIPv4Stack property, or null.
 */
package example;

public class Main {
    public static void main(String[] args) {
        System.out.println("docker-service running, IPv4 preferred: " + System.getProperty("java.net.preferIPv4Stack"));
    }
}
