package com.albevio.dexter.android.walsworth.articlemodel;

/**
 * Represents a rectangular image within the context of the article. 
 */
public class ImageOverlay extends Overlay {

    /**
     * The raster asset to use for the image
     */
    public Asset asset;
    
    /**
     * The raster asset use as a thumbnail for the image
     */
    public Asset thumbnail;
    
    /**
     * The color that the overlay should use as a background, if any.
     * Since the image can be scaled to fill the area of the overlay instead of fit, we may not be able to shift it to the 
     * specified vertical and horizontal justifications, so instead we fill in the background with this color.
     */
    public int backgroundColor = 0;
    
    /**
     * The way we scale up or down the image to fit the frame.
     */
    public ScalingBehavior scalingBehavior = ScalingBehavior.NONE;
    
    /**
     * The rule for justifying the image along the vertical axis of the frame, when it is too tall to fit a dimension. 
     */
    public VerticalJustification verticalJustification = VerticalJustification.CENTER;
    
    /**
     * The rule for justifying the image along the horizontal axis of the frame, when it is too wide to fit a dimension.
     */
    public HorizontalJustification horizontalJustification = HorizontalJustification.CENTER;
    
    /**
     * The background color used for PDF assets.
     */
    public int pdfBackgroundColor = 0xFFFFFFFF;
    
    /**
     * Defaults: no scaling and centered on both axes. backgroundColor 0 is fully transparent as an
     * ARGB color. pdfBackgroundColor 0xFFFFFFFF is opaque white. asset and thumbnail stay null
     * until assigned.
     */
    public ImageOverlay(String id) {
        super(id);
    }

}
