package com.belraria.oasis.activerecord;

/**
 * A find given as SQL text by a query helper. When the find statement has "LIMIT ? OFFSET ?" (also
 * numbered, or in a sub-select), the last two parameters are the limit and the offset and getParams
 * fills them in.
 */
public class SqlFindString extends SqlFindStatement {

	@Override
	public Object[] getParams() {
		// The text is upper-cased so a lowercase "limit ? offset ?" also matches. (?s) lets '.'
		// match across line breaks, and \d* allows numbered marks such as ?3.
		if (params != null && params.length >= 2 && findStatement != null
				&& findStatement.toUpperCase().matches("(?s).*LIMIT \\?\\d* OFFSET \\?\\d*.*")) {
			// Writes into the params array in place.
			params[params.length - 2] = limit;
			params[params.length - 1] = offset;
		}
		return params;
	}
}
