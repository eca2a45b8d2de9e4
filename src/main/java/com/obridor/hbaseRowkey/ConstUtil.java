/*
 * Loads run settings once, when the class loads, from conf.xml in a conf directory next to the
 * directory that holds the application's code. The first static block finds that location, the
 * xmlPath initializer builds the file path, and the second block reads each key into a constant.
 * These steps run in the order they appear in the text, so moving the xmlPath field above the
 * first block would leave basePath null when xmlPath is built. A missing file ends the process.
 */
package com.obridor.hbaseRowkey;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class ConstUtil {

	private static Configuration configuration = new Configuration();

	private static String basePath;
	
	static {
		try {
			// The code-source location comes back URL-encoded, so it is decoded before any path
			// handling.
			basePath = URLDecoder
					.decode(HbaseMain.class.getProtectionDomain().getCodeSource().getLocation().getFile(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			System.out.println("找不到主类ConstUtil");
			System.exit(-1);
		}

	}

	/**
	 * Drops the last path segment and then steps up one directory. For example,
	 * /opt/app/lib/tool.jar gives /opt/app/lib/../conf/conf.xml.
	 */
	private static String xmlPath = basePath.substring(0, basePath.lastIndexOf("/")) + "/../conf/conf.xml";

	public static final String BASE_DIR;
	public static final String HBASE_ZOOKEEPER_QUORUM_SOU;
	public static final String HBASE_MASTER_SOU;
	public static final String HBASE_ZOOKEEPER_QUORUM_DES;
	public static final String HBASE_MASTER_DES;
	public static final String HBASE_CLIENT_RETRIES_NUMBER;
	public static final String HBASE_CLIENT_PAUSE;
	public static final String THREAD_NUM;
	public static final String LOG4J_PATH;
	public static final String LOG_PATH;

	public static void main(String[] args) {
		System.out.println(THREAD_NUM);
	}

	static {

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
		// 判断配置文件是否存在
		Path path = new Path(xmlPath);
		File file = new File(xmlPath);
		if (!file.exists()) {
			System.out.println(dateFormat.format(new Date()) + " [ERROR]  \"conf.xml\" File not found.");
			System.exit(-1);
		}
		configuration.addResource(path);
		// Any key missing from the file leaves its constant null.
		BASE_DIR = configuration.get("BASE_DIR");
		HBASE_ZOOKEEPER_QUORUM_SOU = configuration.get("HBASE_ZOOKEEPER_QUORUM_SOU");
		HBASE_MASTER_SOU = configuration.get("HBASE_MASTER_SOU");
		HBASE_ZOOKEEPER_QUORUM_DES = configuration.get("HBASE_ZOOKEEPER_QUORUM_DES");
		HBASE_MASTER_DES = configuration.get("HBASE_MASTER_DES");
		HBASE_CLIENT_RETRIES_NUMBER = configuration.get("HBASE_CLIENT_RETRIES_NUMBER");
		HBASE_CLIENT_PAUSE = configuration.get("HBASE_CLIENT_PAUSE");
		THREAD_NUM = configuration.get("THREAD_NUM");
		LOG4J_PATH = configuration.get("LOG4J_PATH");
		LOG_PATH = configuration.get("LOG_PATH");

	}
}
