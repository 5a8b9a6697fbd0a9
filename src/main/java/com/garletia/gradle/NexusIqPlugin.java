/*
 * Registers the nexusIq task and extension, then fails plugin application when the policy
 * evaluation CLI class is missing from the classpath. The task builds CLI arguments from the
 * extension and installs a security manager that turns System.exit into ExitTrappedException. It
 * then calls the CLI's main in the Gradle JVM and maps a non-zero status to GradleException.
 */
package com.garletia.gradle;

import com.sonatype.insight.scan.cli.PolicyEvaluatorCli;

import java.security.Permission;

import org.apache.log4j.Logger;
import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.tasks.TaskAction;

public class NexusIqPlugin implements Plugin<Project> {
	/*
	Runs the Nexus IQ CLI policy evaluation with
	-a <username:password>
	-i <application ID>
	-s <server>
	target
	 */
	@Override
	public void apply(Project project) {
		project.getTasks().create("nexusIq", NexusIqTask.class);
		project.getExtensions().create("nexusIq", NexusIqExtension.class);
		try {
			Class.forName("com.sonatype.insight.scan.cli.PolicyEvaluatorCli");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Nexus IQ cli jar not found in classpath. Download it from https://help.sonatype.com/display/NXIQ/Download+and+Compatibility");
		}
	}

  public static class NexusIqTask extends DefaultTask {

      @Override
      public String getName() {
        return "nexusIq";
      }
      @Override
      public String getDescription() {
        return "NexusIQ CLI";
      }

      @TaskAction
      public void nexusIq() {
        NexusIqExtension ext = getProject().getExtensions().findByType(NexusIqExtension.class);
        final String user = ext.user;
        final String password = ext.password;
        final String url = ext.url;
        // Defaults to the project name when applicationId is unset.
        final String applicationId = ext.applicationId == null ? getProject().getName() : ext.applicationId;

        try {
          // Any System.exit during the scan throws ExitTrappedException instead of ending the
          // Gradle JVM; a non-zero status fails the task, and finally removes the manager again.
          forbidSystemExitCall();
          String artifactPath;
          // An empty artifact, which is the default, selects the distribution zip, for example
          // build/distributions/scanner.zip for project scanner.
          if ("".equals(ext.artifact)) {
            artifactPath = getProject().getBuildDir().getPath() + "/distributions/" + getProject().getName() + ".zip";
          } else {
            artifactPath = ext.artifact;
          }
          PolicyEvaluatorCli.main(new String[]{
              "-e",
              "-i", applicationId,
              "-s", url,
              "-a", user + ":" + password,
              artifactPath
          });
        } catch (ExitTrappedException e) {
          Logger.getLogger(NexusIqPlugin.class).debug("NexusIQ exited");
          // Exit status 0 counts as a pass and is only logged at debug level. A CLI call that
          // returns without exiting also passes.
          if (e.status != 0) {
            throw new GradleException("Nexus IQ policy evaluation failed with exit status " + e.status);
          }
        } finally {
          enableSystemExitCall();
        }

      }

    }



  private static void forbidSystemExitCall() {
    // Only permission names starting with exitVM throw, and every other check returns normally.
    // The status is the text after exitVM., so exitVM.2 gives 2.
    final SecurityManager securityManager = new SecurityManager() {
      @Override
      public void checkPermission( Permission permission ) {
        if (permission.getName().startsWith("exitVM")) {
          throw new ExitTrappedException(Integer.parseInt(permission.getName().substring("exitVM.".length()))) ;
        }
      }
    } ;
    System.setSecurityManager( securityManager ) ;
  }

  private static void enableSystemExitCall() {
    // Clears the manager so that System.exit behaves normally again after the scan.
    System.setSecurityManager( null ) ;
  }

}
