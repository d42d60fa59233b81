/*
 * Holds a three-part numeric version (major.minor.revision) that can be parsed from a dotted
 * string, printed back, compared for ordering, and serialized. fromString and the constructors set
 * the three ints, and equals, hashCode, compareTo and toString all read the same three fields. A
 * custom writeObject/readObject pair writes and reads that state in a fixed order.
 */
package com.albevio.dexter.android.walsworth.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

public class Version implements Serializable, Comparable<Version> {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The dot is escaped so the split uses a literal period rather than any character.
	 */
	private static final Pattern _versionParsePattern = Pattern.compile("\\.");
	
	private int _major;
	private int _minor;
	private int _revision;
	
	// Default constructor creates version 0.0.0.
	public Version() {
		this(0, 0, 0);
	}
	
	public Version(int major, int minor) {
		this(major, minor, 0);
	}
	
	public Version(int major, int minor, int revision) {
		_major = major;
		_minor = minor;
		_revision = revision;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean isEqual = obj instanceof Version;
		if (isEqual) {
			Version other = (Version)obj;
			isEqual = other == this || (_major == other._major && _minor == other._minor && _revision == other._revision);
		}
		return isEqual;
	}
	
	@Override
	public int hashCode() {
		int result = _major;
		// For example, 1.2.3 hashes to 37*(37*1+2)+3 = 1446.
		return 37 * (37 * result + _minor) + _revision;
	}
	
	@Override
	@SuppressLint("DefaultLocale")
	public String toString() {
		return String.format("%d.%d.%d", _major, _minor, _revision);
	}

	public static Version fromString(String versionStr) {
		
		// Initialize the version to the default value (0.0.0).
		Version version = new Version();
		
		// Split the version string.
		String[] parts = _versionParsePattern.split(versionStr);
		try {
			if (parts.length > 0) {
				// Parse the version major identifier.
				version._major = Integer.parseInt(parts[0]);
				if (parts.length > 1) {
					// Parse the version minor identifier.
					version._minor = Integer.parseInt(parts[1]);
					if (parts.length > 2) {
						// Parse the version revision identifier.
						version._revision = Integer.parseInt(parts[2]);
					}
				}
			}
		}
		catch(NumberFormatException nfe) {
			// Invalid value - keep the parts parsed so far.
		}
		
		return version;
	}
	
	@Override
	public int compareTo(Version other) {
		int result;
		// Compares the first component that differs and returns its difference, so 2.1.0 against
		// 1.9.9 gives 1 and the minor and revision values are not consulted.
		if (_major != other._major) {
			result = _major - other._major;
		}
		else if (_minor != other._minor) {
			result = _minor - other._minor;
		}
		else {
			result = _revision - other._revision;
		}
		return result;
	}
	
	// Serialization methods.
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// Write the version.
		oos.writeLong(serialVersionUID);
		// readObject reads the same long and then major, minor and revision, so the two methods
		// must keep this exact order.
		oos.writeInt(_major);
		oos.writeInt(_minor);
		oos.writeInt(_revision);
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// Read the version.
		ois.readLong();
		_major = ois.readInt();
		_minor = ois.readInt();
		_revision = ois.readInt();
	}
}
