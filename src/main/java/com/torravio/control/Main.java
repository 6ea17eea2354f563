/*
 * Finds the files changed in one Subversion revision of a working copy and pushes each supported
 * one into every configured database. The static block loads parallel connection settings, and
 * main opens one JDBC connection per name. It then asks SVNKit for the diff status between the
 * revision and its predecessor. Each changed file gets a path relative to the working copy,
 * process picks an Uploader from that path, and upload runs it once per open connection.
 */
package com.torravio.control;

import com.torravio.util.Debug;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.wc.ISVNDiffStatusHandler;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNDiffStatus;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class Main {
	/**
	 * Keyed by conn.name and filled only by openConnections, so it holds entries only for names
	 * whose driver loaded and whose connection opened.
	 */
	private static Map<String, Connection> conns = new HashMap<String, Connection>();

	/**
	 * Stays null if connections.properties could not be read, which main checks before opening
	 * anything.
	 */
	private static String[] names;

	private static Configuration config;

	static {
		try {
			config = new PropertiesConfiguration("connections.properties");
			names = config.getStringArray("conn.name");
		} catch (ConfigurationException e) {
			Debug.error(e);
		}
	}

	public static void main(String[] args) {
		// Expects exactly the working copy path and a revision; any other count prints usage and
		// exits.
		if (args.length != 2) {
			Debug
					.info("Usage: mvn exec:exec -Dfitbank.svn.wc_path=[REPO_PATH] -Dfitbank.svn.rev=[SVN_REV]");
			System.exit(1);
		}
		// connections.properties could not be read; the static block logged why.
		if (names == null) {
			System.exit(1);
		}

		System.out.println("Abriendo conexiones...");
		openConnections();

		System.out.println("Inicializando SVN...");
		FSRepositoryFactory.setup();

		SVNClientManager manager = SVNClientManager.newInstance(null, SVNWCUtil
				.createDefaultAuthenticationManager());

		final File wcPath = new File(args[0]);
		final SVNRevision rev = SVNRevision.parse(args[1]);
		// Diffs against the immediately preceding revision, e.g. revision 120 compares 119 with
		// 120, so only that commit's changes are seen.
		final SVNRevision prevRev = SVNRevision.create(rev.getNumber() - 1);
		System.out.println("Buscando archivos...");
		try {
			manager.getDiffClient().doDiffStatus(wcPath, prevRev, rev, rev,
					SVNDepth.INFINITY, true, new ISVNDiffStatusHandler() {
						public void handleDiffStatus(SVNDiffStatus diffStatus)
								throws SVNException {
							// Directories are skipped; only file entries reach process.
							if (diffStatus.getKind().equals(SVNNodeKind.FILE)) {
								// Strips the working copy prefix, with Pattern.quote keeping dots
								// or other regex characters in the path literal, so
								// /wc/formularios/a.xml becomes /formularios/a.xml.
								String path = diffStatus.getFile()
										.getAbsolutePath().replaceAll(
												"^"
														+ Pattern.quote(wcPath
																.getAbsolutePath()),
												"");
								process(path, diffStatus.getFile());
							}
						}
					});
		} catch (SVNException e) {
			Debug.error(e);
		}
	}

	public static void openConnections() {
		// Each conn.* key is read as a list by index n, so the nth class, URL, username and
		// password belong to the nth name.
		for (int n = 0; n < names.length; n++) {
			try {
				String name = names[n];
				Class.forName(config.getStringArray("conn.class")[n]);
				Connection conn = DriverManager.getConnection(config
						.getStringArray("conn.jdbcURL")[n], config
						.getStringArray("conn.username")[n], config
						.getStringArray("conn.password")[n]);
				// Each statement commits on its own, so an expire and the insert after it are
				// separate commits.
				conn.setAutoCommit(true);
				conns.put(name, conn);
			} catch (ClassNotFoundException e) {
				Debug.error(e);
			} catch (SQLException e) {
				Debug.error(e);
			}
		}
	}

	/**
	 * Matches the relative path with its leading slash. Files outside these patterns are ignored,
	 * and the two sql branches log the path without calling upload.
	 */
	private static void process(String path, File file) {
		if (path.matches("/sql/modelo/.*\\.(sql|txt)$")) {
			Debug.info("Procesando SQL de modelo: " + path);
		} else if (path.matches("/sql/parametrizacion/.*\\.(sql|txt)$")) {
			Debug.info("Procesando SQL de actualizaciones: " + path);
		} else if (path.matches("/formularios/.*\\.jrxml$")) {
			Debug.info("Procesando Reporte: " + path);
			upload(file, new UploadJasperReport());
		} else if (path.matches("/formularios/.*\\.xml$")) {
			Debug.info("Procesando Formulario fit2: " + path);
			upload(file, new UploadXmlForm());
		} else if (path.matches("/formularios/.*\\.wpx$")) {
			Debug.info("Procesando Formulario fit3: " + path);
			upload(file, new UploadWebPage());
		}
	}

	/**
	 * Runs the same uploader instance against each open connection in turn, in the HashMap's
	 * unspecified order.
	 */
	private static void upload(File file, Uploader uploader) {
		for (Connection conn : conns.values()) {
			uploader.process(conn, file);
		}
	}
}
