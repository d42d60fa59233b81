/*
 * Card template descriptor and its nested serializable pieces: text fields, a metadata group of up
 * to three text fields, an image slot and per-side borders. Sizes are kept as strings such as
 * "0dip", stored in HashMaps keyed by Layout side. Each nested class writes its own state by hand:
 * a leading long, then its fields in a fixed order. The matching readObject must read them back in
 * exactly that order and with the same types, or the stream falls out of step.
 */
package com.albevio.dexter.android.walsworth.model.vo;

import static com.albevio.dexter.android.walsworth.model.CardTemplate.Layout.BOTTOM;
import static com.albevio.dexter.android.walsworth.model.CardTemplate.Layout.LEFT;
import static com.albevio.dexter.android.walsworth.model.CardTemplate.Layout.RIGHT;
import static com.albevio.dexter.android.walsworth.model.CardTemplate.Layout.TOP;

import com.albevio.dexter.android.walsworth.model.CardTemplate.CardBlueprint;
import com.albevio.dexter.android.walsworth.model.CardTemplate.GroupAlignment;
import com.albevio.dexter.android.walsworth.model.CardTemplate.Layout;
import com.albevio.dexter.android.walsworth.model.CardTemplate.TextAlignment;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class CardTemplateDescriptor extends EntityDescriptor {
	
	public Integer width = null;
	public Integer height = null;
	public Integer backgroundColor = 0xffffff;
	public HashMap<Layout, Border> borders = new HashMap<Layout, Border>();
	public HashMap<Layout, String> margins = new HashMap<Layout, String>();
	public HashMap<Layout, String> padding = new HashMap<Layout, String>();
	public TemplateImage image = null;
	public CardBlueprint blueprint;
	public MetadataGroup metadataGroup = new MetadataGroup();
	
	
	/**
	 * Seeds the four sides so that a get with LEFT, RIGHT, TOP or BOTTOM on a fresh descriptor
	 * never returns null. Each side gets its own Border instance, and its margin and padding start
	 * at "0dip".
	 */
	public CardTemplateDescriptor() {
		super();
		
		borders.put(LEFT, new Border());
		borders.put(RIGHT, new Border());
		borders.put(TOP, new Border());
		borders.put(BOTTOM, new Border());
		
		margins.put(LEFT, "0dip");
		margins.put(RIGHT, "0dip");
		margins.put(TOP, "0dip");
		margins.put(BOTTOM, "0dip");
		
		padding.put(LEFT, "0dip");
		padding.put(RIGHT, "0dip");
		padding.put(TOP, "0dip");
		padding.put(BOTTOM, "0dip");
	}
	
	
	
	/**
	 * Styled text block with its own per-side margins and padding. fontSize, leading and
	 * letterSpacing are strings, and the last two default to "auto".
	 */
	public static class TextField implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		public HashMap<Layout, String> margins = new HashMap<Layout, String>();
		public HashMap<Layout, String> padding = new HashMap<Layout, String>();
		public TextAlignment align = TextAlignment.LEFT;
		public String fontFace = null;
		public String fontSize = "12dip";
		public int fontColor = 0xff000000;
		public int backgroundColor = 0xffffff;
		public String leading = "auto";
		public String letterSpacing = "auto";
		public String text = "";
		
		
		
		public TextField() {
			super();
			
			margins.put(LEFT, "0dip");
			margins.put(RIGHT, "0dip");
			margins.put(TOP, "0dip");
			margins.put(BOTTOM, "0dip");
			
			padding.put(LEFT, "0dip");
			padding.put(RIGHT, "0dip");
			padding.put(TOP, "0dip");
			padding.put(BOTTOM, "0dip");
		}
		
		
		
		/**
		 * Stream layout is the UID as a long, then the fields in this order, with fontColor as a
		 * raw int. readObject below reads the same sequence, so any change here must be mirrored
		 * there at the same position.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeLong(serialVersionUID);
			
			out.writeObject(margins);
			out.writeObject(padding);
			out.writeObject(align);
			out.writeObject(fontFace);
			out.writeObject(fontSize);
			out.writeInt(fontColor);
			out.writeObject(leading);
			out.writeObject(letterSpacing);
			out.writeObject(text);
		}
		
		
		/**
		 * The leading long is consumed and discarded, never compared with serialVersionUID.
		 * Deserialization does not run this class's constructor, so the maps are exactly what was
		 * written: a null written for margins comes back null, not as the "0dip" defaults.
		 */
		@SuppressWarnings("unchecked")
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.readLong();  // read serial version UID
			
			margins = (HashMap<Layout, String>) in.readObject();
			padding = (HashMap<Layout, String>) in.readObject();
			align = (TextAlignment) in.readObject();
			fontFace = (String) in.readObject();
			fontSize = (String) in.readObject();
			fontColor = in.readInt();
			leading = (String) in.readObject();
			letterSpacing = (String) in.readObject();
			text = (String) in.readObject();
		}
		
	};
	
	
	
	/**
	 * Holds up to three TextField slots, each possibly null, plus the group's own margins,
	 * padding, alignment and background colour.
	 */
	public static class MetadataGroup implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		public HashMap<Layout, String> margins = new HashMap<Layout, String>();
		public HashMap<Layout, String> padding = new HashMap<Layout, String>();
		public TextField field1 = null;
		public TextField field2 = null;
		public TextField field3 = null;
		public GroupAlignment align = GroupAlignment.TOP;
		public int backgroundColor = 0xffffff;
		
		
		
		public MetadataGroup() {
			super();
			
			margins.put(LEFT, "0dip");
			margins.put(RIGHT, "0dip");
			margins.put(TOP, "0dip");
			margins.put(BOTTOM, "0dip");
			
			padding.put(LEFT, "0dip");
			padding.put(RIGHT, "0dip");
			padding.put(TOP, "0dip");
			padding.put(BOTTOM, "0dip");
		}
		
		
		
		/**
		 * Each TextField goes through writeObject, so its own custom writeObject runs nested
		 * inside this stream. A null slot is written as a null reference and reads back as null.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeLong(serialVersionUID);
			
			out.writeObject(margins);
			out.writeObject(padding);
			out.writeObject(field1);
			out.writeObject(field2);
			out.writeObject(field3);
			out.writeObject(align);
			out.writeInt(backgroundColor);
		}
		
		
		/**
		 * Reads in the written order: both maps, the three fields, align, then backgroundColor as
		 * an int. The UID long is skipped unchecked.
		 */
		@SuppressWarnings("unchecked")
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.readLong();  // read serial version UID
			
			margins = (HashMap<Layout, String>) in.readObject();
			padding = (HashMap<Layout, String>) in.readObject();
			field1 = (TextField) in.readObject();
			field2 = (TextField) in.readObject();
			field3 = (TextField) in.readObject();
			align = (GroupAlignment) in.readObject();
			backgroundColor = in.readInt();
		}
		
	};
	
	
	
	/**
	 * Image slot with margins but no padding map. aspectRatio starts at 0.0 and source starts
	 * null.
	 */
	public static class TemplateImage implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		public HashMap<Layout, String> margins = new HashMap<Layout, String>();
		public double aspectRatio = 0.0;
		public int backgroundColor = 0xffffff;
		public int overlayColor = 0xffffff;
		public String source = null;
		
		
		
		public TemplateImage() {
			super();
			
			margins.put(LEFT, "0dip");
			margins.put(RIGHT, "0dip");
			margins.put(TOP, "0dip");
			margins.put(BOTTOM, "0dip");
		}
		
		
		
		/**
		 * Writes the UID, margins, aspectRatio as a double, overlayColor as an int, then source.
		 * The reader must take the double before the int to stay aligned.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeLong(serialVersionUID);
			
			out.writeObject(margins);
			out.writeDouble(aspectRatio);
			out.writeInt(overlayColor);
			out.writeObject(source);
		}
		
		
		/**
		 * Mirror of writeObject: after discarding the UID long it reads margins, then a double, an
		 * int and a string.
		 */
		@SuppressWarnings("unchecked")
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.readLong();  // read serial version UID
			
			margins = (HashMap<Layout, String>) in.readObject();
			aspectRatio = in.readDouble();
			overlayColor = in.readInt();
			source = (String) in.readObject();
		}
		
	};
	
	
	
	/**
	 * One side's border: a stroke width as a dimension string, defaulting to "0dip", and a colour
	 * int.
	 */
	public static class Border implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		public String stroke = "0dip";
		public int color = 0xffffffff;
		
		
		
		/**
		 * Writes the UID long, the stroke string, then color as an int.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeLong(serialVersionUID);
			
			out.writeObject(stroke);
			out.writeInt(color);
		}
		
		
		/**
		 * Reads stroke and then color, matching writeObject; the UID long is read and ignored.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.readLong();  // read serial version UID
			
			stroke = (String) in.readObject();
			color = in.readInt();
		}
		
	};

}
