/*
 * Sets up a fresh local Subversion repository for each test, commits files written in ISO-8859-1,
 * and runs Main on the working copy with the new revision number. The test then reads both
 * PostgreSQL databases back through plain JDBC. Each test depends on setUp running first, because
 * setUp empties the two tables and creates the checkout that commit and publish write to. The row
 * counts asserted here show what Main is expected to store: one row per published version, with
 * only the newest version carrying the LIVE fhasta.
 */
package com.torravio.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.jasperreports.engine.JRStaticText;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.xml.sax.InputSource;

/**
 * Commits files to a local Subversion repository and publishes the revision through Main into
 * the two test databases of src/test/resources/connections.properties.
 */
public class MainTest {
	private static final String[] DATABASES = { "publicador_test1", "publicador_test2" };

	/**
	 * Rows whose fhasta equals this value are treated as the current version by the queries below.
	 */
	private static final Timestamp LIVE = Timestamp.valueOf("2999-12-31 00:00:00");

	private static final String LIVE_FORMS = "select csubsistema, ctransaccion,"
			+ " versiontransaccion, clasexml, xml from tformatoxml where fhasta = ?";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SVNClientManager manager = SVNClientManager.newInstance();

	private File wc;

	@Before
	public void setUp() throws Exception {
		// Both tables are emptied before every test, so the row counts asserted later start from
		// zero.
		for (String db : DATABASES) {
			query(db, "delete from tformatoxml");
			query(db, "delete from tformatoreportejasper");
		}
		// Each test gets its own repository under the temporary folder, checked out at HEAD into
		// wc.
		SVNURL url = SVNRepositoryFactory.createLocalRepository(tmp.newFolder("repo"), true, false);
		wc = tmp.newFolder("wc");
		manager.getUpdateClient().doCheckout(url, wc, SVNRevision.HEAD, SVNRevision.HEAD,
				SVNDepth.INFINITY, false);
	}

	@Test
	public void publishesReportToEveryDatabase() throws Exception {
		// The unclosed "<jasperReport" file is published together with saldo, so the total of 2
		// rows asserted later means it added nothing.
		publish(commit("formularios/saldo.jrxml", report("Número"), "formularios/roto.jrxml",
				"<jasperReport"));
		publish(commit("formularios/saldo.jrxml", report("Número 2")));
		for (String db : DATABASES) {
			// Two publishes of saldo give two versions, of which only one may still be live.
			assertEquals(2, query(db, "select * from tformatoreportejasper").size());
			List<Object[]> live = query(db, "select reporte, fuente from tformatoreportejasper"
					+ " where cformatoreporte = ? and fhasta = ?", "saldo", LIVE);
			assertEquals(1, live.size());
			JasperReport compiled = (JasperReport) JRLoader
					.loadObject(new ByteArrayInputStream((byte[]) live.get(0)[0]));
			// The compiled report's title text must come from the second commit, not the first.
			assertEquals("Número 2", ((JRStaticText) compiled.getTitle().getElements()[0]).getText());
			// The source column keeps the committed jrxml text unchanged.
			assertEquals(report("Número 2"), live.get(0)[1]);
		}
	}

	@Test
	public void publishesFormKeyedByName() throws Exception {
		String form = "<formulario titulo=\"Año\"/>";
		publish(commit("formularios/01002301.xml", "<formulario/>", "formularios/f.xml", form));
		publish(commit("formularios/01002301.xml", form));
		// The two versions of 01002301.xml are the only rows, so f.xml is expected to add none.
		assertEquals(2, query(DATABASES[0], "select * from tformatoxml").size());
		List<Object[]> rows = query(DATABASES[0], LIVE_FORMS, LIVE);
		assertEquals(1, rows.size());
		// The name 01002301 is expected to map to "01", "0023", "01" as subsystem, transaction and
		// version.
		assertEquals(Arrays.asList("01", "0023", "01", "com.TorraVio.xml.Formas.Formulario", form),
				Arrays.asList(rows.get(0)));
	}

	@Test
	public void publishesParsedWebPage() throws Exception {
		String page = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
				+ "<pagina titulo=\"Página\"><campo nombre=\"a\">\n <valor/></campo></pagina>";
		// The second page is not well-formed, so WebPageXml.parse throws and only one row is
		// expected.
		publish(commit("formularios/02003302.wpx", page, "formularios/02003303.wpx", "<pagina>"));
		List<Object[]> rows = query(DATABASES[0], LIVE_FORMS, LIVE);
		assertEquals(1, rows.size());
		assertEquals(Arrays.asList("02", "0033", "02", "com.torravio.webpages.WebPage"),
				Arrays.asList(rows.get(0)).subList(0, 4));
		// The stored XML is re-serialized by WebPage.toStringXml, so the check compares element
		// trees rather than exact text.
		assertTrue(parse(page).isEqualNode(parse((String) rows.get(0)[4])));
	}

	@Test
	public void storesNothingForSqlOtherPathsOrOtherRevisions() throws Exception {
		// This revision is committed but never published, so its form must not appear.
		commit("formularios/01002301.xml", "<formulario/>");
		publish(commit("sql/modelo/a.sql", "select 1;", "sql/parametrizacion/b.txt", "x",
				"otros/01002302.xml", "<formulario/>", "formularios/c.txt", "x"));
		for (String db : DATABASES) {
			assertEquals(0, query(db, "select * from tformatoxml").size());
			assertEquals(0, query(db, "select * from tformatoreportejasper").size());
		}
	}

	private static String report(String text) {
		// The declared encoding matches the one commit writes with, so accented text such as
		// "Número" survives.
		return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<jasperReport"
				+ " xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"saldo\""
				+ " pageWidth=\"595\" pageHeight=\"842\" columnWidth=\"555\"><title><band height=\"20\">"
				+ "<staticText><reportElement x=\"0\" y=\"0\" width=\"100\" height=\"20\"/>"
				+ "<text><![CDATA[" + text + "]]></text></staticText></band></title></jasperReport>";
	}

	private static org.w3c.dom.Element parse(String xml) throws Exception {
		// Parsing from a StringReader means the already decoded characters are used and the
		// declared encoding plays no part.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	/**
	 * Writes each path with the content after it, in ISO-8859-1, and commits them all.
	 */
	private long commit(String... files) throws Exception {
		// Arguments alternate between path and content, so an odd count fails on files[n + 1].
		// writeStringToFile creates any missing parent folders.
		for (int n = 0; n < files.length; n += 2) {
			FileUtils.writeStringToFile(new File(wc, files[n]), files[n + 1], "ISO-8859-1");
		}
		// Adding recursively from the working-copy root picks up every new file, while files
		// already under version control are simply committed as modified.
		manager.getWCClient().doAdd(new File[] { wc }, true, false, false, SVNDepth.INFINITY,
				false, false, true);
		return manager.getCommitClient().doCommit(new File[] { wc }, false, "test", null, null,
				false, false, SVNDepth.INFINITY).getNewRevision();
	}

	private void publish(long rev) {
		Main.main(new String[] { wc.getAbsolutePath(), String.valueOf(rev) });
	}

	private static List<Object[]> query(String db, String sql, Object... params) throws Exception {
		List<Object[]> rows = new ArrayList<Object[]>();
		// The connection is closed when the block ends, including on the early return.
		try (Connection conn = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + db,
				"publicador", "publicador")) {
			PreparedStatement ps = conn.prepareStatement(sql);
			for (int n = 0; n < params.length; n++) {
				ps.setObject(n + 1, params[n]);
			}
			// execute returns false for statements without a result set, such as the deletes in
			// setUp, which yield an empty list.
			if (!ps.execute()) {
				return rows;
			}
			ResultSet rs = ps.getResultSet();
			while (rs.next()) {
				Object[] row = new Object[rs.getMetaData().getColumnCount()];
				for (int n = 0; n < row.length; n++) {
					row[n] = rs.getObject(n + 1);
				}
				rows.add(row);
			}
		}
		return rows;
	}
}
