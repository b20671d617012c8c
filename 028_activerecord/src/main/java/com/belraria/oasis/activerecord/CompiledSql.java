/*
 * A deprecated subclass of Sql whose setters forward to Sql and return this, so configuration
 * calls can be chained; the constructor only passes the record class up.
 */
package com.belraria.oasis.activerecord;

@Deprecated
public class CompiledSql extends Sql {

    public CompiledSql(Class<? extends ActiveRecordBase> cl) {
        super(cl);
    }

    /*
     * Make setXxx() follow the fluent interface so when they're methods are chained.
     */
    public CompiledSql addWhere(String where) {
        super.addWhere(where);
        return this;
    }
    
    public CompiledSql setWhere(String where) {
        super.setWhere(where);
        return this;
    }

    /**
     * Named without the set prefix, yet forwards to setConstrainToClass.
     */
    public CompiledSql constrainToClass(String className) {
    	super.setConstrainToClass(className);
    	return this;
    }

    public CompiledSql setSlice(Object... slice) {
    	super.setSlice(slice);
    	return this;
    }

    public CompiledSql setOrder(String order) {
    	super.setOrder(order);
    	return this;
    }
 
    
}
