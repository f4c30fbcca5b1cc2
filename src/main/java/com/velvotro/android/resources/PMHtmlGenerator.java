/*
 * Builds article pages as strings. A framework read from a stream has its brace placeholders
 * replaced from a stub table and two ad tables, and the CSS is spliced into the finished page.
 */
package com.velvotro.android.resources;

import com.velvotro.android.config.PMStringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/** Fills the raw article and tweet frameworks and puts the CSS into a page. */
public class PMHtmlGenerator {

	/**
	 * The framework with {title}, {author}, {summary}, {publishTime}, {body}, {image}, {caption},
	 * {topAd} and {bottomAd} filled from the stub (its "body" holding the page), the image file and
	 * the two ads.
	 */
	public static String injectBodyIntoHtmlGeneric(Hashtable stub, String imageName, String caption, Hashtable topAd,
			Hashtable bottomAd, InputStream framework) {
		String html;
		try {
			html = PMStringHelper.inputStreamToString(framework);
		} catch (IOException e) {
			// If the framework can't be read, the page falls back to the body alone.
			html = "{body}";
		}
		// The body goes in last, so braces written inside an article's text are left as they are.
		return html.replace("{title}", field(stub, "title"))
				.replace("{author}", field(stub, "author"))
				.replace("{summary}", field(stub, "summary"))
				.replace("{publishTime}", PMStringHelper.getDate(field(stub, "publishTime"), false))
				.replace("{image}", imageName == null ? "" : "<img src=\"" + imageName + "\"/>")
				.replace("{caption}", imageName == null || caption == null ? "" : caption)
				.replace("{topAd}", adHtml(topAd))
				.replace("{bottomAd}", adHtml(bottomAd))
				.replace("{body}", field(stub, "body"));
	}

	/** The page with the CSS put before its head closes, or in front when it has no head. */
	public static String injectCSStoHtml(String html, StringBuffer css) {
		int head = html.indexOf("</head>");
		// Example: in "<html><head></head>" the tag starts at index 12, so the CSS lands between
		// "<head>" and "</head>".
		return head < 0 ? css + html : html.substring(0, head) + css + html.substring(head);
	}

	private static String adHtml(Hashtable ad) {
		if (ad == null) return "";
		return "<a href=\"" + field(ad, "click") + "\"><img src=\"" + field(ad, "image") + "\" alt=\"\"/>"
				+ field(ad, "text") + "</a>";
	}

	/**
	 * A missing key yields an empty string; the table itself must not be null.
	 */
	private static String field(Hashtable table, String key) {
		Object value = table.get(key);
		return value == null ? "" : value.toString();
	}
}
