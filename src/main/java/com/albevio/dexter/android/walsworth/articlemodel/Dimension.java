/*
 * Holds an integer width and height with value equality and hand-written serialization. isNull
 * tests for exactly 0x0, while isValid needs both sides positive, so 5x0 is neither null nor
 * valid. NULL is one shared 0x0 instance.
 */
package com.albevio.dexter.android.walsworth.articlemodel;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 2-space Dimension class holding a width and a height.
 */
public class Dimension implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final Dimension NULL = new Dimension();

	public int width;
	public int height;

	public Dimension() {
		this(0, 0);
	}

	public Dimension(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	public boolean isNull() {
		return this.width == 0 && this.height == 0;
	}

	public boolean isValid() {
		return this.width > 0 && this.height > 0;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof Dimension) {
			final Dimension rhs = (Dimension) obj;
			// The identity check only short-circuits; equal fields alone already make two
			// instances equal.
			return (rhs == this) || ((this.width == rhs.width) && (this.height == rhs.height));
		}

		return false;
	}

	@Override
	public int hashCode() {
		// For 3x4 the hash is 3*37+4 = 115, so equal dimensions always hash alike.
		int hash = this.width;
		hash = (hash * 37) + this.height;
		return hash;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		return String.format("%dx%d", this.width, this.height);
	}

	/**
	 * A leading long 1 is written before width and height, and readObject must read and discard
	 * that long first to stay in step.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeLong(1L);
		out.writeInt(this.width);
		out.writeInt(this.height);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.readLong();
		this.width = in.readInt();
		this.height = in.readInt();
	}

}
