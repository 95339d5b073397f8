/*
 * Stand-in for the LiveCycle client SDK class of this name, which no registry here serves:
 * it holds a file's bytes.
 */
package com.adobe.idp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Document {

	private final byte[] bytes;

	public Document(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * Reads the file's bytes now; the flag is taken as given and does not change that.
	 */
	public Document(File file, boolean flag) throws IOException {
		this(Files.readAllBytes(file.toPath()));
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void copyToFile(File file) throws IOException {
		Files.write(file.toPath(), bytes);
	}
}
