/*
 * Tests for InstallChanges, run against a throwaway directory tree. buildTree lays out a fake
 * build with $NAME$ placeholder tokens and puts a SupportedFiles folder beside it; main is run on
 * that tree, and the assertions read the install tree back to check token replacement, copies and
 * moves. The other tests call updateFile and copyFiles directly on small files. Each test gets a
 * fresh TemporaryFolder, so no files carry over between tests.
 */
package com.dravavik.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallChangesTest
{
	/**
	 * JUnit creates the root folder before each test and deletes it afterwards, so every path
	 * below lives inside it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String WEBAPP = "tomcat/webapps/dravavik/";
	private static final String AGENT = "services/DravaVikAgent/webapps/agentqueryio/";
	/**
	 * These jars start in the web app's lib folder and are expected in the agent's lib folder
	 * after main runs.
	 */
	private static final String[] SPRING_JARS = {"spring-2.5.4.jar", "spring-modules-validation_0.9.jar",
		"spring-security-core-2.0.2.jar", "spring-security-taglibs-2.0.2.jar", "spring-web_2.5.4.jar", "spring-webmvc-2.5.4.jar"};
	private static final String[] SUPPORT_JARS = {"DravaVikRemoteInstaller.jar", "jsch-0.1.41.jar", "RemoteUnzip.jar"};
	/** The files whose $USER_INSTALL_DIR$ gets the remote dir. */
	private static final String[] REMOTE_DIR_FILES = {"tomcat/bin/start_dravavik.sh", "tomcat/bin/stop_dravavik.sh",
		"tomcat/bin/service_DravaVik.sh", "tomcat/conf/context.xml", "database/startdatabase.bat", "database/startdatabase.sh"};

	/**
	 * Makes the parent folders first, so nested paths can be written in one call.
	 */
	private static void write(File file, String text) throws Exception
	{
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** A build tree with every file the install edits or copies, and SupportedFiles beside it. */
	private File buildTree() throws Exception
	{
		// The build sits under work/ so that work/SupportedFiles is its sibling, the place the
		// test expects main to take the support files from.
		File build = new File(tmp.getRoot(), "work/build");
		for (String script : REMOTE_DIR_FILES)
			write(new File(build, script), "home=$USER_INSTALL_DIR$\n");
		write(new File(build, "tomcat/bin/catalina.sh"), "JAVA_HOME=$TOMCAT_JAVA_HOME$\n");
		write(new File(build, "tomcat/conf/server.xml"), "<Server port=\"$SHUTDOWN_PORT$\" http=\"$STARTUP_PORT$\" base=\"$USER_INSTALL_DIR$\"/>\n");
		write(new File(build, WEBAPP + "quartz.properties"), "port=$DB_PORT$\n");
		write(new File(build, WEBAPP + "WEB-INF/dbconfig.xml"), "$SSH_HOSTNAME$ $DB_PORT$ $CUSTOMTAG_PORT$ $ANALYTICS_PORT$\n");
		for (String jar : SPRING_JARS)
			write(new File(build, WEBAPP + "WEB-INF/lib/" + jar), jar);
		// These go under "service" (singular), while the assertions look under "services" and
		// check that no "service" folder remains, so the install is expected to rename that
		// folder.
		write(new File(build, "service/DravaVikAgent/webapps/agentqueryio/WEB-INF/lib/DravaVikCommonAgent.jar"), "agent");
		write(new File(build, "service/DravaVikAgent/webapps/agentqueryio/WEB-INF/lib/DravaVikCommon.jar"), "common");
		// Left empty so the agent's dbconfig.xml written by main has a folder to go into.
		new File(build, "service/DravaVikAgent/webapps/agentqueryio/conf").mkdirs();
		write(new File(build, "service/DravaVikServers/lib/tika-app-1.2-modified.jar"), "tika");
		// An empty target folder for the tika jar copy checked at the end of the main test.
		new File(build, "demo").mkdirs();
		for (String support : SUPPORT_JARS)
			write(new File(tmp.getRoot(), "work/SupportedFiles/" + support), support);
		write(new File(tmp.getRoot(), "work/SupportedFiles/RemoteInstall.bat"), "RemoteInstall.bat");
		return build;
	}

	@Test
	public void mainInstallsTheBuild() throws Exception
	{
		File build = buildTree();
		File install = new File(tmp.newFolder("out"), "install");
		// Ten arguments in this order: install dir, build dir, Java home, HTTP port, shutdown
		// port, three database ports, remote install dir, SSH host.
		InstallChanges.main(new String[] {install.getPath(), build.getPath(), "/opt/jre", "8080", "8005",
			"5432", "5433", "5434", "/remote/dravavik", "ssh.example"});

		assertFalse(new File(install, "service").exists());
		assertEquals("tika", read(new File(install, "services/DravaVikServers/lib/tika-app-1.2-modified.jar")));
		for (String support : SUPPORT_JARS)
			assertEquals(support, read(new File(install, support)));
		// This file is expected in the install folder's parent ("out"), not in the install folder
		// itself.
		assertEquals("RemoteInstall.bat", read(new File(install.getParentFile(), "RemoteInstall.bat")));
		for (String script : REMOTE_DIR_FILES)
			assertEquals(script, "home=/remote/dravavik\n", read(new File(install, script)));
		assertEquals("<Server port=\"8005\" http=\"8080\" base=\"/remote/dravavik\"/>\n", read(new File(install, "tomcat/conf/server.xml")));
		assertEquals("JAVA_HOME=/opt/jre\n", read(new File(install, "tomcat/bin/catalina.sh")));
		// Expects 5680 here, while dbconfig.xml gets the 5432 argument for the same token.
		assertEquals("port=5680\n", read(new File(install, WEBAPP + "quartz.properties")));
		assertEquals("ssh.example 5432 5433 5434\n", read(new File(install, WEBAPP + "WEB-INF/dbconfig.xml")));
		assertEquals("ssh.example 5432 5433 5434\n", read(new File(install, AGENT + "conf/dbconfig.xml")));
		assertEquals("agent", read(new File(install, WEBAPP + "WEB-INF/lib/DravaVikCommonAgent.jar")));
		assertEquals("common", read(new File(install, WEBAPP + "WEB-INF/lib/DravaVikCommon.jar")));
		for (String jar : SPRING_JARS)
			assertEquals(jar, read(new File(install, AGENT + "WEB-INF/lib/" + jar)));
		assertEquals("tika", read(new File(install, "demo/tika-app-1.2-modified.jar")));
	}

	@Test
	public void mainWithAnotherCountOfArgumentsDoesNothing() throws Exception
	{
		File build = buildTree();
		File install = new File(tmp.getRoot(), "install");
		// Nine arguments, one short: the install folder must not even be created.
		InstallChanges.main(new String[] {install.getPath(), build.getPath(), "/opt/jre", "8080", "8005",
			"5432", "5433", "5434", "/remote/dravavik"});
		assertFalse(install.exists());
	}

	@Test
	public void updateFileReplacesEveryOccurrenceAndEndsLinesInNewline() throws Exception
	{
		File file = new File(tmp.getRoot(), "a.txt");
		// Uses CRLF endings and no final newline; the result should have a plain \n after every
		// line, the last one included.
		write(file, "$X$ and $X$\r\nnone\r\n$X$");
		InstallChanges.updateFile(file.getPath(), "$X$", "y");
		assertEquals("y and y\nnone\ny\n", read(file));

		// A missing file is skipped without error and is not created.
		File missing = new File(tmp.getRoot(), "missing.txt");
		InstallChanges.updateFile(missing.getPath(), "$X$", "y");
		assertFalse(missing.exists());

		try {
			// Passing a directory makes the read fail, and that failure must surface as a
			// RuntimeException.
			InstallChanges.updateFile(tmp.getRoot().getPath(), "$X$", "y");
			fail("a file that can't be read must stop the install");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void copyFilesCopiesTreesAndSkipsMissingSources() throws Exception
	{
		File source = tmp.newFolder("source");
		write(new File(source, "top.txt"), "top");
		write(new File(source, "sub/inner.txt"), "inner");
		File target = new File(tmp.getRoot(), "target");
		// Copies the whole tree and creates the target and its subfolders.
		InstallChanges.copyFiles(source.getPath(), target.getPath());
		assertEquals("top", read(new File(target, "top.txt")));
		assertEquals("inner", read(new File(target, "sub/inner.txt")));

		File copy = new File(tmp.getRoot(), "copy.txt");
		// A source that doesn't exist raises no error and creates nothing.
		InstallChanges.copyFiles(new File(tmp.getRoot(), "absent.txt").getPath(), copy.getPath());
		assertFalse(copy.exists());
	}
}
