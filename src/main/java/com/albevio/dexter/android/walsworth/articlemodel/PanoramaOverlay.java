package com.albevio.dexter.android.walsworth.articlemodel;

/**
 * A sphere-based panorama created from a set of images mapped onto the sides of a cube
 */
public class PanoramaOverlay extends Overlay {

    /**
     * The limits of left, right, up and down of the panorama view
     */
    public float upLimit = 0;
    public float downLimit = 0;
    public float leftLimit = 0;
    public float rightLimit = 0;
    
    /**
     * Rotation amounts in the X and Y axis (not Z rotation) 
     */
    public float rotX = 0;
    public float rotY = 0;
    
    /**
     * Initial field of view
     */
    public float initialFieldOfView = 55;
    
    /**
     * Minimum field of view
     */
    public float minFieldOfView = 0;
    
    /**
     * Maximum field of view
     */
    public float maxFieldOfView = 100;
    
    /**
     * Use rectilinear projections instead of the standard equirectangular one
     */
    public boolean useRectilinearFieldOfView = false;
    
    /**
     * The six assets representing the faces of the panorama cube.
     */
    public Asset[] assets = new Asset[6];
    
    /**
     * Defaults: limits and rotations are 0, and the field of view starts at 55 within 0 to 100.
     * assets always has six slots, each null until filled.
     */
    public PanoramaOverlay(String id) {
        super(id);
    }
}
