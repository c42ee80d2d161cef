/*
 * Escapes and unescapes the HTML special characters ampersand, both quotes, less-than and
 * greater-than through one shared in-place replace loop; clearCRLF turns newlines into break tags.
 */
package com.jaldevan.secure.email.utils;

public class HtmlUtils {

	public static final String AMPERSAND = "&";
	public static final String SINGLE_QUOT = "'";
	public static final String LESS_THAN = "<";
	public static final String GREATER_THAN = ">";
	public static final String QUOT = "\"";
	public static final String NEW_LINE = "\n";

	public static final String AMPERSAND_HTML = "&amp;";
	public static final String SINGLE_QUOT_HTML = "&#039;";
	public static final String LESS_THAN_HTML = "&lt;";
	public static final String GREATER_THAN_HTML = "&gt;";
	public static final String QUOT_HTML = "&quot;";
	public static final String NEW_LINE_HTML = "<br />";

	private HtmlUtils() {
	}

	public static String fromHtml(String html) {
		StringBuilder text = new StringBuilder(html);

		replaceAll(text, SINGLE_QUOT_HTML, SINGLE_QUOT);
		replaceAll(text, QUOT_HTML, QUOT);
		replaceAll(text, LESS_THAN_HTML, LESS_THAN);
		replaceAll(text, GREATER_THAN_HTML, GREATER_THAN);
		// Decoded last so that an escaped entity is not decoded twice
		replaceAll(text, AMPERSAND_HTML, AMPERSAND);

		return text.toString();
	}

	public static String toHtml(String text) {
		StringBuilder html = new StringBuilder(text);

		// Ampersands go first so the ones added by later entities are not escaped again; doing
		// them last would turn "<" into "&amp;lt;".
		replaceAll(html, AMPERSAND, AMPERSAND_HTML);
		replaceAll(html, SINGLE_QUOT, SINGLE_QUOT_HTML);
		replaceAll(html, QUOT, QUOT_HTML);
		replaceAll(html, LESS_THAN, LESS_THAN_HTML);
		replaceAll(html, GREATER_THAN, GREATER_THAN_HTML);

		return html.toString();
	}

	public static String clearCRLF(String text) {
		StringBuilder html = new StringBuilder(text);

		replaceAll(html, NEW_LINE, NEW_LINE_HTML);

		return html.toString();
	}

	private static void replaceAll(StringBuilder builder, String from, String to) {
		int index = builder.indexOf(from);

		while (index != -1) {
			builder.replace(index, index + from.length(), to);
			// Scanning resumes after the inserted text, so a replacement that contains the search
			// text, such as "&" to "&amp;", is not replaced again and the loop ends.
			index += to.length(); // Move to the end of the replacement
			index = builder.indexOf(from, index);
		}
	}
}
