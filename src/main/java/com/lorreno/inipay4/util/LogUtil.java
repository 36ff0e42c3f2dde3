package com.lorreno.inipay4.util;

import java.io.File;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class LogUtil
{
	/**
	 * A logger writing to <inipayHome>/log/INIpay_<mid>.log, or INIpay_merge.log when mergelog is
	 * set, at the level logMode names. Without inipayHome the logger has no file.
	 *
	 * @throws Exception when the log file can't be made
	 */
	public static synchronized Logger getLogger(INIdata data) throws Exception
	{
		String name = Tool.checkNull(data.getData("mergelog")) ? data.getData("mid") : "merge";
		Logger logger = Logger.getLogger("INIpay." + name);
		logger.setLevel(Level.toLevel(data.getData("logMode"), Level.INFO));

		if (!Tool.checkNull(data.getData("inipayHome"))) {
			File logDir = new File(data.getData("inipayHome"), "log");
			String path = new File(logDir, "INIpay_" + name + ".log").getPath();
			if (logger.getAppender(path) == null) {
				logDir.mkdirs();
				Appender appender = new FileAppender(new PatternLayout("%d %-5p %m%n"), path, true);
				appender.setName(path);
				logger.removeAllAppenders();
				logger.addAppender(appender);
				logger.setAdditivity(false);
			}
		}
		return logger;
	}
}
