/*
 * Opens an input stream for a path string. A path that begins with the classpath prefix is loaded
 * as a class-path resource, and any other path is opened as a file on disk.
 */
package cn.weldenix.java.netty.io;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class contains useful methods when read io.
 * 
 */
public abstract class FileStreamSource {
	
	private static final String PATH_PREFIX = "classpath:";
	
	public static InputStream getInputStream(String path) throws IOException {
		if (path == null)
		    throw new NullPointerException("path is null");
		
		// Paths without the prefix go to the file system as written, so a missing file fails
		// inside FileInputStream.
		if (!path.startsWith(PATH_PREFIX))
		    return new FileInputStream(path);
		
		String name = path.substring(PATH_PREFIX.length());
		return getClassPathResourceStream(name);
	}
	
	private static InputStream getClassPathResourceStream(String path) throws IOException {
		// Backslashes become slashes and one leading slash is dropped, so "classpath:/conf\\a.txt"
		// looks up "conf/a.txt".
		String pathToUse = path.replace("\\", "/");
		if (pathToUse.startsWith("/")) {
			pathToUse = pathToUse.substring(1);
		}
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		InputStream is = (classLoader != null ?
				classLoader.getResourceAsStream(pathToUse) :
				ClassLoader.getSystemResourceAsStream(pathToUse));
		// A resource that cannot be found yields null here, which is turned into a
		// FileNotFoundException carrying the original path.
		if (is == null)
			throw new FileNotFoundException("classpath resource[" + path + "]");
		
		return is;
	}
}
