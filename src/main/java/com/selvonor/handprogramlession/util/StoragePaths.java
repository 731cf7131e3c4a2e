/*
 * Defines relative directory names under one common root folder, joined with the platform
 * separator.
 */
package com.selvonor.handprogramlession.util;

import java.io.File;

public class StoragePaths {
	public static final String FILE_SEPARATOR = File.separator;

	public static final String APK_DIR = "ProgrammingLession" + FILE_SEPARATOR + "Apk";
	public static final String CACHE_DIR = "ProgrammingLession" + FILE_SEPARATOR + "cache";
	public static final String NULL_PATH = null;
	public static final String ERROR_DIR = "ProgrammingLession" + FILE_SEPARATOR + "Error";
	public static final String DATA_MEDIA_DIR = "ProgrammingLession" + FILE_SEPARATOR + "DataMedia";
	public static final String IMAGES_DIR = "ProgrammingLession" + FILE_SEPARATOR + "Images";
	/**
	 * This joins with a literal '/' rather than FILE_SEPARATOR, giving
	 * ProgrammingLession/cache/DataCacheMedia where the separator is '/'.
	 */
	public static final String DATA_CACHE_MEDIA_DIR = CACHE_DIR + "/DataCacheMedia";

	public static final String DATA_STR_DIR = "ProgrammingLession" + FILE_SEPARATOR + "DataStr";
}
