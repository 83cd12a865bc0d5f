/*
 * Writes log events to a file inside a per-day subdirectory of the logs directory, opened for
 * append when the appender is activated. Each event's timestamp is formatted with the date
 * pattern. When that date differs from the current one, the writer is reopened in the new day's
 * directory. Otherwise, once the byte count exceeds the size limit, the current file is renamed
 * with a time suffix and a fresh one is opened. All three open paths share logFile, logDate, sdf
 * and the counting writer, so activateOptions must run before the first event because subAppend
 * relies on sdf.
 */
package com.lornelix.commons.log4j;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.WriterAppender;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

public class DailyRollingFileAppender extends WriterAppender {

	private String logsDir = System.getProperty("user.home") + "/logs";
	private String fileName = "log";
	private String fileExt = ".log";
	
	/**
	 * The default limit is 20 MB; setMaxFileSize parses strings such as "10MB" through
	 * OptionConverter and keeps the current value if the string cannot be parsed.
	 */
	private long maxFileSize = 20 * 1024 * 1024;
	private String datePattern = "yyyyMMdd";
	/**
	 * The value "MS", in any case, makes rollover use the raw epoch milliseconds as the backup
	 * suffix instead of a formatted time.
	 */
	private String timePattern = "HHmmss.SSS";
	
	private File logFile;
	private String logDate = null;
	private SimpleDateFormat sdf;
	
	public void setLogsDir(String logsDir) {
		this.logsDir = logsDir;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setMaxFileSize(String maxFileSize) {
		this.maxFileSize = OptionConverter.toFileSize(maxFileSize, this.maxFileSize);
	}

	public void setDatePattern(String datePattern) {
		this.datePattern = datePattern;
	}
	
	public void setTimePattern(String timePattern) {
		this.timePattern = timePattern;
	}

	@Override
	public void activateOptions() {
		
		sdf = new SimpleDateFormat(datePattern);
		String date = sdf.format(new Date());
		File dir = new File(logsDir, date);
		dir.mkdirs();
		
		logDate = date;
		logFile = new File(dir, fileName + fileExt);
		try {
			OutputStreamWriter osw = createWriter(new FileOutputStream(logFile, true));
			// The file is opened for append, so seeding the count with its existing length makes
			// the size limit include bytes already written by earlier runs.
			this.qw = new CountingQuietWriter(osw, errorHandler);
			((CountingQuietWriter)this.qw).setCount(logFile.length());
		} 
		catch(Exception e) {
			errorHandler.error("init failed", e, ErrorCode.FILE_OPEN_FAILURE);
		}
		
		writeHeader();
	}

	@Override
	protected void subAppend(LoggingEvent event) {
		long ts = event.getTimeStamp();
		String date = sdf.format(new Date(ts));
		// The date is checked first, so a day change opens the new day's file even when the
		// current file is over the limit; size rollover is only considered within the same day.
		if(dateChanged(date)) {
			changeDate(date);
		}
		else if(((CountingQuietWriter)this.qw).getCount() > maxFileSize) {
			rollover(date);
		}
		super.subAppend(event);
	}
	
	private boolean dateChanged(String date) {
		String day = this.logDate;
		return day == null || !day.equals(date);
	}
	
	private void changeDate(String date) {
		
		// The footer is written and the old writer closed before qw is replaced by the writer for
		// the new day.
		super.writeFooter();
		super.reset();
		
		File dir = new File(logsDir, date);
		dir.mkdirs();
		
		this.logDate = date;
		// If the new day's file already exists, it is appended to and its count starts from its
		// current length.
		this.logFile = new File(dir, fileName + fileExt);
		try {
			OutputStreamWriter osw = createWriter(new FileOutputStream(logFile, true));
			this.qw = new CountingQuietWriter(osw, errorHandler);
			((CountingQuietWriter)this.qw).setCount(logFile.length());
		} 
		catch(Exception e) {
			errorHandler.error("changeDate failed", e, ErrorCode.FILE_OPEN_FAILURE);
		}
		
		super.writeHeader();
	}
	
	private void rollover(String date) {
		
		super.writeFooter();
		super.reset();
		
		File dir = new File(logsDir, date);
		dir.mkdirs();
		
		// The suffix comes from the current clock, not from the event's timestamp, which is what
		// chose the directory.
		long ts = System.currentTimeMillis();
		String suffix = String.valueOf(ts);
		if(!"MS".equalsIgnoreCase(this.timePattern)) {
			SimpleDateFormat sdf = new SimpleDateFormat(this.timePattern);
			suffix = sdf.format(new Date(ts));
		}
		
		// With the default name and pattern, the backup is "log.HHmmss.SSS.log" with the time
		// filled in, placed beside the new file in the same day directory.
		File backup = new File(dir, fileName + "." + suffix + fileExt);
		this.logFile.renameTo(backup);
		this.logFile = new File(dir, fileName + fileExt);
		try {
			OutputStreamWriter osw = createWriter(new FileOutputStream(logFile, true));
			this.qw = new CountingQuietWriter(osw, errorHandler);
			((CountingQuietWriter)this.qw).setCount(logFile.length());
		} 
		catch(Exception e) {
			errorHandler.error("rollover failed", e, ErrorCode.FILE_OPEN_FAILURE);
		}
		
		super.writeHeader();
	}
}
