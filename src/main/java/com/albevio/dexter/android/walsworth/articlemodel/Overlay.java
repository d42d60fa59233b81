package com.albevio.dexter.android.walsworth.articlemodel;

import android.graphics.Rect;

import com.albevio.dexter.android.walsworth.model.Tile;

import java.util.ArrayList;
import java.util.List;

public abstract class Overlay {
    /**
     * The id of the overlay
     */
    public String id;
    
    /**
     * The bounding rectangle, relative the frame's position.
     */
    public Rect bounds;

    /**
     * The overlay's content description for automation
     * Only null or empty if not given
     */
    public String contentDescriptionForAutomation;
    
    /**
     * Tiles associated with an overlay
     */
    public final List<Tile> tiles = new ArrayList<Tile>();
    
    /**
     * Create an Overlay instance.
     */
    protected Overlay(String id) {
        // Only id is set here; bounds stays null and tiles stays empty until assigned.
        this.id = id;
    }
    
}
