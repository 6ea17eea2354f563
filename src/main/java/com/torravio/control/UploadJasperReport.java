/*
 * Compiles a JasperReports source file and stores both the compiled bytes and the XML text in
 * TFORMATOREPORTEJASPER on one connection. A row whose fhasta equals a fixed far-future date
 * counts as the current version. If one exists for the report name, it is first closed by setting
 * fhasta to now, and then a new current row is inserted. process logs any failure along the way
 * without rethrowing it.
 */
package com.torravio.control;

import com.torravio.util.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import net.sf.jasperreports.engine.JasperCompileManager;

import org.apache.commons.io.FileUtils;

public class UploadJasperReport implements Uploader {

	public void process(Connection conn, File file) {
		try {
			// Read as ISO-8859-1, and compile encodes with the same charset, so the bytes handed
			// to the compiler match the file byte for byte.
			String xmldata = FileUtils.readFileToString(file, "ISO-8859-1");
			byte[] compiled = compile(xmldata);
			saveReport(conn, file.getName(), compiled, xmldata);
		} catch (Exception e) {
			Debug.error(e);
		}
	}

	private byte[] compile(String pSource) throws Exception {
		ByteArrayInputStream bin = new ByteArrayInputStream(pSource.getBytes("ISO-8859-1"));
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		JasperCompileManager.compileReportToStream(bin, bout);
		bout.close();
		bin.close();
		return bout.toByteArray();
	}

	private void saveReport(Connection conn, String filename, byte[] pCompiled,
			String pXmlSource) throws SQLException, ClassNotFoundException {

		// Drops the six-character .jrxml extension, e.g. ventas.jrxml becomes ventas; a name
		// shorter than six characters throws, and process logs it.
		filename = filename.substring(0, filename.length() - 6);

		// The result set only tests whether a current row exists, and closing it in finally also
		// closes its statement through closeOnCompletion.
		ResultSet rset = readReport(conn, filename);
		try {
			if (rset.next()) {
				expireReport(conn, filename);
				insertReport(conn, filename, pCompiled, pXmlSource);
			} else {
				insertReport(conn, filename, pCompiled, pXmlSource);
			}
		} finally {
			rset.close();
		}
	}

	private ResultSet readReport(Connection conn, String name)
			throws SQLException {
		String sentence = "select * from tformatoreportejasper"
				+ " where cformatoreporte = ?"
				+ " and fhasta = ?";
		PreparedStatement ps = conn.prepareStatement(sentence);
		ps.setString(1, name);
		java.sql.Date expiredate = java.sql.Date.valueOf("2999-12-31");
		ps.setTimestamp(2, new java.sql.Timestamp(expiredate.getTime()));
		ps.closeOnCompletion();
		return ps.executeQuery();
	}

	private void insertReport(Connection conn, String name, byte[] compiled,
			String xmlSource) throws SQLException {
		String sentence = "Insert into TFORMATOREPORTEJASPER values"
				+" ('ES',2,?,?,?,?,?,0)";
		PreparedStatement ps = conn.prepareStatement(sentence);

		// Parametros nombre y fechas
		ps.setString(1, name);
		java.sql.Date expiredate = java.sql.Date.valueOf("2999-12-31");
		ps.setTimestamp(2, new java.sql.Timestamp(expiredate.getTime()));
		Calendar cal = Calendar.getInstance();
		ps.setTimestamp(3, new java.sql.Timestamp(cal.getTime().getTime()));

		// Compiled report
		ByteArrayInputStream bais = new ByteArrayInputStream(compiled);
		// The length is the byte count of the compiled report.
		ps.setBinaryStream(4, bais, compiled.length);

		// XML source
		Reader reader = new StringReader(xmlSource);
		// Uses the string's character count, because setCharacterStream takes a length in
		// characters.
		int readerLength = xmlSource.length();
		ps.setCharacterStream(5, reader, readerLength);

		try {
			ps.execute();
		} finally {
			ps.close();
		}
	}

	private void expireReport(Connection conn, String name)
			throws SQLException {
		// Closes only the current row, whose fhasta is the far-future date, and closes it at the
		// present time, so earlier versions keep their own fhasta.
		String sentence = "Update TFORMATOREPORTEJASPER set fhasta = ?"
			+ " where cformatoreporte = ? and fhasta = ?";
		PreparedStatement ps = conn.prepareStatement(sentence);

		Calendar cal = Calendar.getInstance();
		ps.setTimestamp(1, new java.sql.Timestamp(cal.getTime().getTime()));
		ps.setString(2, name);
		java.sql.Date expiredate = java.sql.Date.valueOf("2999-12-31");
		ps.setTimestamp(3, new java.sql.Timestamp(expiredate.getTime()));

		try {
			ps.execute();
		} finally {
			ps.close();
		}
	}
}
