package com.albevio.dexter.android.walsworth.persistence;

import java.sql.SQLException;

/**
 * Contract for model objects that load extra state after being read from the database and can save
 * themselves.
 */
public interface Persistent {

    /**
     * Determine if this object requires post-construction from the database.
     *
     * @return true if postConstruct should be called. False otherwise.
     */
    boolean shouldPostConstruct();

    /**
     * Post-construction hook.
     */
    void postConstruct();

    /**
     * Persist the model object to the database.
     */
    void persist() throws SQLException;

}
