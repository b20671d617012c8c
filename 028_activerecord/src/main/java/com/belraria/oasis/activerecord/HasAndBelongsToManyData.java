/*
 * Left-side join data pairs an associate with its belongs-to-many data and reports isLeftSide as
 * true.
 */
package com.belraria.oasis.activerecord;

abstract class HasAndBelongsToManyData
extends ManyToManyData
{
    @Override
    ManyToManyData getPairedData(ActiveRecordBase associate)
    throws ActiveRecordException
    {
        return getBelongsToManyData(associate);
    }

    @Override
    boolean isLeftSide()
    {
        return true;
    }
}
