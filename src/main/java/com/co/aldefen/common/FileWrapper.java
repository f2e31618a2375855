/*
 * Wraps a File so that collections of them sort by the file's name alone, ignoring its directory.
 * compareTo reduces the string comparison to -1, 0 or 1.
 */
package com.co.aldefen.common;

import java.io.File;

public class FileWrapper implements Comparable<Object> {

	private File file;

	public FileWrapper(File file) {
		this.file = file;
	}

	public int compareTo(Object obj) {
		assert obj instanceof FileWrapper;

		FileWrapper castObj = (FileWrapper) obj;
		return file.getName().compareTo(castObj.getFile().getName()) > 0 ? 1
				: (file.getName().compareTo(castObj.getFile().getName()) < 0 ? -1
						: 0);
	}

	public File getFile() {
		return this.file;
	}
}
