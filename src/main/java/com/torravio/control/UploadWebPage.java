/*
 * Parses a page file with WebPageXml, serializes it back to XML and stores it through the
 * inherited form logic, tagging each row with the WebPage class name.
 */
package com.torravio.control;

import com.torravio.util.Debug;
import com.torravio.webpages.WebPage;
import com.torravio.webpages.WebPageXml;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;

public class UploadWebPage extends UploadXmlForm {
	@Override
	public void process(Connection conn, File file) {
		try {
			WebPage webPage = WebPageXml.parse(new FileInputStream(file));
			saveForm(conn, file.getName(), webPage.toStringXml());
		} catch (Exception e) {
			Debug.error(e);
		}
	}

	protected String getXmlClass() {
		return WebPage.class.getName();
	}
}
