/*
 * Loads key=value settings from a text file on external storage into an in-memory map.
 * loadBackdoorFile reads the file at most once per instance. It splits each line with
 * getKeyFromLineEntry and getValueFromLineEntry and stores the keys in lowercase. The map and the
 * loaded flag are the shared state; the flag is set before reading, so a failed read is never
 * retried.
 */
package com.albevio.dexter.android.walsworth.utils;

import android.os.Environment;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackdoorUtils
{
    /**
     * Computed once, when the class loads, from the external storage directory.
     */
    private final static String BACKDOOR_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "jupiterBackdoor.txt";
    
    /**
     * Keys are stored in lowercase, and a later line with the same key overwrites an earlier one.
     */
    private Map<String, String> _settings;
    private AtomicBoolean _isLoaded;
    
    @Inject
    public BackdoorUtils()
    {
        _settings = new HashMap<String, String>();
        _isLoaded = new AtomicBoolean( false );
    }
    
    /**
     * Reads key=value settings from the backdoor file once.
     */
    public synchronized void loadBackdoorFile()
    {
        // The flag turns true before any reading, so a missing file or a read error still counts
        // as loaded. Because the method is synchronized, a second caller waits until the first has
        // finished.
        if( _isLoaded.compareAndSet( false, true ) == false )
        {
            // Already loaded!
            return;
        }
        
        try
        {
            File backdoorFile = new File( BACKDOOR_FILE_PATH );
            
            // A missing file leaves the map empty and raises no error.
            if( backdoorFile.exists() == true )
            {
    
                FileReader filereader = new FileReader( backdoorFile );
                BufferedReader br = new BufferedReader( filereader );
                
                try
                {
                    // Read the first line!
                    String currentLine = br.readLine();
        
                    while( currentLine != null )
                    {
                        String key = getKeyFromLineEntry( currentLine );
                        String value = getValueFromLineEntry( currentLine );
                        
                        if( key != null && value != null )
                        {
                            // Example: the line "Debug = On" is stored as key "debug" with value
                            // "On"; lines without '=' are dropped.
                            _settings.put( key.toLowerCase(), value );
                            DpsLog.d( DpsLogCategory.BACKDOOR, key + " : " + value );
                        }
                        
                        currentLine = br.readLine();
                    }
                }
                catch( IOException io )
                {
                    io.printStackTrace();
                }
                finally
                {
                    // Closing the BufferedReader also closes the FileReader; an IOException from
                    // close is caught by the outer handler.
                    br.close();
                }
            }
        }
        catch( FileNotFoundException fnf ) 
        {
            fnf.printStackTrace();
        }
        catch( IOException ioe )
        {
            ioe.printStackTrace();
        }
    }
    
    /**
     * Returns the text before the first '=', trimmed, or null when the line has no '='.
     */
    private String getKeyFromLineEntry( String input )
    {
        String returnValue = null;
        
        int delimeterIndex = input.indexOf( "=" );
        
        if( delimeterIndex > -1 )
        {
            returnValue = input.substring( 0, delimeterIndex ).trim();
        }
        
        return returnValue;
    }
    
    private String getValueFromLineEntry( String input )
    {
        String returnValue = null;
        
        int delimeterIndex = input.indexOf( "=" );
        
        // A found index is always less than the length, so only the presence of '=' matters.
        // "a=b=c" gives "b=c", and "key=" gives an empty value.
        if( delimeterIndex > -1 && delimeterIndex < input.length() )
        {
            returnValue = input.substring( delimeterIndex + 1 ).trim();
        }
        
        return returnValue;
    }
}
