/*
 * Splits a query string into tokens, one per nextToken call. The object keeps a cursor into the
 * string between calls, so repeated calls read the string left to right until null comes back. A
 * quoted phrase comes out whole, with its quotes. A '+' or '-' comes out as a one-character token.
 * Any other run of characters ends at a blank, a quote, '+' or '-'. isOperator tells callers which
 * tokens are operator words or signs.
 */
package com.inet.search.core.query;

public class TermParser {

	public static final String AND1_OPERATOR = "AND";

	public static final String AND2_OPERATOR = "+";

	public static final String OR_OPERATOR = "OR";

	public static final String EXCLUDE1_OPERATOR = "EXOR";

	public static final String EXCLUDE2_OPERATOR = "-";

	public static final String NOT_OPERATOR = "NOT";

	public static final char SINGLE_QUOTE = '\'';

	public static final char DOUBLE_QUOTE = '\"';

	public static final char BLANK_CHAR = ' ';

	private String queryString = null;

	/**
	 * Index of the next character nextToken reads; it only moves forward until reset sets it back
	 * to zero.
	 */
	private int beginPosition = 0;

	public TermParser(String queryString) {
		super();
		this.queryString = queryString;
		this.beginPosition = 0;
	}

	/**
	 * For "foo -bar \"x y\"", successive calls return "foo", "-", "bar", "\"x y\"" and then null;
	 * an empty or all-blank string gives null at once.
	 */
	public String nextToken() {
		int lastChar = BLANK_CHAR;

		if (beginPosition > this.queryString.length() - 1)
			return null;

		while (beginPosition <= this.queryString.length() - 1
				&& (this.queryString.charAt(this.beginPosition) == BLANK_CHAR))
			this.beginPosition++;

		if (this.beginPosition > queryString.length() - 1)
			return null;

		int endPosition = this.beginPosition;

		if (this.queryString.charAt(endPosition) == DOUBLE_QUOTE) {

			// Points one past the closing quote, so the quotes stay in the token; when there is no
			// closing quote indexOf gives -1, which makes this 0.
			endPosition = this.queryString.indexOf(DOUBLE_QUOTE,
					this.beginPosition + 1) + 1;

			// unterminated quote: take the rest and close it
			if (endPosition == 0) {
				// The appended quote closes the phrase, so "\"ab" comes back as "\"ab\"".
				lastChar = DOUBLE_QUOTE;
				endPosition = this.queryString.length();
			}

		} else if (this.queryString.charAt(endPosition) == SINGLE_QUOTE) {

			endPosition = this.queryString.indexOf(SINGLE_QUOTE,
					this.beginPosition + 1) + 1;

			if (endPosition == 0) {
				lastChar = SINGLE_QUOTE;
				endPosition = this.queryString.length();
			}
		}

		else {
			// Stops on a delimiter or at the last index without testing beyond it, so the code
			// below decides whether the last character belongs to the token.
			while ((this.queryString.charAt(endPosition) != SINGLE_QUOTE)
					&& (this.queryString.charAt(endPosition) != DOUBLE_QUOTE)
					&& (this.queryString.charAt(endPosition) != BLANK_CHAR)
					&& (this.queryString.charAt(endPosition) != '+')
					&& (this.queryString.charAt(endPosition) != '-')
					&& (endPosition < this.queryString.length() - 1))
				endPosition++;

		}
		String targetString = null;

		// The scan did not move, so the token is the single '+' or '-' at the cursor, or a lone
		// character at the end of the string.
		if (endPosition == this.beginPosition
				&& beginPosition <= this.queryString.length() - 1) {
			targetString = this.queryString.substring(this.beginPosition,
					endPosition + 1);
			this.beginPosition = endPosition + 1;
		} else {
			// Only a blank at the final index is left out; any other final character is taken into
			// the token.
			if ((endPosition == queryString.length() - 1)
					&& (queryString.charAt(endPosition) != BLANK_CHAR)) {
				endPosition = endPosition + 1;
			}

			targetString = this.queryString.substring(this.beginPosition,
					endPosition);
			this.beginPosition = endPosition;
		}

		if (lastChar != BLANK_CHAR) {
			targetString += (char) lastChar;
		}
		return targetString.trim();
	}

	public void reset() {
		this.beginPosition = 0;
	}

	/**
	 * Compares the upper-cased token with the six operator constants, so "and", "Or" and "+" all
	 * count.
	 */
	public boolean isOperator(String token) {
		String tmp = token.toUpperCase();

		if (AND1_OPERATOR.equals(tmp)) {
			return true;
		}

		if (AND2_OPERATOR.equals(tmp)) {
			return true;
		}

		if (OR_OPERATOR.equals(tmp)) {
			return true;
		}

		if (NOT_OPERATOR.equals(tmp)) {
			return true;
		}

		if (EXCLUDE1_OPERATOR.equals(tmp)) {
			return true;
		}

		if (EXCLUDE2_OPERATOR.equals(tmp)) {
			return true;
		}

		return false;
	}

}
