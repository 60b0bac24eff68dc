package files;

import java.io.File;

public class FileUtils {
	/**
	 * Total bytes of the files under the folder, counted recursively.
	 */
	public static long directorySize(File directory) {
		long size = 0;
		File[] files = directory.listFiles();

		if(files != null) {
			for(File f : files) {
				size += f.isDirectory() ? directorySize(f) : f.length();
			}
		}

		return size;
	}
}
