/*
 * Abstract left side of an Association that adds only constructors, and each of them forwards to
 * Association.
 */
package com.belraria.oasis.activerecord;

/**
 * Class representing the left side of an
 * {@link Association}.
 */
public abstract class HasAssociation<T extends ActiveRecordBase>
extends Association<T>
implements Association.Left
{
    public HasAssociation(ActiveRecordBase parent, Class<? extends T> related)
    {
        super(parent, related);
    }

    public HasAssociation(ActiveRecordBase parent, Class<? extends T> related, String name, int dependent)
    {
        super(parent, related, name, dependent);
    }

    public HasAssociation(ActiveRecordBase parent, Class<? extends T> related, String name)
    {
        super(parent, related, name);
    }

    /**
     * Behaves like the named form with dependent, except that the name is passed as null.
     */
    public HasAssociation(ActiveRecordBase parent, Class<? extends T> related, int dependent)
    {
        super(parent, related, null, dependent);
    }

    /**
     * This constructor and the next wrap existing One or Many association data instead of taking a
     * parent and a related class.
     */
    HasAssociation(Association.One<T> data)
    {
        super(data);
    }

    HasAssociation(Association.Many<T> association)
    {
        super(association);
    }

    /**
     * Does no setup of its own and leaves the state to Association's no-argument constructor.
     */
    protected HasAssociation()
    {
    }
}
