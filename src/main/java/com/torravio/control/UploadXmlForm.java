/*
 * Stores an XML form file's text in TFORMATOXML on one connection, keyed by subsystem, transaction
 * and version taken from the file name. As with reports, a row whose fhasta equals a fixed
 * far-future date is the current one. saveForm expires it with the current time before inserting
 * the new current row. getXmlClass supplies the class name written with each row and is the hook
 * subclasses override.
 */
package com.torravio.control;

import com.torravio.util.Debug;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import org.apache.commons.io.FileUtils;

public class UploadXmlForm implements Uploader {
	public void process(Connection conn, File file) {
		try {
			// Failures, including malformed names, are logged here rather than rethrown, so the
			// caller's loop over connections continues.
			String xmldata = FileUtils.readFileToString(file, "ISO-8859-1");
			saveForm(conn, file.getName(), xmldata);
		} catch (Exception e) {
			Debug.error(e);
		}
	}

	protected void saveForm(Connection conn, String filename, String pXmlData)
			throws SQLException, ClassNotFoundException {
		// Fixed character positions give the key, e.g. AB123401.xml yields subsystem AB,
		// transaction 1234, version 01; a name under eight characters throws.
		String subsystem = filename.substring(0, 2);
		String transaction = filename.substring(2, 6);
		String version = filename.substring(6, 8);

		ResultSet rset = readForm(conn, subsystem, transaction, version);
		try {
			// The previous current row is closed before the new one takes its place, so the key
			// keeps one far-future row after a successful save.
			if (rset.next()) {
				expireForm(conn, subsystem, transaction, version);
				insertForm(conn, subsystem, transaction, version, pXmlData);
			} else {
				insertForm(conn, subsystem, transaction, version, pXmlData);
			}
		} finally {
			rset.close();
		}
	}

	private ResultSet readForm(Connection conn, String subsystem,
			String transaction, String version) throws SQLException {
		String sentence = "select * from tformatoxml"
				+ " where csubsistema = ?"
				+ " and ctransaccion = ?"
				+ " and versiontransaccion = ?"
				+ " and fhasta = ?";
		PreparedStatement ps = conn.prepareStatement(sentence);
		ps.setString(1, subsystem);
		ps.setString(2, transaction);
		ps.setString(3, version);
		java.sql.Date expiredate = java.sql.Date.valueOf("2999-12-31");
		ps.setTimestamp(4, new java.sql.Timestamp(expiredate.getTime()));

		// The statement closes when saveForm closes the result set in its finally block.
		ps.closeOnCompletion();
		return ps.executeQuery();
	}

	private void insertForm(Connection conn, String subsystem,
			String transaction, String version, String xmlData)
			throws SQLException {
		String sentence = "Insert into TFORMATOXML values"
				+ " ('ES',2,?,?,?,?,?,?,null,?,0)";
		PreparedStatement ps = conn.prepareStatement(sentence);

		// Parametros subsistema, transaccion y version
		ps.setString(1, subsystem);
		ps.setString(2, transaction);
		ps.setString(3, version);
		java.sql.Date expiredate = java.sql.Date.valueOf("2999-12-31");
		ps.setTimestamp(4, new java.sql.Timestamp(expiredate.getTime()));
		Calendar cal = Calendar.getInstance();
		ps.setTimestamp(5, new java.sql.Timestamp(cal.getTime().getTime()));

		// XML Data
		Reader reader = new StringReader(xmlData);
		int readerLength = xmlData.length();
		// Uses the string's character count, because setCharacterStream takes a length in
		// characters.
		ps.setCharacterStream(6, reader, readerLength);

		ps.setString(7, getXmlClass());

		try {
			ps.execute();
		} finally {
			ps.close();
		}
	}

	/**
	 * Default class name stored with plain forms; UploadWebPage overrides it.
	 */
	protected String getXmlClass() {
		return "com.TorraVio.xml.Formas.Formulario";
	}

	private void expireForm(Connection conn, String subsystem,
			String transaction, String version) throws SQLException {
		String sentence = "Update TFORMATOXML set fhasta = ?"
				+ " where csubsistema = ?"
				+ " and ctransaccion = ?"
				+ " and versiontransaccion = ?"
				+ " and fhasta = ?";
		PreparedStatement ps = conn.prepareStatement(sentence);

		Calendar cal = Calendar.getInstance();
		ps.setTimestamp(1, new java.sql.Timestamp(cal.getTime().getTime()));
		ps.setString(2, subsystem);
		ps.setString(3, transaction);
		ps.setString(4, version);
		java.sql.Date expiredate = java.sql.Date.valueOf("2999-12-31");
		ps.setTimestamp(5, new java.sql.Timestamp(expiredate.getTime()));

		try {
			ps.execute();
		} finally {
			ps.close();
		}
	}

}
