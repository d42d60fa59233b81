package com.albevio.dexter.android.walsworth.utils.factories;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory {

	@Inject
	public StreamFactory() {}

	/**
	 * Opens the file as a buffered input stream.
	 *
	 * @param file the file to read
	 * @return a buffered file input stream
	 * @throws FileNotFoundException
	 */
	public InputStream createFileInputStream(File file) throws FileNotFoundException {
		// Throws before any stream exists if the file cannot be opened. The caller owns the
		// result, and closing it also closes the file stream.
		return new BufferedInputStream(new FileInputStream(file));
	}
}
