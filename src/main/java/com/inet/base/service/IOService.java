package com.inet.base.service;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * Reading of serialized objects and files.
 */
public class IOService {

	/**
	 * Reads a serialized object.
	 *
	 * @param data the serialized bytes
	 * @param clazz the expected class of the object
	 * @return the object
	 * @throws IllegalArgumentException if the bytes do not hold an object of the class
	 */
	public static Object getObject(byte[] data, Class<?> clazz) {
		// The stream header is read in the constructor, so empty or foreign bytes already fail
		// here. The IOException is wrapped below.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			// The cast comes after the read, so a wrong class is reported the same way as
			// unreadable bytes.
			return clazz.cast(in.readObject());
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			throw new IllegalArgumentException("Could not read a " + clazz.getName(), e);
		}
	}

	/**
	 * @param file the file to read
	 * @return the content of the file
	 * @throws UncheckedIOException if the file can not be read
	 */
	public static byte[] readToBytes(File file) {
		try {
			// The whole file is held in memory.
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			// Unchecked, so callers need not declare IOException.
			throw new UncheckedIOException(e);
		}
	}
}
