package com.albevio.dexter.android.walsworth.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.albevio.dexter.android.walsworth.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Android specific database helper; the table configuration comes from the
 * ormlite_config raw resource.
 */
@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "com.albevio.dexter.android.walsworth.db";

    /**
     * Any time we have to change the database then increment
     * this value, it will trigger an upgrade.
     */
    private static final int DATABASE_VERSION = 33;
    
	@Inject UpgradeHelper _upgradeHelper;
    private static final AtomicInteger _instanceCount = new AtomicInteger(0);

    @Inject
    public ApplicationOpenHelper(Context applicationContext) {
        super(applicationContext,DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
        // The counter is never decremented after a successful construction, so every later
        // construction in the process throws. A failed attempt rolls the count back to 1 before
        // throwing.
        if(_instanceCount.incrementAndGet() != 1) {
        	_instanceCount.decrementAndGet();
            throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
        }
    }

    /**
     * Tables are not created here; their configuration comes from the ormlite_config raw resource
     * passed to the constructor.
     */
    @Override
    public void onCreate(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource) {
        /* Nothing is created here. */
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    	
    	// _upgradeHelper is field-injected after the constructor returns. Its use here is fine
    	// only because SQLiteOpenHelper calls onUpgrade when the database is first opened, not
    	// during construction. Going from 32 to 33 passes oldVersion 32 and newVersion 33.
    	_upgradeHelper.upgradeDatabase(database, oldVersion, newVersion);
    }
	   
}
