/*
 * Holds the resolved layout of a card as plain numbers: outer and inner size, margins, padding,
 * per-side borders and a background colour, plus nested records for the metadata text group and
 * the template image. Every field is public and mutable and is filled in from outside. The
 * object's only behaviour is creating, per instance, a signal that listeners can use to learn when
 * distillation is done.
 */
package com.albevio.dexter.android.walsworth.model;

import android.graphics.Color;

import com.albevio.dexter.android.walsworth.signal.SignalFactory;

import javax.inject.Inject;

public class DistilledCardTemplate {

	/* Static members */
	@Inject static SignalFactory _signalFactory;
	
	/* Member variables */
	public boolean initialized = false;
	public CardTemplate.CardBlueprint blueprint;
	public DistilledMetadataGroup metadataGroup;
	public DistilledTemplateImage image;
	
	public int width;
	public int height;
	public int internalWidth;
	public int internalHeight;
	public int marginTop;
	public int marginBottom;
	public int marginLeft;
	public int marginRight;
	
	public int paddingTop;
	public int paddingBottom;
	public int paddingLeft;
	public int paddingRight;
	
	public DistilledBorder borderTop;
	public DistilledBorder borderBottom;
	public DistilledBorder borderLeft;
	public DistilledBorder borderRight;
	
	public int backgroundColor;
	
	
	/**
	 * Text field used by the metadata group
	 */
	public static class DistilledTextField {
		
		public String fontFace;
		public int fontSize;
		public int fontColor;
		public CardTemplate.TextAlignment align;
		public int addedLineHeight; //Added extra space above/below line
		public int width;
		public float letterSpacing;
		
		public int paddingTop;
		public int paddingBottom;
		public int paddingLeft;
		public int paddingRight;
		
		public int marginTop;
		public int marginBottom;
		public int marginLeft;
		public int marginRight;
		
		public int backgroundColor = Color.TRANSPARENT;
	}
	
	public static class DistilledBorder {
		public int color;
		public int stroke;
	}
	
	public static class DistilledMetadataGroup  {
		
		public DistilledTextField field1;
		public DistilledTextField field2;
		public DistilledTextField field3;

		public int right;
		public int left;
		public int top;
		public int bottom;
		
		public int width;
		public int height;
		
		public int paddingTop;
		public int paddingBottom;
		public int paddingLeft;
		public int paddingRight;
		
		public CardTemplate.GroupAlignment align;
		public int backgroundColor = Color.TRANSPARENT;
	}
	
	public static class DistilledTemplateImage {
		
		public int top;
		public int bottom;
		public int left;
		public int right;
		public int width;
		public int height;
		
		public boolean isVisible;
		
		public int overlayColor;
		public int backgroundColor = Color.TRANSPARENT;
	}
	
	/**
	 * Signal with no payload, created for each instance in the constructor. Nothing here
	 * dispatches it, so firing it is up to the code that fills in the template.
	 */
	public SignalFactory.SignalImpl<Void> distillationComplete;
	
	/**
	 * Constructor
	 */
	public DistilledCardTemplate() {
		distillationComplete = _signalFactory.createSignal();
	}
}
