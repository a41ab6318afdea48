/*
 * Edit form for a disk safe's description, compression type and level, and backup type. Each
 * setter selects the item whose string value matches and throws IllegalArgumentException when none
 * does; each getter reads the selected item. The compression level row follows the selected
 * compression type, and the edit button follows the description's validity.
 */
package com.dalralin.backup.server.web.disksafe;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Button;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Comboitem;
import org.zkoss.zul.Radio;
import org.zkoss.zul.Radiogroup;
import org.zkoss.zul.Row;
import org.zkoss.zul.Textbox;

public class EditWindow extends SelectedDiskSafeWindow implements AfterCompose {

	static final long serialVersionUID = 1L;

	private Textbox editDescription;
	private Combobox editCompressionType;
	private Combobox editCompressionLevel;
	private Radiogroup editBackupType;
	private Row compLevelRow;
	private Button editButton;

	public String getDescription() {
		return editDescription.getValue();
	}

	public void setDescription(String description) {
		editDescription.setValue(description);
	}

	public String getCompressionType() {
		// Expects an item to be selected; the value is returned as the item's string.
		return (String) editCompressionType.getSelectedItem().getValue();
	}

	public void setCompressionType(String compressionType) {
		for (Comboitem item : (java.util.List<Comboitem>) editCompressionType.getItems()) {
			if (item.getValue().equals(compressionType)) {
				editCompressionType.setSelectedItem(item);
				return;
			}
		}
		throw new IllegalArgumentException("Invalid compression type");
	}

	public Integer getCompressionLevel() {
		// Level items hold strings, so a selected item valued "6" returns 6.
		return Integer.parseInt((String) editCompressionLevel.getSelectedItem().getValue());
	}

	public void setCompressionLevel(Integer compressionLevel) {
		for (Comboitem item : (java.util.List<Comboitem>) editCompressionLevel.getItems()) {
			// The integer is turned into a string before comparing, so 6 matches an item valued
			// "6".
			if (item.getValue().equals(compressionLevel.toString())) {
				editCompressionLevel.setSelectedItem(item);
				// Refreshing the row here keeps its visibility in line with the current
				// compression type after a level is set.
				toggleCompressionLevelRow();
				return;
			}
		}
		throw new IllegalArgumentException("Invalid compression level");
	}

	public String getBackupType() {
		return editBackupType.getSelectedItem().getValue();
	}

	public void setBackupType(String backupType) {
		for (int x = 0; x < editBackupType.getItemCount(); x++) {
			Radio item = editBackupType.getItemAtIndex(x);
			if (item.getValue().equals(backupType)) {
				editBackupType.setSelectedItem(item);
				return;
			}
		}
		throw new IllegalArgumentException("Invalid backup type");
	}

	public void afterCompose() {
		Components.wireVariables(this, this);
		Components.addForwards(this, this);

		// Called with a null event to set the initial row visibility from the default selection.
		onSelect$editCompressionType(null);
	}

	public void onSelect$editCompressionType(Event event) {
		toggleCompressionLevelRow();
	}

	protected void toggleCompressionLevelRow() {
		Comboitem item = editCompressionType.getSelectedItem();
		String value = null;
		if (item != null)
			value = (String) item.getValue();
		// The level row is hidden when no type is selected or the type is "NONE".
		if ((value == null) || (value.equals("NONE"))) {
			compLevelRow.setVisible(false);
		} else {
			compLevelRow.setVisible(true);
		}
	}

	protected void toggleEditButtonState() {
		if (editDescription.isValid())
			editButton.setDisabled(false);
		else
			editButton.setDisabled(true);
	}

	public void onChange$editDescription(Event event) {
		toggleEditButtonState();
	}

	public void onBlur$editDescription(Event event) {
		toggleEditButtonState();
	}

	/**
	 * Calling getValue makes ZK check the description's constraint and throw WrongValueException
	 * if it fails; the returned value is discarded.
	 */
	public void validate() {
		editDescription.getValue();
	}
}
