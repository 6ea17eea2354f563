package com.torravio.webpages;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads web pages (.wpx). The parser honours the encoding that the file declares.
 */
public class WebPageXml {
	/**
	 * Input that is not well-formed XML throws.
	 */
	public static WebPage parse(InputStream in) throws Exception {
		// The stream is handed over as bytes, so its declared encoding decides decoding.
		return new WebPage(DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().parse(in));
	}
}
