package com.albevio.dexter.android.walsworth.articlemodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Defines an advertisement to display
 */
public class AdOverlay extends Overlay {
    /**
     *  The service that provides the ad
     */
    public String provider = "";
    
    /**
     * The ad placeholder on the service's servers
     */
    public String slotName = "";
    
    /**
     * The list of keywords to send with each ad request; used for targeted advertising to specific users
     */
    public Set<String> keywords = new LinkedHashSet<String>();
    
    /**
     * The list of blocking keywords to send with each ad request; used to block targeted advertising to specific users
     */
    public Set<String> blockingKeywords = new LinkedHashSet<String>();
    /**
     * Key/value pairs kept in insertion order; putting an existing key again replaces its value
     * but keeps its first position.
     */
    public Map<String, String> keyValues = new LinkedHashMap<String, String>();
    
    public AdOverlay(String id) {
        super(id);
    }
}
