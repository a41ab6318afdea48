/*
 * Writes the plain-text detail report for a file-restore task through the base writer's hooks. The
 * summary hook writes a status section and then a performance section. The extended hook writes
 * the restored-files table. Each section first reloads the context from TaskFacade, so the figures
 * reflect the latest stored state. It then measures the localized labels it will print to set one
 * left-aligned label width before writing any line. getRestoredFilesInputStream writes only the
 * file table to a temporary file and returns a stream over it, and files are fetched in fixed-size
 * batches rather than as one list.
 */
package com.dalralin.backup.server.web.taskhistory.filerestore;

import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.om.entity.RestoreFilesTaskExecutionContext;
import com.dalralin.backup.server.om.entity.RestoredFile;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.task.FileRestoreSpec;
import com.dalralin.backup.server.task.FileRestoreStats;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.converter.ByteSizeFormatter;
import com.dalralin.backup.server.web.converter.EllapsedTimeConverterMillis;
import com.dalralin.backup.server.web.converter.InodeTypeLabelConverter;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import mazz.i18n.Msg;

public class SaveDetailWriter extends com.dalralin.backup.server.web.taskhistory.SaveDetailWriter
{
	/**
	 * Supplied to the base writer through getFilenameFormat, with one %s slot.
	 */
	protected static final String FILENAME_FORMAT = "restore-files-detail-%s";
	protected static final String RESTORED_FILES_FILENAME_DESCRIPTOR = "-restored-files";

	/**
	 * Built in two steps: the doubled percent signs survive the first format, so widths 7 and 9
	 * give "%-7s\t%-9s\t%s\n". That result then formats the status, type and path of each row.
	 */
	protected static final String RESTORED_FILE_FORMAT = "%%%ds\t%%%ds\t%%s\n";
	/**
	 * Indented label/value sub-line written under a file entry.
	 */
	protected static final String RESTORE_ALTERNATE_FORMAT = "\t%s:\t%s\n";

	/**
	 * Batch size for paging through restored files while writing the table.
	 */
	protected static final Integer RESTORED_FILES_INCREMENT = 2000;
	
	// inode file type bits: regular, directory, socket, symlink, char device, block device, fifo
	protected static final Integer[] INODE_TYPES =
		{ 32768, 16384, 49152, 40960, 8192, 24576, 4096 };

	public SaveDetailWriter(TaskExecutionContext ctx)
	{
		super(ctx);
	}

	public InputStream getRestoredFilesInputStream() throws IOException
	{
		// The temporary file's prefix is the report file name plus "-restored-files". deleteOnExit
		// removes it only when the JVM exits, so it stays on disk after the download.
		File tmp = File.createTempFile(getFilename() + RESTORED_FILES_FILENAME_DESCRIPTOR, FILENAME_EXT);
		tmp.deleteOnExit();

		FileWriter writer = new FileWriter(tmp);
		// The finally block closes the writer even if writing throws, so the content is flushed
		// before the file is reopened for reading.
		try {
			writeRestoredFiles(writer);
		} finally {
			writer.close();
		}
		return new FileInputStream(tmp);
	}

	protected String getFilenameFormat()
	{
		return FILENAME_FORMAT;
	}

	protected void writeSummaryDetails( FileWriter writer ) throws IOException
	{
		writeStatusDetails(writer);
		writePerformanceDetails(writer);
	}

	protected void writeStatusDetails( FileWriter writer ) throws IOException
	{
		// The context is reloaded so the stats reflect the latest stored state rather than the
		// state when this writer was built.
		this.ctx = TaskFacade.getUpdatedTaskExecutionContext(this.ctx);
		FileRestoreStats stats = (FileRestoreStats) ctx.getContextData("fileRestoreStats");

		// Starting at -1 lets the first measured label set the width, and the final value is the
		// longest label among the rows actually written.
		int labelWidth = -1;
		Locale locale = SessionUtil.getSelectedLocale();
		NumberFormat numFormat = NumberFormat.getInstance(locale);

		String estSizeLabel = null;
		String estSizeString = null;
		String estCountLabel = null;
		String estCountString = null;

		// The estimate rows are built only when the stats carry an estimate. Otherwise the row is
		// skipped and does not affect the column width.
		if(stats.getEstimatedRestoreSize() != null)
		{
			estSizeLabel = ELFunctions.getLabel(locale, "Labels.UI.estimated-restore-size");
			estSizeString = ByteSizeFormatter.getFriendlyString(stats.getEstimatedRestoreSize(), locale);
			if(estSizeLabel.length() > labelWidth)
				labelWidth = estSizeLabel.length();
		}

		if(stats.getEstimatedObjectCount() != null)
		{
			estCountLabel = ELFunctions.getLabel(locale, "Labels.UI.estimated-object-count");
			estCountString = numFormat.format(stats.getEstimatedObjectCount());
			if(estCountLabel.length() > labelWidth)
				labelWidth = estCountLabel.length();
		}

		String bytesRestoredLabel = ELFunctions.getLabel(locale, "Labels.UI.bytes-restored");
		String bytesRestoredString = ByteSizeFormatter.getFriendlyString(stats.getTotalBytes(), locale);
		if(bytesRestoredLabel.length() > labelWidth)
			labelWidth = bytesRestoredLabel.length();

		String objectsRestoredLabel = ELFunctions.getLabel(locale, "Labels.UI.objects-restored");
		String objectsRestoredString = numFormat.format(stats.getTotalSuccessfulObjectCount());
		if(objectsRestoredLabel.length() > labelWidth)
			labelWidth = objectsRestoredLabel.length();

		String objectsFailedLabel = ELFunctions.getLabel(locale, "Labels.UI.objects-failed");
		String objectsFailedString = numFormat.format(stats.getTotalFailedObjectCount());
		if(objectsFailedLabel.length() > labelWidth)
			labelWidth = objectsFailedLabel.length();

		// The widest label length is passed negated to the base LINE_PAIR_FORMAT, e.g. -22 for a
		// 22-character label, so every line in this section shares one label width.
		String lineFormat = String.format(LINE_PAIR_FORMAT, (labelWidth * -1));

		writer.write(String.format(SECTION_HEAD_FORMAT, ELFunctions.getLabel(locale, "Labels.UI.restore-status")));

		// Both label and value are set only in the estimate branch above, so this writes the row
		// exactly when the estimate existed.
		if(estSizeLabel != null && estSizeString != null)
			writer.write(String.format(lineFormat, estSizeLabel, estSizeString));

		if(estCountLabel != null && estCountString != null)
			writer.write(String.format(lineFormat, estCountLabel, estCountString));

		writer.write(String.format(lineFormat, bytesRestoredLabel, bytesRestoredString));
		writer.write(String.format(lineFormat, objectsRestoredLabel, objectsRestoredString));
		writer.write(String.format(lineFormat, objectsFailedLabel, objectsFailedString));
		writer.write("\n");
	}

	protected void writePerformanceDetails( FileWriter writer ) throws IOException
	{
		// Reloaded again because this section can be written on its own, and a running task's
		// figures keep changing.
		this.ctx = TaskFacade.getUpdatedTaskExecutionContext(this.ctx);
		FileRestoreStats stats = (FileRestoreStats) ctx.getContextData("fileRestoreStats");

		Locale locale = SessionUtil.getSelectedLocale();

		String currentThroughputLabel = null;
		String currentThroughputString = null;

		int labelWidth = -1;
		// Current throughput is shown only while the task runs; once it has finished, only the
		// average, minimum and maximum remain.
		if(ctx.isRunning())
		{
			currentThroughputLabel = ELFunctions.getLabel(locale, "Labels.UI.current-throughput");
			currentThroughputString = ByteSizeFormatter.getFriendlyPerSecondString(stats.getLastPeriodBytesPerSecond(), locale);
			if(currentThroughputLabel.length() > labelWidth)
				labelWidth = currentThroughputLabel.length();
		}

		String avgThroughputLabel = ELFunctions.getLabel(locale, "Labels.UI.average-throughput");
		String avgThroughputString = ByteSizeFormatter.getFriendlyPerSecondString(stats.getTotalBytesPerSecond());
		if(avgThroughputLabel.length() > labelWidth)
			labelWidth = avgThroughputLabel.length();

		String minThroughputLabel = ELFunctions.getLabel(locale, "Labels.UI.min-throughput");
		String minThroughputString = ByteSizeFormatter.getFriendlyPerSecondString(stats.getMinBytesPerSecond(), locale);
		if(minThroughputLabel.length() > labelWidth)
			labelWidth = minThroughputLabel.length();

		String maxThroughputLabel = ELFunctions.getLabel(locale, "Labels.UI.max-throughput");
		String maxThroughputString = ByteSizeFormatter.getFriendlyPerSecondString(stats.getMaxBytesPerSecond(), locale);
		if(maxThroughputLabel.length() > labelWidth)
			labelWidth = maxThroughputLabel.length();


		String sizeEstLabel = null;
		String sizeEstString = null;
		// The time spent on the size estimate is reported only when the stats carry an estimated
		// restore size.
		if(stats.getEstimatedRestoreSize() != null)
		{
			sizeEstLabel = ELFunctions.getLabel(locale, "Labels.UI.size-estimate");
			sizeEstString = EllapsedTimeConverterMillis.getFriendlyString(stats.getTimeElapsedForEstimateMillis(ctx));
			if(sizeEstLabel.length() > labelWidth)
				labelWidth = sizeEstLabel.length();
		}

		String transferLabel = ELFunctions.getLabel(locale, "Labels.UI.transfer");
		String transferString = EllapsedTimeConverterMillis.getFriendlyString(stats.getTimeElapsedForTransferMillis(ctx));
		if(transferLabel.length() > labelWidth)
			labelWidth = transferLabel.length();

		writer.write(String.format(SECTION_HEAD_FORMAT, ELFunctions.getLabel(locale, "Labels.UI.performance")));
		String lineFormat = String.format(LINE_PAIR_FORMAT, (labelWidth * -1));

		if(currentThroughputLabel != null && currentThroughputString != null)
			writer.write(String.format(lineFormat, currentThroughputLabel, currentThroughputString));

		writer.write(String.format(lineFormat, avgThroughputLabel, avgThroughputString));
		writer.write(String.format(lineFormat, minThroughputLabel, minThroughputString));
		writer.write(String.format(lineFormat, maxThroughputLabel, maxThroughputString));

		if(sizeEstLabel != null && sizeEstString != null)
			writer.write(String.format(lineFormat, sizeEstLabel, sizeEstString));

		writer.write(String.format(lineFormat, transferLabel, transferString));
		writer.write("\n");
	}

	protected void writeExtendedDetails( FileWriter writer ) throws IOException
	{
		writeRestoredFiles(writer);
	}

	protected void writeRestoredFiles( FileWriter writer ) throws IOException
	{
		this.ctx = TaskFacade.getUpdatedTaskExecutionContext(this.ctx);
		// A local ctx of the restore-specific type shadows the field, and the cast requires the
		// reloaded context to be a restore-files context.
		RestoreFilesTaskExecutionContext ctx = (RestoreFilesTaskExecutionContext) this.ctx;
		FileRestoreSpec spec = (FileRestoreSpec) ctx.getContextData("fileRestoreSpec");

		writer.write(String.format(SECTION_HEAD_FORMAT, ELFunctions.getLabel("Labels.UI.files-restored")));

		// The status column is as wide as the longest of its header, success and error labels, so
		// every row lines up.
		int statusWidth = -1;
		String statusLabel = ELFunctions.getLabel("Labels.UI.status");
		if(statusLabel.length() > statusWidth)
			statusWidth = statusLabel.length();

		String successfulLabel = ELFunctions.getLabel("Labels.UI.success");
		if(successfulLabel.length() > statusWidth)
			statusWidth = successfulLabel.length();
		
		String errorLabel = ELFunctions.getLabel("Labels.UI.error");
		if(errorLabel.length() > statusWidth)
			statusWidth = errorLabel.length();
		
		InodeTypeLabelConverter inodeConv = new InodeTypeLabelConverter();
		
		String typeLabel = ELFunctions.getLabel("Labels.UI.type");
		// The type column starts at the header width and grows to the longest label among all
		// inode types.
		int typeWidth = typeLabel.length();
		
		for( Integer inodeType : INODE_TYPES )
 		{
			String label = inodeConv.coerceToUi(inodeType, null).toString();
			if(label.length() > typeWidth)
				typeWidth = label.length();
		}

		String pathLabel = ELFunctions.getLabel("Labels.UI.path");
		String alternateLabel = ELFunctions.getLabel("Labels.UI.restored-to");

		String fileLineFormat = String.format(RESTORED_FILE_FORMAT, (statusWidth * -1), (typeWidth*-1));
		// The header row uses the same column format as the file rows below it.
		writer.write(String.format(fileLineFormat, statusLabel, typeLabel, pathLabel));

		// Passing true for both flags counts every restored file, successful or failed.
		Long count = TaskFacade.getRestoredFilesCount(ctx, true, true);

		// fetch restored files in batches
		for( int x = 0; x < count; x += RESTORED_FILES_INCREMENT )
		{
			List<RestoredFile> restoredFiles = TaskFacade.getRestoredFiles(ctx, x, RESTORED_FILES_INCREMENT);

			for( RestoredFile file : restoredFiles )
			{
				writer.write(String.format(fileLineFormat, file.getSuccessful() ? successfulLabel : errorLabel, inodeConv.coerceToUi(file.getInodeType(), null).toString(), file.getName()));

				// When the spec restores to an alternate location, each file gets an extra line
				// showing where it was written.
				if(spec.getUseAlternateLocation())
					writer.write(String.format(RESTORE_ALTERNATE_FORMAT, alternateLabel, file.getAlternateLocation()));

				// Failed files get an extra line with the error text built from the stored message
				// key and parameters.
				if(!file.getSuccessful())
					writer.write(String.format("\t%s:\t%s\n", errorLabel, Msg.createMsg(file.getErrorMsgKey(), file.getErrorMsgParams().toArray()).toString()));
			}
		}

		writer.write("\n");
	}
}
