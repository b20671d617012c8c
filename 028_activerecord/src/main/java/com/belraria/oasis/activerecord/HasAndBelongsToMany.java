/*
 * Provides a deprecated left-side many-to-many association, with every constructor forwarding to
 * ManyToMany. The left class is the parent's runtime class, and the right class is the
 * relationship class from associationInfo. getData builds an inner AssociationData on first call.
 * That object's getTo returns this wrapper and its info comes from the relationship for the
 * parent. The object is then cached in data and reused.
 */
package com.belraria.oasis.activerecord;

/**
 * Association data to support a many-to-many relation between two distinct
 * classes of {@link ActiveRecordBase}, seen from the left side.
 */
@Deprecated
public class HasAndBelongsToMany<T extends ActiveRecordBase>
extends ManyToMany<T>
implements Association.Left
{
    /**
     * @see ManyToMany#ManyToMany(ActiveRecordBase, Class)
     */
    public HasAndBelongsToMany(ActiveRecordBase parent, Class<? extends T> related)
    {
        super(parent, related);
    }

    /**
     * @see ManyToMany#ManyToMany(ActiveRecordBase, Class, String, int)
     */
    public HasAndBelongsToMany(ActiveRecordBase parent, Class<? extends T> related, String name, int dependent)
    {
        super(parent, related, name, dependent);
    }

    /**
     * @see ManyToMany#ManyToMany(ActiveRecordBase, Class, String)
     */
    public HasAndBelongsToMany(ActiveRecordBase parent, Class<? extends T> related, String name)
    {
        super(parent, related, name);
    }

    /**
     * @see ManyToMany#ManyToMany(ActiveRecordBase, Class, String, int)
     */
    public HasAndBelongsToMany(ActiveRecordBase parent, Class<? extends T> related, int dependent)
    {
        // Passes a null name, so this differs from the four-argument form only by leaving the name
        // unset.
        super(parent, related, null, dependent);
    }

    /**
     * Wraps existing Many association data. HasAndBelongsToManyBase.getAssociation passes itself
     * here to get this deprecated view.
     */
    HasAndBelongsToMany(Association.Many<T> data)
    {
        super(data);
    }

    @Override
    Class<? extends ActiveRecordBase> getLeft()
    {
        return parent.getClass();
    }

    @Override
    Class<? extends ActiveRecordBase> getRight()
    {
        return associationInfo.relationshipClass;
    }

    class AssociationData extends HasAndBelongsToManyData
    {
        @Override
        Association.To<ActiveRecordBase> getTo()
        {
            return (Association.To<ActiveRecordBase>)HasAndBelongsToMany.this;
        }
    }

    /**
     * Synchronized so that concurrent first callers share one data object instead of each building
     * and storing its own.
     */
    @Override
    synchronized ManyToManyData getData()
    {
        if (data == null) {
            data = new AssociationData();
            data.info = getRelationship().getInfo(getParent());
        }
        return data;
    }
}
