package com.belraria.oasis.activerecord;

/** A plain model for the ORM rule tests; it has no migration method, so a version change purges it. */
public class RuleNote extends ActiveRecordBase {
	/**
	 * This is compared with the version in _Class; storeOldVersion sets that to 0 so the two
	 * differ.
	 */
	static final long serialVersionUID = 1L;
	public String title;
	public long count;

	public RuleNote() {
	}
}
