/*
 * Builds the text export of a vacuum task's details as a subclass of the generic task-history
 * writer. The base writer calls the summary hook and the extended hook, and they add a disk safe
 * section and a statistics section. Both sections read their values from the task execution
 * context data under fixed keys. Each section first measures its localized labels, then writes a
 * head line and one aligned label/value line per entry.
 */
package com.dalralin.backup.server.web.taskhistory.vacuum;

import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.task.VacuumStats;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.converter.ByteSizeFormatter;
import com.dalralin.backup.server.web.converter.CompressionLevelConverter;
import com.dalralin.backup.server.web.converter.CompressionTypeConverter;
import com.dalralin.backup.server.web.converter.VacuumAverageThroughputConverter;
import com.dalralin.backup.server.web.converter.VacuumPagesVacuumedConverter;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.io.FileWriter;
import java.io.IOException;

public class SaveDetailWriter extends com.dalralin.backup.server.web.taskhistory.SaveDetailWriter {
    /**
     * Inherited getFilenameFormat returns this pattern, so exported files carry a "vacuum-detail-"
     * prefix.
     */
    protected static final String FILENAME_FORMAT = "vacuum-detail-%s";

    public SaveDetailWriter(TaskExecutionContext ctx) {
        super(ctx);
    }

    @Override
    protected String getFilenameFormat() {
        return FILENAME_FORMAT;
    }

    @Override
    protected void writeSummaryDetails(FileWriter writer) throws IOException {
        writeDiskSafeDetails(writer);
    }

    @Override
    protected void writeExtendedDetails(FileWriter writer) throws IOException {
        writeVacuumStats(writer);
    }
    
    protected void writeDiskSafeDetails(FileWriter writer) throws IOException {
        // With no disk safe pointer in the context, the whole disk safe section is left out,
        // including its head and blank line.
        DiskSafePointer pointer = (DiskSafePointer) ctx.getContextData("diskSafeDetails");
        
        if (pointer == null) {
            return;
        }
        
        CompressionType compType = (CompressionType) ctx.getContextData("compressionType");
        Integer compLevel = (Integer) ctx.getContextData("compressionLevel");
        
        // Starting at -1 means the first label measured always replaces it, so the width ends up
        // as the length of the longest label written.
        int maxLabelWidth = -1;
        
        String descLabel = ELFunctions.getLabel("Labels.UI.description");
        String descString = pointer.getDescription();
        
        if (descLabel.length() > maxLabelWidth) {
            maxLabelWidth = descLabel.length();
        }
        
        String locLabel = ELFunctions.getLabel("Labels.UI.location");
        String locString = pointer.getDiskSafePath();
        
        if (locLabel.length() > maxLabelWidth) {
            maxLabelWidth = locLabel.length();
        }
        
        String compTypeLabel = ELFunctions.getLabel("Labels.UI.compression-type");
        // The compression type is turned into display text through the same converter the UI uses.
        String compTypeString = new CompressionTypeConverter().coerceToUi(compType, null).toString();
        
        if (compTypeLabel.length() > maxLabelWidth) {
            maxLabelWidth = compTypeLabel.length();
        }
        
        String compLevelLabel = ELFunctions.getLabel("Labels.UI.compression-level");
        String compLevelString = null;
        
        // The compression level is only formatted, and only counted toward the label width, when
        // compression is on. This matches the row being skipped on write below.
        if (compType != CompressionType.NONE) {
            compLevelString = new CompressionLevelConverter().coerceToUi(compLevel, null).toString();
            
            if (compLevelLabel.length() > maxLabelWidth) {
                maxLabelWidth = compLevelLabel.length();
            }
        }
        
        // The negated widest label length is put into the inherited LINE_PAIR_FORMAT to build the
        // per-line pattern. For example, labels of 11, 8 and 16 characters give -16, so every line
        // in the section shares that width.
        String lineFormat = String.format(LINE_PAIR_FORMAT, maxLabelWidth * -1);
        
        writer.write(String.format(SECTION_HEAD_FORMAT, 
                ELFunctions.getLabel("Labels.UI.disk-safe")));
        
        // Line order is fixed: description, location, compression type, then the level when it
        // applies.
        writer.write(String.format(lineFormat, descLabel, descString));
        writer.write(String.format(lineFormat, locLabel, locString));
        writer.write(String.format(lineFormat, compTypeLabel, compTypeString));
        
        if (compType != CompressionType.NONE) {
            writer.write(String.format(lineFormat, compLevelLabel, compLevelString));
        }
        
        // A blank line ends the section so the next section's head stands apart.
        writer.write("\n");
    }
    
    protected void writeVacuumStats(FileWriter writer) throws IOException {
        // Unlike the disk safe section, this one has no null check on the stats.
        VacuumStats stats = (VacuumStats) ctx.getContextData("vacuumStats");
        
        // The same width calculation as the disk safe section, applied to the four statistics
        // labels.
        int maxLabelWidth = -1;
        
        String totalBytesLabel = ELFunctions.getLabel("Labels.UI.free-pages-vacuumed");
        // The pages-vacuumed and throughput values are formatted by the same converters the
        // summary window uses, in the session's selected locale.
        String totalBytesString = VacuumPagesVacuumedConverter.getString(stats, SessionUtil.getSelectedLocale());
        
        if (totalBytesLabel.length() > maxLabelWidth) {
            maxLabelWidth = totalBytesLabel.length();
        }
        
        String vacRateLabel = ELFunctions.getLabel("Labels.UI.vacuum-rate");
        String vacRateString = VacuumAverageThroughputConverter.getString(stats, SessionUtil.getSelectedLocale());
        
        if (vacRateLabel.length() > maxLabelWidth) {
            maxLabelWidth = vacRateLabel.length();
        }
        
        String spaceBeforeLabel = ELFunctions.getLabel("Labels.UI.disk-space-before");
        // Before and after sizes go through the friendly byte formatter, so each byte count is
        // shown in a localized, readable unit.
        String spaceBeforeString = ByteSizeFormatter.getFriendlyString(stats.getBytesBeforeVacuum(), 
                SessionUtil.getSelectedLocale());
        
        if (spaceBeforeLabel.length() > maxLabelWidth) {
            maxLabelWidth = spaceBeforeLabel.length();
        }
        
        String spaceAfterLabel = ELFunctions.getLabel("Labels.UI.disk-space-after");
        String spaceAfterString = ByteSizeFormatter.getFriendlyString(stats.getBytesAfterVacuum(), 
                SessionUtil.getSelectedLocale());
        
        if (spaceAfterLabel.length() > maxLabelWidth) {
            maxLabelWidth = spaceAfterLabel.length();
        }
        
        // The width here comes from this section's labels only, so the two sections may align at
        // different columns.
        String lineFormat = String.format(LINE_PAIR_FORMAT, maxLabelWidth * -1);
        
        writer.write(String.format(SECTION_HEAD_FORMAT, 
                ELFunctions.getLabel("Labels.UI.statistics")));
        
        writer.write(String.format(lineFormat, totalBytesLabel, totalBytesString));
        writer.write(String.format(lineFormat, vacRateLabel, vacRateString));
        writer.write(String.format(lineFormat, spaceBeforeLabel, spaceBeforeString));
        writer.write(String.format(lineFormat, spaceAfterLabel, spaceAfterString));
        
        writer.write("\n");
    }
}
