/*
 * Saves the details of a merge recovery points task run, naming the file with a merge-specific
 * format that holds one %s placeholder; it writes no summary or extended details of its own.
 */
package com.dalralin.backup.server.web.taskhistory.mergerp;

import com.dalralin.backup.server.om.entity.TaskExecutionContext;

import java.io.FileWriter;
import java.io.IOException;

public class SaveDetailWriter extends com.dalralin.backup.server.web.taskhistory.SaveDetailWriter {
	protected static final String FILENAME_FORMAT = "merge-recovery-points-detail-%s";

	public SaveDetailWriter(TaskExecutionContext ctx) {
		super(ctx);
	}

	@Override
	protected String getFilenameFormat() {
		return FILENAME_FORMAT;
	}

	@Override
	protected void writeSummaryDetails(FileWriter writer) throws IOException {

	}

	@Override
	protected void writeExtendedDetails(FileWriter writer) throws IOException {

	}

}
