package com.belraria.oasis.activerecord;

/**
 * Relationship based right side of a many-to-many; keeps a deprecated BelongsToAndHasMany view for
 * older callers.
 */
abstract class BelongsToAndHasManyBase<T extends ActiveRecordBase>
extends ManyToManyBase<T>
{
    BelongsToAndHasManyBase(Relationship<T> rel)
    {
        super(rel);
    }

    /**
     * This only exists to support the deprecated BelongsToAndHasMany class.
     */
    @Deprecated
    BelongsToAndHasMany<T> belongsToAndHasMany = null;
    @Override
    @Deprecated
    synchronized ManyToMany<T> getAssociation()
    {
        // Made on first use and then reused, so callers of the deprecated class always get the
        // same view over this base.
        if (belongsToAndHasMany == null) belongsToAndHasMany = new BelongsToAndHasMany<T>(this);
        return belongsToAndHasMany;
    }

    /**
     * The parent, right side of the join table data.
     */
    @Override
    synchronized ManyToManyData getData()
    {
        // One Data per base, created under the lock with the relationship's info for the parent.
        if (data == null) {
            data = new Data();
            data.info = relationship.getInfo(getParent());
        }
        return data;
    }

    class Data extends ManyToManyData
    {
        @Override
        @SuppressWarnings("unchecked")
        Association.To<ActiveRecordBase> getTo()
        {
            return (Association.To<ActiveRecordBase>)(Association.To<?>)BelongsToAndHasManyBase.this;
        }

        @Override
        ManyToManyData getPairedData(ActiveRecordBase associate) throws ActiveRecordException
        {
            // The paired data is the left side of the same join.
            return getHasManyData(associate);
        }

        @Override
        boolean isLeftSide()
        {
            // Right side, matching getPairedData, which uses the associate's left side.
            return false;
        }
    }
}
