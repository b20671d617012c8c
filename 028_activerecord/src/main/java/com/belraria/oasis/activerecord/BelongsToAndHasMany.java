package com.belraria.oasis.activerecord;

/**
 * Association data of a many-to-many relation between two distinct classes of
 * {@link ActiveRecordBase}, seen from the right side.
 */
@Deprecated
public class BelongsToAndHasMany<T extends ActiveRecordBase>
extends ManyToMany<T>
{
    /**
     * View over relationship data; BelongsToAndHasManyBase.getAssociation uses it.
     */
    BelongsToAndHasMany(Association.Many<T> data)
    {
        super(data);
    }

    @Override
    Class<? extends ActiveRecordBase> getLeft()
    {
        // The relationship's class is the left side; the parent's class is the right side, which
        // makes this the right-hand view.
        return associationInfo.relationshipClass;
    }

    @Override
    Class<? extends ActiveRecordBase> getRight()
    {
        // The right class is the parent's runtime class.
        return parent.getClass();
    }

    class AssociationData extends ManyToManyData
    {
        @Override
        @SuppressWarnings("unchecked")
        Association.To<ActiveRecordBase> getTo()
        {
            return (Association.To<ActiveRecordBase>)(Association.To<?>)BelongsToAndHasMany.this;
        }

        @Override
        ManyToManyData getPairedData(ActiveRecordBase associate) throws ActiveRecordException
        {
            // Pairs with the associate's has-many (left) side of the same join.
            return getHasManyData(associate);
        }

        @Override
        boolean isLeftSide()
        {
            // false marks this as the right side of the join.
            return false;
        }
    }

    @Override
    synchronized ManyToManyData getData()
    {
        // Made on first use with the relationship's info for this parent; synchronized so that
        // only one is made.
        if (data == null) {
            data = new AssociationData();
            data.info = getRelationship().getInfo(getParent());
        }
        return data;
    }
}
