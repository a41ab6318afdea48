/*
 * Renders one task execution as plain-text downloads: a full detail report and a report with only
 * the log messages. Each public stream method writes into a temporary file through the write
 * methods below and then reopens that file for reading. The full report writes task status,
 * subclass summary, alerts, log messages and subclass extended details, in that order, and
 * subclasses also supply the file name pattern. Columns are aligned by first measuring localized
 * labels and converter output, then building printf formats whose widths are negated so text is
 * left-justified.
 */
package com.dalralin.backup.server.web.taskhistory;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.TaskAlert;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskLogMessage;
import com.dalralin.backup.server.om.entity.TaskLogMessage.LogMessageSource;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryOrderByType;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.converter.EllapsedTimeConverter;
import com.dalralin.backup.server.web.converter.LevelConverter;
import com.dalralin.backup.server.web.converter.LogMessageDateConverter;
import com.dalralin.backup.server.web.converter.LogMessageSourceConverter;
import com.dalralin.backup.server.web.converter.LongDateConverter;
import com.dalralin.backup.server.web.converter.TaskClassConverter;
import com.dalralin.backup.server.web.converter.TaskStateConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import mazz.i18n.Msg;

public abstract class SaveDetailWriter  {
	
	/**
	 * SimpleDateFormat pattern for the execution time placed in file names; it uses only hyphens
	 * as separators, so the result can go straight into a temp-file prefix.
	 */
	protected static final String FILENAME_DATE_FORMAT = "yyyy-MM-dd-HH-mm";
	protected static final String FILENAME_EXT = ".txt";
	protected static final String LOG_MSGS_FILENAME_DESCRIPTOR = "-log-msgs";
	
	/**
	 * Section title followed by a fixed dashed rule; the single %s takes the localized heading.
	 */
	protected static final String SECTION_HEAD_FORMAT = "%s\n----------------------------------------\n";
	
	/**
	 * A format for building a format: formatting it with a negative width turns %%%ds into a
	 * left-justified field, so a width of -10 yields %-10s\t%s\n, meaning a label padded to 10
	 * columns, a tab, then the value.
	 */
	protected static final String LINE_PAIR_FORMAT = "%%%ds\t%%s\n";
	
	/**
	 * Same two-stage trick for the log table, producing three padded, left-justified columns
	 * (time, severity, source) and an unpadded message column.
	 */
	protected static final String LOG_MSG_PRE_FORMAT = "%%%ds\t%%%ds\t%%%ds\t%%s\n";
	protected static final String LOG_MSG_FORMAT = "%s\t%-5s\t%-6s\t%s\n";
	
	protected static final String ALERTS_LOG_MSG_FORMAT = "\t%s\t%-5s\t%-6s\t%s\n";
	protected static final String ALERTS_LOG_MSG_PRE_FORMAT = "\t%%%ds\t%%%ds\t%%%ds\t%%s\n";
	
	
	
	/**
	 * Only these levels are measured when sizing the severity column.
	 */
	protected static final Level [] LOG_LEVELS = new Level[] {Level.INFO, Level.WARNING, Level.SEVERE};
	
	/**
	 * Execution that every section reads from; set by the public constructor.
	 */
	protected TaskExecutionContext ctx;
	
	@SuppressWarnings("unused")
	private SaveDetailWriter() {
		
	}
	
	public SaveDetailWriter(TaskExecutionContext ctx) {
		this();
		this.ctx = ctx;
	}
	
	/**
	 * Writes the full report, closes the writer so all text is flushed before the file is
	 * reopened, and returns a stream over it; the temp file is deleted only at JVM exit.
	 */
	public InputStream getInputStream() throws IOException {
		// File.createTempFile throws IllegalArgumentException when the prefix, here the subclass
		// file name, is shorter than three characters.
		File tmp = File.createTempFile(getFilename(), FILENAME_EXT);
		tmp.deleteOnExit();
		FileWriter writer = new FileWriter(tmp);
		try {
			writeDetails(writer);
		} finally {
			writer.close();
		}
		return new FileInputStream(tmp);
	}
	
	public InputStream getLogMsgsInputStream() throws IOException {
		// Same temp-file approach but with only the log-message section; adding -log-msgs to the
		// prefix keeps the two downloads' names apart.
		File tmp = File.createTempFile(getFilename() + LOG_MSGS_FILENAME_DESCRIPTOR, FILENAME_EXT);
		tmp.deleteOnExit();
		FileWriter writer = new FileWriter(tmp);
		try {
			writeLogMessages(writer);
		} finally {
			writer.close();
		}
		return new FileInputStream(tmp);
	}
	
	public String getFilename() {
		Date taskDate = this.ctx.getExecutionTime();
		// The execution time, formatted with FILENAME_DATE_FORMAT down to the minute, is passed to
		// the subclass pattern as its first argument.
		return String.format(getFilenameFormat(), new SimpleDateFormat(FILENAME_DATE_FORMAT).format(taskDate));
	}
	
	/**
	 * The call order here is the section order in the downloaded file; the built-in sections each
	 * end with a blank line.
	 */
	protected void writeDetails(FileWriter writer) throws IOException {
		// Writing task status
		writeTaskStatus(writer);
		// Writing summary details
		writeSummaryDetails(writer);
		// Writing alerts
		writeAlerts(writer);
		// Writing log messages
		writeLogMessages(writer);
		// Writing extended details
		writeExtendedDetails(writer);
	}
	
	/**
	 * All six label/value pairs are collected before anything is written so the widest label is
	 * known; values are not measured and simply follow a tab.
	 */
	protected void writeTaskStatus(FileWriter writer) throws IOException {
		
		// Header
		String header = ELFunctions.getLabel("Labels.UI.task-status");
		writer.write(String.format(SECTION_HEAD_FORMAT, header));
		
		// Data
		int maxLabelWidth = -1;
		
		String stateLabel = ELFunctions.getLabel("Labels.UI.state");
		String stateString = new TaskStateConverter().coerceToUi(this.ctx.getState(), null).toString();
		if (stateLabel.length() > maxLabelWidth)
			maxLabelWidth = stateLabel.length();
		
		String typeLabel = ELFunctions.getLabel("Labels.UI.type");
		String typeString = new TaskClassConverter().coerceToUi(this.ctx.getTaskClass(), null).toString();
		if (typeLabel.length() > maxLabelWidth)
			maxLabelWidth = typeLabel.length();
		
		String startTimeLabel = ELFunctions.getLabel("Labels.UI.start-time");
		String startTimeString = new LongDateConverter().coerceToUi(this.ctx.getExecutionTime(), null).toString();
		if (startTimeLabel.length() > maxLabelWidth)
			maxLabelWidth = startTimeLabel.length();
		
		String endTimeLabel = ELFunctions.getLabel("Labels.UI.end-time");
		String endTimeString = new LongDateConverter().coerceToUi(this.ctx.getCompletionTime(), null).toString();
		if (endTimeLabel.length() > maxLabelWidth)
			maxLabelWidth = endTimeLabel.length();
		
		String elapsedTimeLabel = ELFunctions.getLabel("Labels.UI.elapsed-time");
		String elapsedTimeString = new EllapsedTimeConverter().coerceToUi(this.ctx.getJobRunTime(), null).toString();
		if (elapsedTimeLabel.length() > maxLabelWidth)
			maxLabelWidth = elapsedTimeLabel.length();
		
		String alertsLabel = ELFunctions.getLabel("Labels.UI.alerts");
		String alertsString = this.ctx.getTaskAlertCollectionSize().toString();
		if (alertsLabel.length() > maxLabelWidth)
			maxLabelWidth = alertsLabel.length();
		
		
		
		// Negating the width left-justifies the label column; for example, labels of lengths 5 and
		// 12 give width 12 and the format %-12s\t%s\n.
		String taskStatusFormat = String.format(LINE_PAIR_FORMAT, maxLabelWidth * -1);
		
		writer.write(String.format(taskStatusFormat, typeLabel, typeString));
		
		writer.write(String.format(taskStatusFormat, stateLabel, stateString));
		
		writer.write(String.format(taskStatusFormat, startTimeLabel, startTimeString));
		
		writer.write(String.format(taskStatusFormat, endTimeLabel, endTimeString));
		
		writer.write(String.format(taskStatusFormat, elapsedTimeLabel, elapsedTimeString));
		
		writer.write(String.format(taskStatusFormat, alertsLabel, alertsString));
		
		writer.write("\n");
	}
	
	/**
	 * Writes nothing, not even a header, when there are no alerts; otherwise each alert gets a
	 * time line, a message line, a caption, a column header and its own log messages, then a blank
	 * line.
	 */
	protected void writeAlerts(FileWriter writer) throws IOException {
		
		if (this.ctx.getTaskAlertCollection().size() == 0)
			return;
		
		// Header
		String header = ELFunctions.getLabel("Labels.UI.alerts");
		writer.write(String.format(SECTION_HEAD_FORMAT, header));
		
		// Data
		TaskAlert alert;
		TaskLogMessage msg;
		Collection<TaskLogMessage> msgs;
		// Only the alert-time and message labels set this width; the associated-log-messages
		// caption sits on its own line and is not measured.
		int maxLabelWidth = 0;
		
		String alertTimeLabel = ELFunctions.getLabel("Labels.UI.alert-time");
		if (alertTimeLabel.length() > maxLabelWidth) 
			maxLabelWidth = alertTimeLabel.length();
		String messageLabel = ELFunctions.getLabel("Labels.UI.message");
		if (messageLabel.length() > maxLabelWidth) 
			maxLabelWidth = messageLabel.length();
		String associatedLogMessagesLabel = ELFunctions.getLabel("Labels.UI.associated-log-messages");
		
		String taskStatusFormat = String.format(LINE_PAIR_FORMAT, maxLabelWidth * -1);
		
		String levelLabel = ELFunctions.getLabel("Labels.UI.severity");
		String sourceLabel = ELFunctions.getLabel("Labels.UI.source");
		String msgLabel = ELFunctions.getLabel("Labels.UI.message");
		String msgTimeLabel = ELFunctions.getLabel("Labels.UI.message-time");
		
		LogMessageSourceConverter srcConv = new LogMessageSourceConverter();
		LevelConverter levelConv = new LevelConverter();
		LogMessageDateConverter dateConv = new LogMessageDateConverter();
		
		// The source and severity columns take the length of the longest converted label across
		// every LogMessageSource value and every level in LOG_LEVELS, so rows line up whichever
		// values actually occur.
		int sourceWidth = -1;
		for (LogMessageSource s : LogMessageSource.values()) {
			String label = srcConv.coerceToUi(s, null).toString();
			if (label.length() > sourceWidth) 
				sourceWidth = label.length();
		}
		
		int levelWidth = -1;
		for (Level l: LOG_LEVELS) {
			String label = levelConv.coerceToUi(l, null).toString();
			if (label.length() > levelWidth)
				levelWidth = label.length();
		}
		
		int timeWidth = msgTimeLabel.length();
		
		// The current time is formatted as a sample to size the time column, which relies on the
		// converter producing timestamps of constant length; the header label wins if it is
		// longer.
		String timeString = dateConv.coerceToUi(new Date(), null).toString();
		if (timeString.length() > timeWidth)
			timeWidth = timeString.length();
		
		// Builds the indented row format once; for example, widths 19, 7 and 6 give
		// \t%-19s\t%-7s\t%-6s\t%s\n.
		String msgFormat = String.format(ALERTS_LOG_MSG_PRE_FORMAT, timeWidth * -1, levelWidth * -1, sourceWidth * -1);
		
		
		for (Iterator<TaskAlert> it = this.ctx.getTaskAlertCollection().iterator(); it.hasNext();) {
			alert = it.next();
			String alertTimeString = new LongDateConverter().coerceToUi(alert.getAlertTime(), null).toString();
			// The alert text is rebuilt from its message key and parameters through Msg.
			String alertMessage = Msg.createMsg(alert.getAlertKey(), alert.getMessageParameters().toArray()).toString();
			
			writer.write(String.format(taskStatusFormat, alertTimeLabel, alertTimeString));
			writer.write(String.format(taskStatusFormat, messageLabel, alertMessage));
			
			writer.write(associatedLogMessagesLabel);
			writer.write("\n");
			
			writer.write(String.format(msgFormat, msgTimeLabel, levelLabel, sourceLabel, msgLabel));
			
			msgs = alert.getTaskLogMessageCollection();
			// Each associated message is written as one row in the same column layout as the
			// header just above it.
			for (Iterator<TaskLogMessage> it2 = msgs.iterator(); it2.hasNext();) {
				msg = it2.next();
				LogMessageDateConverter converter = new LogMessageDateConverter();
				String msgString = String.format(msgFormat,
						converter.coerceToUi(msg.getMessageTime(), null),
						new LevelConverter().coerceToUi(msg.getMessageLevel(), null),
						new LogMessageSourceConverter().coerceToUi(msg.getMessageSource(), null),
						Msg.createMsg(msg.getMessageKey(), msg.getMessageParameters().toArray()).toString());
				writer.write(msgString);
			}
			
			writer.write("\n");
		}
		
		writer.write("\n");
	}
	
	/**
	 * Reads the context's messages in pages of 1000 ordered by messageTime, so the whole log is
	 * never loaded at once; the header row is written even when there are no messages.
	 */
	protected void writeLogMessages(FileWriter writer) throws IOException {
		
		TaskLogMessage msg;
		
		String levelLabel = ELFunctions.getLabel("Labels.UI.severity");
		String sourceLabel = ELFunctions.getLabel("Labels.UI.source");
		String msgLabel = ELFunctions.getLabel("Labels.UI.message");
		String msgTimeLabel = ELFunctions.getLabel("Labels.UI.message-time");
		
		LogMessageSourceConverter srcConv = new LogMessageSourceConverter();
		LevelConverter levelConv = new LevelConverter();
		LogMessageDateConverter dateConv = new LogMessageDateConverter();
		
		int sourceWidth = -1;
		for (LogMessageSource s : LogMessageSource.values()) {
			String label = srcConv.coerceToUi(s, null).toString();
			if (label.length() > sourceWidth) 
				sourceWidth = label.length();
		}
		
		int levelWidth = -1;
		for (Level l: LOG_LEVELS) {
			String label = levelConv.coerceToUi(l, null).toString();
			if (label.length() > levelWidth)
				levelWidth = label.length();
		}
		
		int timeWidth = msgTimeLabel.length();
		// Restricts both the count and the paged queries to messages whose taskExecutionContext
		// equals this.ctx.
		QueryParameter<TaskExecutionContext> contextParam = new QueryParameter<TaskExecutionContext>("taskExecutionContext", "taskExecutionContext", this.ctx, QueryComparisonOperator.EQUAL);
		String timeString = dateConv.coerceToUi(new Date(), null).toString(); 
		if (timeString.length() > timeWidth) 
			timeWidth = timeString.length();
		
		// Header
		String header = ELFunctions.getLabel("Labels.UI.log-msgs");
		writer.write(String.format(SECTION_HEAD_FORMAT, header));
		
		// Just one line per message
		String msgFormat = String.format(LOG_MSG_PRE_FORMAT, timeWidth * -1, levelWidth * -1, sourceWidth * -1);
		writer.write(String.format(msgFormat, msgTimeLabel, levelLabel, sourceLabel, msgLabel));
		
		// Retrieving messages
		Long msgCount = EntityManagerFacade.getEntityCount(TaskLogMessage.class, contextParam);
		Long batchSize = 1000L;
		QueryOrderByType orderByType = QueryOrderByType.ASCENDING ;
		String orderBy = "messageTime";
		// Offsets run from 0 up to and including msgCount; for example, 2500 messages give pages
		// at offsets 0, 1000 and 2000, the last holding 500 rows.
		for (Long x = 0L; x <= msgCount; x += batchSize) {
			// Offset and page size are narrowed to int for the query call.
			List<TaskLogMessage> msgs = EntityManagerFacade.findByQueryParameter(TaskLogMessage.class, contextParam, x.intValue(), batchSize.intValue(), orderByType, orderBy);		
			for (Iterator<TaskLogMessage> it = msgs.iterator(); it.hasNext();) {
				msg = it.next();
				String msgString = String.format(msgFormat,
						dateConv.coerceToUi(msg.getMessageTime(), null),
						levelConv.coerceToUi(msg.getMessageLevel(), null),
						srcConv.coerceToUi(msg.getMessageSource(), null),
						Msg.createMsg(msg.getMessageKey(), msg.getMessageParameters().toArray()).toString());
				writer.write(msgString);
			}
		}

		writer.write("\n");
	}
	
	/**
	 * Subclass hook written last in the full report, after the log messages.
	 */
	protected abstract void writeExtendedDetails(FileWriter writer) throws IOException;

	/**
	 * Subclass hook written directly after the task status section.
	 */
	protected abstract void writeSummaryDetails(FileWriter writer) throws IOException;
	
	/**
	 * Receives the formatted execution time as its first argument; the result also serves as the
	 * temp-file prefix.
	 */
	protected abstract String getFilenameFormat();
}
