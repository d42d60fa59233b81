package com.albevio.dexter.android.walsworth.articlemodel;

import java.util.List;

/**
 * An overlay which acts as a container for a sequence of raster and/or PDF assets. Also known as "A 360 Spin", this overlay can rotate through
 * all the given images based on swiping horizontally or vertically
 */
public class ImageSequenceOverlay extends Overlay {
    /**
     * The assets for this image sequence.
     */
    public List<Asset> assets;
    
    /**
     * A flag to indicate whether or not the image sequence "wraps around". For example, 
     * if this is set to true, with 12 frames, the 10th image in a given circular view
     * should be the 2nd image in the next circular view.
     */
    public boolean circularViewEnabled = true;
    
    /**
     * A flag to indicate whether or not a swipe gesture can rotate the image sequence.
     */
    public boolean swipeEnabled = true;
    
    /**
     * A flag to indicate whether or a tap will start the sequence rotation. Only one of a swipe or a
     * tap can advance the sequence in a given direction
     */
    public boolean tapEnabled = true;
    
    /**
     * The speed at which the sequence of images advances, measured in frames per second (fps)
     */
    public float framesPerSecond = 16;
    
    /**
     * Whether or not the image sequence should start rotating automatically
     */
    public boolean autoStart = false;

    /**
     * Defines the time (in milliseconds) to wait before auto-starting
     *
     * Only valid if autoStart is true
     */
    public int autoStartDelay = 0;

    /**
     * Defines how many times to rotate through the entire sequence of images.
     * If set to 0, this will rotate perpetually
     * 
     * This property is only valid if autoStart is true
     */
    public int loopCount = 0;
    
    /**
     * Dictates whether we should only rotate through the images once per layout, and then
     * stop on the final image
     * 
     * This property is only valid if circularViewEnabled is false AND autoPlay is true
     */
    public boolean autoPlayStopAtLast = false;
    
    /**
     * Whether we should reverse the display order of the images when using autostart.
     * 
     * For most cases this should simply be false.
     */
    public boolean reverseImageOrder = false;
    
    /**
     * Defaults: circular, swipe and tap enabled, no autostart and no reversal. At 16 fps each
     * frame shows for 1000/16 = 62.5 ms. loopCount 0 means rotate forever. loopCount,
     * autoStartDelay and autoPlayStopAtLast only apply with autoStart. assets stays null until
     * assigned.
     */
    public ImageSequenceOverlay(String id) {
        super(id);
    }
}
