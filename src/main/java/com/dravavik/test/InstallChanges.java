/*
 * Prepares a local install tree for deployment elsewhere: it copies build output, a few supporting
 * jars and a script into the install directory, then fills $NAME$ placeholders in Tomcat, webapp
 * and database files and moves jars between two webapps. main forwards ten command-line arguments
 * to Changes, which keeps them in static fields for the three change methods. Every placeholder
 * edit goes through updateFile, which rewrites the whole file once per placeholder. Every copy
 * goes through copyFiles, which handles single files and directory trees alike.
 */
package com.dravavik.test;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class InstallChanges 
{
	
	/**
	 * Local root for every path that is edited or copied; Changes also copies the whole build tree
	 * into it.
	 */
	private static String installDir = null;
	private static String jreHome = null;
	private static String startPort = null;
	private static String stopPort = null;
	private static String DB = null;
	private static String customDB = null;
	private static String analyticsDB = null;
	/**
	 * Written in place of $USER_INSTALL_DIR$, so the scripts and configs name this directory even
	 * though the edits happen under the local installDir.
	 */
	private static String remoteDir = null;
	private static String sshHost = null;
	/**
	 * Entry point for the whole edit. It stores its arguments in the static fields, which the
	 * other methods read, so tomcatChanges, dravavikChanges and databaseChanges see null values
	 * unless this runs first.
	 */
	public static void Changes(String dir, String buildDir, String jre, String start, String stop, String db , String customdb, String analyticsdb, String remote, String host)
	{
		installDir = dir;
		jreHome = jre;
		startPort = start;
		stopPort = stop;
		DB = db;
		customDB = customdb;
		analyticsDB = analyticsdb;
		remoteDir = remote;
		sshHost = host;
	
		// Copies the contents of the build tree into installDir, recursing through subdirectories;
		// files already there with the same names are overwritten.
		copyFiles(buildDir,installDir);
		
		// The supporting files come from a SupportedFiles directory beside buildDir, reached
		// through the ".." element. RemoteInstall.bat lands one level above installDir rather than
		// inside it.
		copyFiles(buildDir+File.separator+".."+File.separator+"SupportedFiles"+File.separator+"DravaVikRemoteInstaller.jar",installDir+File.separator+"DravaVikRemoteInstaller.jar");
		copyFiles(buildDir+File.separator+".."+File.separator+"SupportedFiles"+File.separator+"jsch-0.1.41.jar",installDir+File.separator+"jsch-0.1.41.jar");
		copyFiles(buildDir+File.separator+".."+File.separator+"SupportedFiles"+File.separator+"RemoteUnzip.jar",installDir+File.separator+"RemoteUnzip.jar");
		copyFiles(buildDir+File.separator+".."+File.separator+"SupportedFiles"+File.separator+"RemoteInstall.bat",installDir+File.separator+".."+File.separator+"RemoteInstall.bat");
		// The rename to "services" has to happen before dravavikChanges and databaseChanges,
		// because both build their copy paths under installDir/services. If no "service" directory
		// exists, nothing is renamed.
		File f = new File(installDir+File.separator+"service");
		File newName = new File(installDir+File.separator+"services");
		if(f.isDirectory())
		f.renameTo(newName);
		// Order matters here. dravavikChanges fills the placeholders in the webapp's dbconfig.xml,
		// and databaseChanges then copies that edited file into the agent's conf directory.
		tomcatChanges();
		dravavikChanges();
		databaseChanges();
	}
	
	public static void tomcatChanges()
	{
		//start_dravavik.sh changes
		updateFile(installDir+File.separator+"tomcat"+File.separator+"bin"+File.separator+"start_dravavik.sh","$USER_INSTALL_DIR$",remoteDir);
		
		//stop_dravavik.sh changes
		updateFile(installDir+File.separator+"tomcat"+File.separator+"bin"+File.separator+"stop_dravavik.sh","$USER_INSTALL_DIR$",remoteDir);
		
		//server.xml changes
		updateFile(installDir+File.separator+"tomcat"+File.separator+"conf"+File.separator+"server.xml","$STARTUP_PORT$",startPort);
		// updateFile reads and rewrites the whole file on each call, so server.xml is rewritten
		// three times, once per placeholder. An existing file is rewritten even when its
		// placeholder is absent.
		updateFile(installDir+File.separator+"tomcat"+File.separator+"conf"+File.separator+"server.xml","$SHUTDOWN_PORT$",stopPort);
		updateFile(installDir+File.separator+"tomcat"+File.separator+"conf"+File.separator+"server.xml","$USER_INSTALL_DIR$",remoteDir);
		
		//context.xml changes
		updateFile(installDir+File.separator+"tomcat"+File.separator+"conf"+File.separator+"context.xml","$USER_INSTALL_DIR$",remoteDir);
		
		updateFile(installDir+File.separator+"tomcat"+File.separator+"bin"+File.separator+"service_DravaVik.sh","$USER_INSTALL_DIR$",remoteDir);
		// jreHome is used only here, for $TOMCAT_JAVA_HOME$ in catalina.sh.
		updateFile(installDir+File.separator+"tomcat"+File.separator+"bin"+File.separator+"catalina.sh","$TOMCAT_JAVA_HOME$",jreHome);
		System.out.println("tomcat changes");
	
	}
	
	/**
	 * Fills the placeholders in the webapp's quartz.properties and dbconfig.xml, then exchanges
	 * jars between the dravavik webapp and the DravaVikAgent webapp under services. $DB_PORT$ in
	 * quartz.properties gets the fixed value 5680, while the same placeholder in dbconfig.xml gets
	 * the DB argument.
	 */
	public static void dravavikChanges()
	{
			//quartz.properties changes
			updateFile(installDir+File.separator+"tomcat"+File.separator+"webapps"+File.separator+"dravavik"+File.separator+"quartz.properties","$DB_PORT$",5680+"");
			
			//dbconfig.xml changes
			updateFile(installDir+File.separator+"tomcat"+File.separator+"webapps"+File.separator+"dravavik"+File.separator+"WEB-INF"+File.separator+"dbconfig.xml","$SSH_HOSTNAME$",sshHost);
			updateFile(installDir+File.separator+"tomcat"+File.separator+"webapps"+File.separator+"dravavik"+File.separator+"WEB-INF"+File.separator+"dbconfig.xml","$DB_PORT$",DB);
			updateFile(installDir+File.separator+"tomcat"+File.separator+"webapps"+File.separator+"dravavik"+File.separator+"WEB-INF"+File.separator+"dbconfig.xml","$CUSTOMTAG_PORT$",customDB);
			updateFile(installDir+File.separator+"tomcat"+File.separator+"webapps"+File.separator+"dravavik"+File.separator+"WEB-INF"+File.separator+"dbconfig.xml","$ANALYTICS_PORT$",analyticsDB);
			
			//copy DravaVikCommonAgent.jar
			copyFiles(installDir+File.separator+"services"+File.separator+"DravaVikAgent"+File.separator+"webapps"+File.separator+"agentqueryio"+File.separator+"WEB-INF"+File.separator+"lib"+File.separator+"DravaVikCommonAgent.jar",installDir+File.separator+"tomcat"+File.separator+"webapps"+File.separator+"dravavik"+File.separator+"WEB-INF"+File.separator+"lib"+File.separator+"DravaVikCommonAgent.jar");

			//copy DravaVikCommon.jar
			copyFiles(installDir+File.separator+"services"+File.separator+"DravaVikAgent"+File.separator+"webapps"+File.separator+"agentqueryio"+File.separator+"WEB-INF"+File.separator+"lib"+File.separator+"DravaVikCommon.jar",installDir+File.separator+"tomcat"+File.separator+"webapps"+File.separator+"dravavik"+File.separator+"WEB-INF"+File.separator+"lib"+File.separator+"DravaVikCommon.jar");


			// These copies run the other way from the two above: from the dravavik webapp's lib
			// into the agent webapp's lib.
			copyFiles(installDir+File.separator+"tomcat"+File.separator+"webapps"+File.separator+"dravavik"+File.separator+"WEB-INF"+File.separator+"lib"+File.separator+"spring-2.5.4.jar",installDir+File.separator+"services"+File.separator+"DravaVikAgent"+File.separator+"webapps"+File.separator+"agentqueryio"+File.separator+"WEB-INF"+File.separator+"lib"+File.separator+"spring-2.5.4.jar");
			// If a source jar is absent, its copy is skipped without any message, because
			// copyFiles does nothing for a missing plain file.
			copyFiles(installDir+File.separator+"tomcat"+File.separator+"webapps"+File.separator+"dravavik"+File.separator+"WEB-INF"+File.separator+"lib"+File.separator+"spring-modules-validation_0.9.jar",installDir+File.separator+"services"+File.separator+"DravaVikAgent"+File.separator+"webapps"+File.separator+"agentqueryio"+File.separator+"WEB-INF"+File.separator+"lib"+File.separator+"spring-modules-validation_0.9.jar");
			copyFiles(installDir+File.separator+"tomcat"+File.separator+"webapps"+File.separator+"dravavik"+File.separator+"WEB-INF"+File.separator+"lib"+File.separator+"spring-security-core-2.0.2.jar",installDir+File.separator+"services"+File.separator+"DravaVikAgent"+File.separator+"webapps"+File.separator+"agentqueryio"+File.separator+"WEB-INF"+File.separator+"lib"+File.separator+"spring-security-core-2.0.2.jar");
			copyFiles(installDir+File.separator+"tomcat"+File.separator+"webapps"+File.separator+"dravavik"+File.separator+"WEB-INF"+File.separator+"lib"+File.separator+"spring-security-taglibs-2.0.2.jar",installDir+File.separator+"services"+File.separator+"DravaVikAgent"+File.separator+"webapps"+File.separator+"agentqueryio"+File.separator+"WEB-INF"+File.separator+"lib"+File.separator+"spring-security-taglibs-2.0.2.jar");
			copyFiles(installDir+File.separator+"tomcat"+File.separator+"webapps"+File.separator+"dravavik"+File.separator+"WEB-INF"+File.separator+"lib"+File.separator+"spring-web_2.5.4.jar",installDir+File.separator+"services"+File.separator+"DravaVikAgent"+File.separator+"webapps"+File.separator+"agentqueryio"+File.separator+"WEB-INF"+File.separator+"lib"+File.separator+"spring-web_2.5.4.jar");
			copyFiles(installDir+File.separator+"tomcat"+File.separator+"webapps"+File.separator+"dravavik"+File.separator+"WEB-INF"+File.separator+"lib"+File.separator+"spring-webmvc-2.5.4.jar",installDir+File.separator+"services"+File.separator+"DravaVikAgent"+File.separator+"webapps"+File.separator+"agentqueryio"+File.separator+"WEB-INF"+File.separator+"lib"+File.separator+"spring-webmvc-2.5.4.jar");
			//copy tika-app-1.2-modified.jar
			copyFiles(installDir+File.separator+"services"+File.separator+"DravaVikServers"+File.separator+"lib"
				+File.separator+"tika-app-1.2-modified.jar",installDir+File.separator+"demo"
				+File.separator+"tika-app-1.2-modified.jar");
			
			System.out.println("dravavik changes");
			
	}
	
	/**
	 * Points the database start scripts at remoteDir and gives the agent webapp the same
	 * dbconfig.xml the dravavik webapp uses. That copy overwrites any dbconfig.xml already in the
	 * agent's conf directory.
	 */
	public static void databaseChanges()
	{
		//startdatabase.bat changes
		updateFile(installDir+File.separator+"database"+File.separator+"startdatabase.bat","$USER_INSTALL_DIR$",remoteDir);
		
		//startdatabase.sh changes
		updateFile(installDir+File.separator+"database"+File.separator+"startdatabase.sh","$USER_INSTALL_DIR$",remoteDir);
	
		//copy dbconfig.xml
		copyFiles(installDir+File.separator+"tomcat"+File.separator+"webapps"+File.separator+"dravavik"+File.separator+"WEB-INF"+File.separator+"dbconfig.xml",installDir+File.separator+"services"+File.separator+"DravaVikAgent"+File.separator+"webapps"+File.separator+"agentqueryio"+File.separator+"conf"+File.separator+"dbconfig.xml");
		
		System.out.println("database changes");
	}
	
	/**
	 * Copies a single file, or a whole directory tree, from sourceL to target. Any exception is
	 * printed and swallowed, so the caller carries on even when a copy fails partway.
	 */
	public static void copyFiles(String sourceL, String target)
	{
		try
		{
			File sourceLocation = new File(sourceL);
			File targetLocation = new File(target);
			if (sourceLocation.isDirectory()) {
				if (!targetLocation.exists()) {
					// mkdir creates only the last path element, so the target's parent must
					// already exist for the files below to be written.
					targetLocation.mkdir();
				}

				File[] files = sourceLocation.listFiles();

				for (File file : files) {

					// Plain files are streamed in 1024-byte chunks. Subdirectories recurse with
					// the joined source and target paths, so the tree is rebuilt one level at a
					// time.
					if (!file.isDirectory()) {
						try (InputStream in = new FileInputStream(file);
								OutputStream out = new FileOutputStream(targetLocation
								+ File.separator + file.getName())) {

						// Copy the bits from input stream to output stream
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
						}

					} else {
						copyFiles( sourceL + File.separator
								+ file.getName(), targetLocation + File.separator
								+ file.getName());
					}
				}

			} else {
				// A source that does not exist is skipped with no message. An existing target is
				// truncated by FileOutputStream and then replaced.
				if (sourceLocation.exists()) {
					if (!targetLocation.exists()) {
						targetLocation.createNewFile();
					}
					FileChannel source = null;
					FileChannel destination = null;

					try {
					source = new FileInputStream(sourceLocation).getChannel();
					destination = new FileOutputStream(targetLocation)
							.getChannel();

					if (destination != null && source != null) {
						// Requests all source.size() bytes, written from offset 0 of the target
						// file.
						destination.transferFrom(source, 0, source.size());
					}
					} finally {
					// Both channels are closed in finally, so the file handles are released even
					// when the transfer throws.
					if (source != null) {
						source.close();
					}
					if (destination != null) {
						destination.close();
					}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces every occurrence of searchValue on each line and writes the file back in place. A
	 * file that does not exist is left alone; a read or write error is thrown and stops the install.
	 */
	public static void updateFile(String path, String searchValue, String replaceValue)
	{
		BufferedWriter bw = null;
		FileWriter fwrite = null;
		FileReader fr = null;
		BufferedReader br = null;
		File file = null ;
		String content = "" ;
		try 
		{
			file = new File(path);
			if (file.exists()) 
			{
				fr = new FileReader(file);
				br = new BufferedReader(fr);
				String line;
				// readLine drops each line terminator and the loop appends \n, so the file is
				// written back with LF endings, CRLF included, plus a trailing newline. For
				// example, "port=$DB_PORT$" with replaceValue "5432" becomes "port=5432\n".
				while((line = br.readLine())!=null) 
				{
					// String.replace substitutes every occurrence on the line. It throws
					// NullPointerException when replaceValue is null and the placeholder is
					// present, and the catch below rethrows that as a RuntimeException.
					if(line.contains(searchValue))
						line = line.replace(searchValue,replaceValue);
					// The whole file is held in memory as one String, built by repeated
					// concatenation.
					content+=line+"\n";
				}
				// The reader is closed before the FileWriter opens, because opening a FileWriter
				// truncates the file being read.
				br.close();
				fr.close();
				fwrite = new FileWriter(file);
				bw = new BufferedWriter(fwrite);
				bw.write(content);
				bw.close();
			}
		}
		catch (Exception e) {
		throw new RuntimeException(e);
	}
	finally{
		try {
			if (br != null)
				br.close();
			bw.close();
			fwrite.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	}
	
	public static void main(String args[])
	{
		// The arguments, in order, are install dir, build dir, JRE home, startup port, shutdown
		// port, DB port, custom-tag port, analytics port, remote dir and SSH host. Any other
		// argument count does nothing and prints no message.
		if(args.length==10)
		{
			Changes(args[0], args[1],args[2],args[3],args[4],args[5],args[6],args[7],args[8],args[9]);
		}
	}
}
