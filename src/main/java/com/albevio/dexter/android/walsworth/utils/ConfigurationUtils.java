package com.albevio.dexter.android.walsworth.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * Decides whether the app is a development build by examining its signing certificates.
 */
public class ConfigurationUtils
{
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
    
    /**
     * Caches the result for the life of the process. Null means it has not been computed yet.
     */
    private static Boolean _isDevelopmentBuild = null;
    
    /**
     * An algorithm for identifying whether this is a DEBUG build of the application, or a RELEASE build.
     * @param context
     * @return True if this is a debug build; returns False if this is a release build.
     */
    public static boolean isDevelopmentBuild( Context context )
    {
        // This is not synchronized, so concurrent first calls may each compute and write the
        // value.
        if( _isDevelopmentBuild == null )
        {
            try 
            {
                // Load information about the app.
                PackageManager packageManager = context.getPackageManager();                
                // GET_SIGNATURES returns the signing certificates of this package.
                Signature[] signatures = packageManager.getPackageInfo( context.getPackageName(), PackageManager.GET_SIGNATURES ).signatures;
                
                // No signatures are treated as a development build.
                if( signatures == null || signatures.length == 0 ) 
                {
                    _isDevelopmentBuild = true;
                }
                else
                {
                    // One matching signature is enough to mark a development build. The result is
                    // false only when none match.
                    for( Signature sig : signatures )
                    {
                        // Known development signature hash.
                        if( sig.hashCode() == 348984625 )
                        {
                            _isDevelopmentBuild = true;
                            break;
                        }
                        else
                        {                        
                            try
                            {
                                // Otherwise check whether the certificate is the Android debug certificate.
                                CertificateFactory cf = CertificateFactory.getInstance( "X.509" );
                                // A signature that does not parse as X.509 is skipped, and the
                                // loop moves on to the next one.
                                X509Certificate cert = (X509Certificate) cf.generateCertificate( new ByteArrayInputStream( sig.toByteArray() ) );
                                
                                // The DN of the default Android Debug certificate, when compiled using the Android SDK, is the following:
                                // C=US,O=Android,CN=Android Debug
                                X500Principal dn = cert.getSubjectX500Principal();
                                
                                // If the certificate is the Android Debug/Development, then it is indeed a Dev build,
                                // otherwise it is probably a Release build (or a debug-able release a build).
                                if( dn.equals( DEBUG_DN ) )
                                {
                                    _isDevelopmentBuild = true;
                                    break;
                                }
                            }
                            catch( CertificateException cer )
                            {
                                // Ignore the certificate exception.                            
                            }
                        }
                    }
                    
                    if( _isDevelopmentBuild == null )
                    {
                        // No debug signature found.
                        _isDevelopmentBuild = false;
                    }
                }
            } 
            catch( PackageManager.NameNotFoundException e ) 
            {
                // If the package cannot be found, the build is treated as release, and that result
                // is cached as well.
                _isDevelopmentBuild = false;
            }
        }
        
        return _isDevelopmentBuild;
    }
}
