package com.inet.search.core.extraction.html;

import com.inet.search.core.extraction.HeaderMetaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.htmlparser.Parser;
import org.htmlparser.beans.StringBean;
import org.htmlparser.util.ParserException;

/**
 * Reads the text out of HTML and turns plain text into HTML, through the htmlparser library.
 */
public class HTMLParser {

	/**
	 * @param in the HTML
	 * @param enc the encoding of the stream
	 * @return the text of the page, without tags, scripts and styles
	 * @throws ParserException if the page can not be read or parsed
	 * @throws UnsupportedEncodingException if the encoding is not known
	 */
	public static String extractText(InputStream in, String enc) throws ParserException, UnsupportedEncodingException {
		// The whole stream is read into a String first, and enc is used both to decode it and as
		// the parser's encoding.
		return extractText(read(in, enc), enc);
	}

	/**
	 * @param html the HTML
	 * @param enc the encoding of the page
	 * @return the text of the page, without tags, scripts and styles
	 * @throws ParserException if the page can not be parsed
	 */
	public static String extractText(String html, String enc) throws ParserException {
		// A null page is parsed as an empty one, so it yields empty text rather than an exception.
		Parser parser = Parser.createParser(html == null ? "" : html, enc);
		StringBean text = new StringBean();
		// Link URLs are left out, non-breaking spaces become ordinary spaces, and runs of
		// whitespace are collapsed.
		text.setLinks(false);
		text.setReplaceNonBreakingSpaces(true);
		text.setCollapse(true);
		parser.visitAllNodesWith(text);
		return text.getStrings();
	}

	/**
	 * @param in the HTML
	 * @param enc the encoding of the stream
	 * @return the header data of the page
	 * @throws ParserException if the page can not be read or parsed
	 * @throws UnsupportedEncodingException if the encoding is not known
	 */
	public static HeaderMetaData extractHeader(InputStream in, String enc) throws ParserException, UnsupportedEncodingException {
		// The page is parsed only so that malformed input throws; the header returned is always
		// empty.
		Parser.createParser(read(in, enc), enc).parse(null);
		return new HeaderMetaData();
	}

	/**
	 * @param text the plain text
	 * @param cssClass the style class of the element that holds the text
	 * @param style an inline style of that element, can be null
	 * @param charset the charset of the page
	 * @return an HTML page that shows the text with its line breaks
	 */
	public static String textToHtml(String text, String cssClass, String style, String charset) {
		StringBuilder html = new StringBuilder("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=");
		html.append(charset).append("\"></head><body><div class=\"").append(cssClass).append('"');
		if (style != null) {
			html.append(" style=\"").append(style).append('"');
		}
		html.append('>');
		// Characters are escaped one by one, so "a<b\nc" becomes "a&lt;b<br>\nc". A '\r' is copied
		// unchanged.
		for (char ch : text.toCharArray()) {
			switch (ch) {
				case '<': html.append("&lt;"); break;
				case '>': html.append("&gt;"); break;
				case '&': html.append("&amp;"); break;
				case '"': html.append("&quot;"); break;
				case '\n': html.append("<br>\n"); break;
				default: html.append(ch);
			}
		}
		return html.append("</div></body></html>").toString();
	}

	private static String read(InputStream in, String enc) throws ParserException, UnsupportedEncodingException {
		StringBuilder html = new StringBuilder();
		char[] buffer = new char[8192];
		try {
			// The stream is read to its end but not closed.
			Reader reader = new InputStreamReader(in, enc);
			for (int count; (count = reader.read(buffer)) > 0;) {
				html.append(buffer, 0, count);
			}
		} catch (UnsupportedEncodingException e) {
			throw e;
		} catch (IOException e) {
			throw new ParserException("Could not read the page", e);
		}
		return html.toString();
	}
}
