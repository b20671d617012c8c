package com.belraria.oasis.activerecord;

/** A subclass of RuleNote with a column of its own, for queries on a class not stored yet. */
public class RuleSubNote extends RuleNote {
	static final long serialVersionUID = 1L;
	/**
	 * Only the subclass has this column, so the shared table lacks it until a subclass row is
	 * saved.
	 */
	public String extra;

	public RuleSubNote() {
	}
}
