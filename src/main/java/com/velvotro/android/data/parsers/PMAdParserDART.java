package com.velvotro.android.data.parsers;

import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a DART ad, &lt;ad&gt;&lt;image&gt;url&lt;/image&gt;&lt;click&gt;url&lt;/click&gt;&lt;text&gt;…&lt;/text&gt;&lt;/ad&gt;,
 * into a Hashtable of its child elements.
 */
public class PMAdParserDART {

	private final InputStream mInput;

	public PMAdParserDART(InputStream input) {
		mInput = input;
	}

	/** The ad, or null when the answer holds no ad. */
	public Hashtable parse() throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(mInput).getDocumentElement();
		if (!root.getNodeName().equals("ad")) return null;
		Hashtable<String, String> ad = new Hashtable<String, String>();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				ad.put(n.getNodeName(), n.getTextContent().trim());
			}
		}
		return ad.isEmpty() ? null : ad;
	}
}
