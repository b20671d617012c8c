/*
 * Base for the left side of a many-to-many Relationship. Under its monitor it lazily creates and
 * caches a Data object, whose getTo returns this instance and whose info comes from the
 * relationship for the parent.
 */
package com.belraria.oasis.activerecord;

abstract class HasAndBelongsToManyBase<T extends ActiveRecordBase>
extends ManyToManyBase<T>
implements Association.Left
{
    HasAndBelongsToManyBase(Relationship<T> rel)
    {
        super(rel);
    }

    /**
     * This only exists to support the deprecated HasAndBelongsToMany class.
     */
    @Deprecated
    HasAndBelongsToMany<T> hasAndBelongsToMany = null;
    @Override
    @Deprecated
    synchronized ManyToMany<T> getAssociation()
    {
        // The wrapper is built once around this instance and reused, so every caller gets the same
        // deprecated view.
        if (hasAndBelongsToMany == null) hasAndBelongsToMany = new HasAndBelongsToMany<T>(this);
        return hasAndBelongsToMany;
    }
    /**
    * The parent, left side of the join table data.
    */
    @Override
    synchronized ManyToManyData getData()
    {
        if (data == null) {
            data = new Data();
            data.info = relationship.getInfo(getParent());
        }
        return data;
    }

    class Data extends HasAndBelongsToManyData
    {
        @Override
        Association.To<ActiveRecordBase> getTo()
        {
            return (Association.To<ActiveRecordBase>)HasAndBelongsToManyBase.this;
        }
    }
}
