/*
 * Prints a start line reporting the java.net.preferIPv4Stack system property, null when unset.
 */
package example;

public class Main {
    public static void main(String[] args) {
        System.out.println("jvm-service running, IPv4 preferred: " + System.getProperty("java.net.preferIPv4Stack"));
    }
}
