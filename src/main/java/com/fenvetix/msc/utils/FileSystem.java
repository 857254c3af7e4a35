package com.fenvetix.msc.utils;

import com.fenvetix.msc.exception.FilePathNotExistException;
import com.fenvetix.msc.exception.OSChaosException;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystem {

	private static final Logger logger = LoggerFactory
			.getLogger(FileSystem.class);

	/**
	 * generate the local Log file path
	 * 
	 * @param path
	 *            the local log file base path input by users
	 * @param OSType
	 *            the operating system type, "Linux" or "Windows"
	 * @return the Actual local log file path which will be used to store the
	 *         data
	 */
	public static String createFilePath(String path, String OSType) throws FilePathNotExistException, OSChaosException {


		String localPath = path;
		if (path.startsWith("file")) {
			if (OSType.equals("Linux")) {
				localPath = path.substring(path.indexOf("/"));
				
			} else if (OSType.equals("Windows")) {
				localPath = path.substring((path.indexOf("/") + 1));
				
			}else{
				throw new OSChaosException();
			}
		} 
		File localFile = new File(localPath);
		File subPath = null;
		if (localFile.exists()) {

			subPath = new File(localPath + "/" + "mscfolder");
			logger.info("check FilePath: " + subPath.getPath());
			if (subPath.exists()) {
				logger.debug("local data path already exists: "
						+ subPath.getPath());

			} else {
				subPath.mkdir();
				if (!subPath.exists()) {
					logger.warn("has no right to create folder in:" + localPath.toString());
					throw new FilePathNotExistException(subPath.toString()+ " can not created");
				
				} else {
					logger.info("create local subfolder:" + subPath.getPath());
				}
			}
		} else {
			logger.error("log data path does not exist : "+ localFile.getAbsolutePath());
			throw new FilePathNotExistException();
		}
		return subPath.getPath();

	}
}
