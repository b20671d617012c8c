package com.belraria.oasis.activerecord;

/**
 * A find given as SQL text by a query helper. When the find statement ends in "LIMIT ? OFFSET ?",
 * the last two parameters are the limit and the offset and getParams fills them in.
 */
public class SqlFindString extends SqlFindStatement {

	@Override
	public Object[] getParams() {
		if (params != null && params.length >= 2 && findStatement != null
				&& findStatement.trim().toUpperCase().endsWith("LIMIT ? OFFSET ?")) {
			params[params.length - 2] = limit;
			params[params.length - 1] = offset;
		}
		return params;
	}
}
