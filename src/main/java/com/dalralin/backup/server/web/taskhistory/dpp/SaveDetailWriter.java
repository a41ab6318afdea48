/*
 * Writes a plain-text detail report for a data protection policy task run by filling in the
 * section hooks of its parent writer. The summary hook writes three aligned label/value sections:
 * policy, disk safe and recovery point. Each section reads its objects from the task execution
 * context by string key, and the disk safe and recovery point sections are left out when their
 * context entry is null. The extended hook writes a table of file and folder exclusions that
 * merges the policy spec's advanced and selected excludes. Every section measures its widest
 * localized label first and builds a padded format string from it, so the columns line up in any
 * language.
 */
package com.dalralin.backup.server.web.taskhistory.dpp;

import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.backup.server.filebrowser.selection.ExcludeUtil;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.task.DataProtectionPolicySpec;
import com.dalralin.backup.server.task.DataProtectionPolicyStats;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.converter.CompressionLevelConverter;
import com.dalralin.backup.server.web.converter.CompressionTypeConverter;
import com.dalralin.backup.server.web.converter.FrequencyTypeConverter;
import com.dalralin.backup.server.web.converter.LongDateConverter;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SaveDetailWriter extends com.dalralin.backup.server.web.taskhistory.SaveDetailWriter {
	
	/**
	 * Has one %s placeholder and is handed to the parent class through getFilenameFormat.
	 */
	protected static final String FILENAME_FORMAT = "policy-detail-%s";
	/**
	 * A format that produces a format: each %%%ds becomes %<n>s. With widths -8 and -9,
	 * String.format yields "%-8s\t%-9s\t%s\n", a tab-separated row whose first two columns are
	 * left-aligned and padded and whose last column is unpadded.
	 */
	protected static final String FFE_PRE_FORMAT = "%%%ds\t%%%ds\t%%s\n";

	public SaveDetailWriter(final TaskExecutionContext ctx) {
		super(ctx);
	}

	@Override
	protected String getFilenameFormat() {
		return FILENAME_FORMAT;
	}

	@Override
	protected void writeSummaryDetails(final FileWriter writer) throws IOException {
		// The call order here sets the order of the sections in the file.
		this.writePolicyDetails(writer);
		this.writeDiskSafeDetails(writer);
		this.writeRecoveryPointDetails(writer);
	}

	protected void writePolicyDetails(final FileWriter writer) throws IOException {
		// Starts at -1 so the first label length, which is at least 0, always replaces it.
		int maxLabelWidth = -1;
		
		final TaskInstance instance = (TaskInstance)this.ctx.getContextData("taskInstanceDetails");
		// Only the first schedule is reported; an empty schedule collection makes next() throw
		// NoSuchElementException.
		final TaskSchedule schedule = instance.getTaskScheduleCollection().iterator().next();
		final DataProtectionPolicySpec spec = (DataProtectionPolicySpec)this.ctx.getContextData("dataProtectionPolicySpec");
		
		final String nameLabel = ELFunctions.getLabel("Labels.UI.name");
		final String nameString = instance.getName();
		if(nameLabel.length() > maxLabelWidth) {
			maxLabelWidth = nameLabel.length();
		}
		
		final String descLabel = ELFunctions.getLabel("Labels.UI.description");
		final String descString = instance.getDescription();
		if(descLabel.length() > maxLabelWidth) {
			maxLabelWidth = descLabel.length();
		}
		
		final String freqTypeLabel = ELFunctions.getLabel("Labels.UI.frequency-type");
		final String freqTypeString = new FrequencyTypeConverter()
				.coerceToUi(schedule.getFrequencyType(), null).toString();
		if(freqTypeLabel.length() > maxLabelWidth) {
			maxLabelWidth = freqTypeLabel.length();
		}
		
		final String rpLimitLabel = ELFunctions.getLabel("Labels.UI.recovery-point-limit");
		// The limit must be non-null, because toString is called on it directly.
		final String rpLimitString = spec.getRecoveryPointLimit().toString();
		if(rpLimitLabel.length() > maxLabelWidth) {
			maxLabelWidth = rpLimitLabel.length();
		}
		
		//	Left-aligned label column padded to the widest label
		final String lineFormat = String.format(LINE_PAIR_FORMAT, maxLabelWidth * -1);
		
		writer.write(String.format(SECTION_HEAD_FORMAT,
				ELFunctions.getLabel("Labels.UI.policy")));
		
		writer.write(String.format(lineFormat, nameLabel, nameString));
		writer.write(String.format(lineFormat, descLabel, descString));
		writer.write(String.format(lineFormat, freqTypeLabel, freqTypeString));
		writer.write(String.format(lineFormat, rpLimitLabel, rpLimitString));
		writer.write("\n");
	}
	
	protected void writeDiskSafeDetails(final FileWriter writer) throws IOException {
		final DiskSafePointer pointer = (DiskSafePointer)this.ctx.getContextData("diskSafeDetails");
		// With no disk safe in the context, the whole section, heading included, is omitted.
		if(pointer == null) {
			return;
		}
		
		// Compression type and level come from separate context entries, not from the disk safe
		// pointer.
		final CompressionType compType = (CompressionType)this.ctx.getContextData("compressionType");
		final Integer compLevel = (Integer)this.ctx.getContextData("compressionLevel");
		
		int maxLabelWidth = -1;
		final String descLabel = ELFunctions.getLabel("Labels.UI.description");
		final String descString = pointer.getDescription();
		if(descLabel.length() > maxLabelWidth) {
			maxLabelWidth = descLabel.length();
		}
		
		final String locLabel = ELFunctions.getLabel("Labels.UI.location");
		final String locString = pointer.getDiskSafePath();
		if(locLabel.length() > maxLabelWidth) {
			maxLabelWidth = locLabel.length();
		}
		
		final String compTypeLabel = ELFunctions.getLabel("Labels.UI.compression-type");
		final String compTypeString = new CompressionTypeConverter()
				.coerceToUi(compType, null).toString();
		if(compTypeLabel.length() > maxLabelWidth) {
			maxLabelWidth = compTypeLabel.length();
		}
		
		//	The compression level is only shown when compression is enabled
		final String compLevelLabel = ELFunctions.getLabel("Labels.UI.compression-level");
		// Stays null when compression is NONE. The width update and the write are guarded by the
		// same test, so the null is never formatted, and a long level label cannot widen the
		// column when it is not shown.
		String compLevelString = null;
		if(compType != CompressionType.NONE) {
			compLevelString = new CompressionLevelConverter()
					.coerceToUi(compLevel, null).toString();
			
			if(compLevelLabel.length() > maxLabelWidth) {
				maxLabelWidth = compLevelLabel.length();
			}
		}
		
		// The width covers only the labels actually written, so the compression level label counts
		// only when compression is enabled.
		final String lineFormat = String.format(LINE_PAIR_FORMAT, maxLabelWidth * -1);
		
		writer.write(String.format(SECTION_HEAD_FORMAT,
				ELFunctions.getLabel("Labels.UI.disk-safe")));
		writer.write(String.format(lineFormat, descLabel, descString));
		writer.write(String.format(lineFormat, locLabel, locString));
		writer.write(String.format(lineFormat, compTypeLabel, compTypeString));
		// Must keep the same condition as the width calculation above, or a null value would be
		// written.
		if(compType != CompressionType.NONE) {
			writer.write(String.format(lineFormat, compLevelLabel, compLevelString));
		}
		writer.write("\n");
	}
	
	protected void writeRecoveryPointDetails(final FileWriter writer) throws IOException {
		final DataProtectionPolicyStats stats = (DataProtectionPolicyStats)this.ctx.getContextData("dataProtectionPolicyStats");
		if(stats == null) {
			return;
		}
		
		int maxLabelWidth = -1;
		final String rpIDLabel = ELFunctions.getLabel("Labels.UI.recovery-point-id");
		if(rpIDLabel.length() > maxLabelWidth) {
			maxLabelWidth = rpIDLabel.length();
		}
		final String rpIDString;
		// A missing recovery point ID is written as the fixed, unlocalized text "Invalid" rather
		// than failing.
		if(stats.getRecoveryPointID() != null) {
			rpIDString = stats.getRecoveryPointID().toString();
		} else {
			rpIDString = "Invalid";
		}
		
		final String createdOnLabel = ELFunctions.getLabel("Labels.UI.created-on");
		// Unlike the ID, the timestamp has no null guard before being converted and turned into a
		// string.
		final String createdOnString = new LongDateConverter().coerceToUi(stats.getCreatedOnTimestamp(), null).toString();
		if(createdOnLabel.length() > maxLabelWidth) {
			maxLabelWidth = createdOnLabel.length();
		}
		
		final String lineFormat = String.format(LINE_PAIR_FORMAT, maxLabelWidth * -1);
		
		writer.write(String.format(SECTION_HEAD_FORMAT,
				ELFunctions.getLabel("Labels.UI.recovery-point")));
		writer.write(String.format(lineFormat, rpIDLabel, rpIDString));
		writer.write(String.format(lineFormat, createdOnLabel, createdOnString));
		writer.write("\n");
	}
	
	@Override
	protected void writeExtendedDetails(final FileWriter writer) throws IOException {
		this.writeFileAndFolderExcludes(writer);
	}

	protected void writeFileAndFolderExcludes(final FileWriter writer) throws IOException {
		final String ffeLabel = ELFunctions.getLabel("Labels.UI.file-and-folder-excludes");
		writer.write(String.format(SECTION_HEAD_FORMAT,
				ffeLabel));
		
		final String typeLabel = ELFunctions.getLabel("Labels.UI.type");
		// The header row uses the same format as the data rows, so each width starts from its
		// column header and then grows to fit the longest cell text.
		int typeWidth = typeLabel.length();
		final String recursiveLabel = ELFunctions.getLabel("Labels.UI.recursive");
		int recWidth = recursiveLabel.length();
		
		final String patternLabel = ELFunctions.getLabel("Labels.UI.exclude-pattern");
		
		final String selectedLabel = ELFunctions.getLabel("Labels.UI.selected");
		if(selectedLabel.length() > typeWidth) {
			typeWidth = selectedLabel.length();
		}
		
		final String advancedLabel = ELFunctions.getLabel("Labels.UI.advanced");
		if(advancedLabel.length() > typeWidth) {
			typeWidth = advancedLabel.length();
		}
		
		final String trueLabel = ELFunctions.getLabel("Labels.UI.true");
		if(trueLabel.length() > recWidth) {
			recWidth = trueLabel.length();
		}
		
		final String falseLabel = ELFunctions.getLabel("Labels.UI.false");
		if(falseLabel.length() > recWidth) {
			recWidth = falseLabel.length();
		}
		
		// Example: if "Advanced" (8) is the longest type text and "Recursive" (9) the longest
		// recursive text, the row format is "%-8s\t%-9s\t%s\n".
		final String lineFormat = String.format(FFE_PRE_FORMAT, typeWidth * -1, recWidth * -1);
		
		writer.write(String.format(lineFormat,
				typeLabel, recursiveLabel, patternLabel));
		
		// One row per exclusion. The type column reads advanced or selected, the recursive column
		// reads true or false, and the raw pattern fills the last column.
		for(final FileExclusion e : this.getExclusionList()) {
			writer.write(String.format(lineFormat,
					(e.getIsAdvanced() ? advancedLabel : selectedLabel),
					(e.getIsRecursive() ? trueLabel : falseLabel), e.getExclusionPattern()));
		}
		
		writer.write("\n");
	}
	
	protected List<FileExclusion> getExclusionList() {
		// Both the spec and the agent must be present in the context, because their methods are
		// called without null checks.
		final DataProtectionPolicySpec spec = (DataProtectionPolicySpec)this.ctx.getContextData("dataProtectionPolicySpec");
		final Agent agent = (Agent)this.ctx.getContextData("agentDetails");
		// Advanced excludes are added first, so they appear above the selected excludes in the
		// table.
		final List<FileExclusion> allExclusions = new ArrayList<FileExclusion>();
	
		allExclusions.addAll(spec.getAdvancedExcludes());
		
		// The Windows flag is passed so the selected excludes are compiled for the agent's
		// operating system.
		final List<FileExclusion> selectedExclusions =
			ExcludeUtil.compileSelectedExclusions(spec.getFileAndFolderExcludes(),
					(agent.getAgentOSType() == Agent.AgentOSType.WINDOWS));
		
		// Only the compiled selected excludes are rewritten, for example "C:/temp/" becomes
		// "C:\temp\"; advanced excludes keep their patterns as written. The exclusion objects
		// returned by compileSelectedExclusions are modified in place.
		if(agent.getAgentOSType() == Agent.AgentOSType.WINDOWS) {
			for(final FileExclusion f : selectedExclusions) {
				f.setExclusionPattern(f.getExclusionPattern().replace('/', '\\'));
			}
		}

		allExclusions.addAll(selectedExclusions);
		return allExclusions;
	}
}
