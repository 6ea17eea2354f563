package com.torravio.webpages;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * A web page as parsed by WebPageXml.
 */
public class WebPage {
	private final Document document;

	WebPage(Document document) {
		this.document = document;
	}

	/**
	 * Writes the parsed page back out as XML.
	 */
	public String toStringXml() throws TransformerException {
		StringWriter writer = new StringWriter();
		// Each call builds a new identity transformer, so no transformer state is shared between
		// calls or threads.
		TransformerFactory.newInstance().newTransformer().transform(
				new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}
}
