package com.b2i.fileutil;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name, ignoring case, as the other listings sort.
 */
public class MyComparator implements Comparator<File> {

	@Override
	public int compare(File lhs, File rhs) {
		return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
	}
}
