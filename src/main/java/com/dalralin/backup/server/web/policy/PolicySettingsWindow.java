/*
 * Backs a ZK window for creating or editing a backup policy. It wires its fields to the page
 * components with the same ids, keeps the schedule rows and the agent and disk safe choices in
 * step, and turns the chosen schedule into a seven-field CrontabEntry. A setter called before its
 * combobox has rendered items stores the value in a field, and the matching onInitRenderLater
 * handler applies it once items exist. Choosing an agent reloads its disk safes and, if its OS
 * type is unknown, queries the agent in a deferred echo event, showing a set-os-type window on
 * failure. validate gathers every field error into one WrongValuesException, while getCrontabEntry
 * and setFrequency convert between the form and cron text.
 */
package com.dalralin.backup.server.web.policy;

import com.dalralin.backup.server.facade.AgentException;
import com.dalralin.backup.server.facade.AgentFacade;
import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.CrontabEntry;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.FeatureUtil;
import com.dalralin.backup.server.web.WebUtil;
import com.dalralin.backup.server.web.session.SessionUtil;
import com.dalralin.util.LocalizedException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.Msg;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zkplus.databind.BindingListModelList;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Comboitem;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Row;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

/**
 * Implements AfterCompose so that afterCompose runs only once the page's child components exist
 * and can be wired.
 */
public class PolicySettingsWindow extends Window implements AfterCompose {
	static final Logger logger = LoggerFactory.getLogger(PolicySettingsWindow.class);
	/**
	 * Page created by showSetOSTypeBox when the agent's OS type cannot be read from the agent.
	 */
	protected static final String SET_OS_TYPE_URL = "/Policy/set-os-type.zul";
	static final long serialVersionUID = 1L;

	/**
	 * OS type of the current agent; only WINDOWS makes the skip-all-VSS-writers row visible.
	 */
	private Agent.AgentOSType agentOSType;


	// Policy setting components
	private Checkbox enabled;
	/**
	 * These component fields are filled by Components.wireVariables in afterCompose from children
	 * with matching ids, so they are null until then and stay null for any component the page
	 * lacks.
	 */
	private Checkbox runImmediately;
	private Checkbox forceMD5;
	private Checkbox skipAllVSSWriters;
	private Checkbox excludeKnownDiskSafes;
	private Textbox policyName;
	private Textbox description;
	/**
	 * May be null when the page has no agent combobox; setAgent, toggleDiskSafesListbox,
	 * getDiskSafes and onSelect$selectedDiskSafe all check for that case.
	 */
	private Combobox agent;
	private Combobox selectedDiskSafe;
	private Intbox recoveryPointLimit;
	private Combobox selectedFrequencyType;
	// Time preference rows
	private Row minutelyRow;
	/**
	 * toggleFrequencyRows shows or hides each of these rows according to the selected
	 * FrequencyType. The four checkbox rows (hours, weekdays, days of month, months) also feed the
	 * crontab builders and validateFrequencyValues.
	 */
	private Row startingMinuteRow;
	private Row hoursOfDayRow;
	private Row startTimeRow;
	private Row daysOfWeekRow;
	private Row daysOfMonthRow;
	private Row dayOfMonthRow;
	private Row monthsOfYearRow;
	/**
	 * Visible only when the agent's OS type is WINDOWS, as set by toggleAgentOSTypeOnlyRows,
	 * onChange$agent and onAgentOSTypeSet.
	 */
	private Row skipAllVSSWritersRow;
	// Buttons
	private Button cancelButton;
	/**
	 * Enabled or disabled by setCreateButtonState from the validity of the form.
	 */
	private Button createButton;
	// Comboboxes
	private Combobox minutelyValue;
	/**
	 * Starting minute read by the HOURLY and DAILY builders; startHour and startMinute below serve
	 * the WEEKLY, MONTHLY and YEARLY builders.
	 */
	private Combobox startingMinuteValue;
	private Combobox startHour;
	private Combobox startMinute;
	private Combobox dayOfMonth;
	/**
	 * Pending values: each setter stores its argument here first, so the matching
	 * onInitRenderLater handler can apply it again once the combobox has rendered its items.
	 */
	private FrequencyType selectedFrequencyTypeFreq;
	private Agent selectedAgent;
	private DiskSafePointer selectedDiskSafePointer;
	private Integer startHourInt;
	private Integer startMinuteInt;
	private Integer minutelyValueInt;
	private Integer startingMinuteValueInt;
	private Integer dayOfMonthInt;
	private Integer [] selectedHours;
	private Integer [] selectedDays;
	private Integer [] selectedMonths;
	private CrontabEntry crontabEntry;
	
	private static final Pattern HOD_ID_PATTERN = Pattern.compile("^([AP])(\\d+)$");
	private static final Pattern DOM_ID_PATTERN = Pattern.compile("^DOM(\\d+|L)$");
	
	/**
	 * Seven slots for seconds, minutes, hours, day of month, month, day of week and year, in that
	 * order; every builder passes 0 for seconds and "*" for year.
	 */
	static final String CRON_FORMAT_STRING = "%s %s %s %s %s %s %s";
	
	/**
	 * Attached to every schedule checkbox so that a row's at-least-one rule is rechecked on each
	 * tick; a thrown WrongValueException makes ZK show the error on the row.
	 */
	public class FrequencyCheckboxEventListener implements EventListener {

		@Override
		public void onEvent(Event event) throws Exception {
			validateFrequencyValues();
		}

	}
	
	@Override
	public void afterCompose() {
		// wireVariables fills the component fields by id and addForwards connects the onX$id
		// methods below to their components; this must happen before the loop that follows, which
		// reads the row fields.
		Components.wireVariables(this, this);
		Components.addForwards(this, this);

		// Collects the project's own Checkbox subclass from the four schedule rows, not the zul
		// Checkbox type used for the option fields.
		List<Component> children = new ArrayList<Component>();
		children.addAll(WebUtil.getChildrenByClass(hoursOfDayRow, com.dalralin.backup.server.web.component.Checkbox.class));
		children.addAll(WebUtil.getChildrenByClass(daysOfWeekRow, com.dalralin.backup.server.web.component.Checkbox.class));
		children.addAll(WebUtil.getChildrenByClass(daysOfMonthRow, com.dalralin.backup.server.web.component.Checkbox.class));
		children.addAll(WebUtil.getChildrenByClass(monthsOfYearRow, com.dalralin.backup.server.web.component.Checkbox.class));
		for (Component child : children) {
			child.addEventListener(Events.ON_CHECK, new FrequencyCheckboxEventListener());
		}
	}

	public Boolean getEnabled() {
		return enabled.isChecked();
	}

	public void setEnabled(boolean enabled) {
		this.enabled.setChecked(enabled);
	}

	public Boolean getRunImmediately() {
		return runImmediately.isChecked();
	}

	public void setRunImmediately(boolean runImmediately) {
		this.runImmediately.setChecked(runImmediately);
	}

	public Boolean getSkipAllVSSWriters() {
		return skipAllVSSWriters.isChecked();
	}

	public void setSkipAllVSSWriters(boolean enabled) {
		this.skipAllVSSWriters.setChecked(enabled);
	}

	public Boolean getForceMD5() {
		return forceMD5.isChecked();
	}

	public void setForceMD5(boolean enabled) {
		this.forceMD5.setChecked(enabled);
	}

	public Boolean getExcludeKnownDiskSafes() {
		return excludeKnownDiskSafes.isChecked();
	}

	public void setExcludeKnownDiskSafes(boolean enabled) {
		// The exclude box is optional on the page, so a missing component makes this setter a
		// no-op.
		if (excludeKnownDiskSafes == null) {
			return;
		}
		this.excludeKnownDiskSafes.setChecked(enabled);
	}

	public String getPolicyName() {
		return policyName.getValue();
	}

	public void setPolicyName(String name) {
		policyName.setValue(name);
	}

	public String getDescription() {
		return description.getValue();
	}

	public void setDescription(String description) {
		this.description.setValue(description);
	}

	/**
	 * Returns null whenever getSelectedDiskSafe finds no real disk safe selected.
	 */
	public UUID getSelectedDiskSafeID() {
		DiskSafePointer pointer = getSelectedDiskSafe();
		return pointer != null ? pointer.getId() : null;
	}

	/**
	 * An item whose pointer has a null path, such as a placeholder entry, counts as no selection,
	 * so callers get null just as they do when no item is selected at all.
	 */
	public DiskSafePointer getSelectedDiskSafe() {
		Comboitem item = selectedDiskSafe.getSelectedItem();
		if(item == null) {
			return null;
		}
		DiskSafePointer pointer = (DiskSafePointer) item.getValue();
		if(pointer.getDiskSafePath() == null) {
			return null;
		}
		return pointer;
	}

	public void setSelectedDiskSafe(DiskSafePointer pointer) {
		// The pointer is saved first so that onInitRenderLater$selectedDiskSafe can retry when the
		// combobox had no items yet; matching uses equals on the model entries, and if nothing
		// matches the selection is left unchanged.
		this.selectedDiskSafePointer = pointer;
		if(selectedDiskSafe.getItemCount() <= 0 || pointer == null) {
			return;
		}
		@SuppressWarnings("rawtypes")
		ListModelList listModel = (ListModelList) selectedDiskSafe.getModel();
		for (int x = 0; x < listModel.size(); x++) {
			Object ds = listModel.get(x);
			if (ds.equals(pointer)) {
				selectedDiskSafe.setSelectedIndex(x);
				break;
			}
		}
	}

	/**
	 * Does nothing when the page has no agent combobox. Otherwise the agent is remembered for
	 * onInitRenderLater$agent, and once items exist the equal entry is selected, its OS type
	 * recorded, and the disk safe model rebuilt.
	 */
	public void setAgent(Agent agent) {
		if (this.agent == null) {
			return;
		}
		this.selectedAgent = agent;
		if (this.agent.getItemCount() > 0) {
			if(agent != null) {
				@SuppressWarnings("rawtypes")
				ListModelList listModel = (ListModelList) this.agent.getModel();
				for (int x = 0; x < listModel.size(); x++) {
					Agent p = (Agent) listModel.get(x);
					if (p.equals(agent)) {
						this.agent.setSelectedIndex(x);
						break;
					}
				}
				this.agentOSType = agent.getAgentOSType();
			}

			// Make sure the disk safes reflect the provided agent
			List<DiskSafePointer> pointers = getDiskSafes();
			// getDiskSafes reads the agent selection made just above, so the rebuild must follow
			// the selection loop.
			selectedDiskSafe.setModel(new BindingListModelList(pointers, true));

			// Disables the disk safe box when several agents are enabled and no agent that still
			// exists in the database is selected.
			toggleDiskSafesListbox();
		}
	}

	public Integer getRecoveryPointLimit() {
		return recoveryPointLimit.getValue();
	}

	public void setRecoveryPointLimit(Integer limit) {
		recoveryPointLimit.setValue(limit);
	}

	/**
	 * Expects an item to be selected; with none, getSelectedItem returns null and the call fails
	 * before the cast.
	 */
	public FrequencyType getFrequencyType() {
		return (FrequencyType) selectedFrequencyType
				.getSelectedItem().getValue();
	}

	/**
	 * Stores the type for the render-later handler. On a match the item is selected, rows are
	 * toggled and the method returns; a null type selects the first item; with no items or no
	 * match the selection is kept, and rows follow whatever is selected.
	 */
	public void setFrequencyType(FrequencyType frequencyType) {
		this.selectedFrequencyTypeFreq = frequencyType;
		if (selectedFrequencyType.getItemCount() > 0) {
			if(frequencyType != null) {
				@SuppressWarnings("rawtypes")
				ListModelList listModel = (ListModelList) selectedFrequencyType
						.getModel();
				for (int x = 0; x < listModel.size(); x++) {
					Object ft = listModel.get(x);
					if (ft.equals(frequencyType)) {
						selectedFrequencyType.setSelectedIndex(x);
						toggleFrequencyRows();
						return;
					}
				}
			} else {
				selectedFrequencyType.setSelectedIndex(0);
			}
		}
		toggleFrequencyRows();
	}

	/**
	 * Store-and-select pattern shared by the combobox setters: remember the value, then, if items
	 * exist, select the entry equal to hour, or the first entry when hour is null. A value missing
	 * from the model leaves the selection as it was.
	 */
	public void setStartHour(Integer hour) {
		this.startHourInt = hour;
		if (startHour.getItemCount() > 0) {
			if(hour != null) {
				@SuppressWarnings("rawtypes")
				ListModelList listModel = (ListModelList) startHour.getModel();
				for (int x = 0; x < listModel.size(); x++) {
					Object h = listModel.get(x);
					if (h.equals(hour)) {
						startHour.setSelectedIndex(x);
						break;
					}
				}
			} else {
				startHour.setSelectedIndex(0);
			}
		}
	}

	/**
	 * Same store-and-select pattern as setStartHour, for the start minute used by weekly, monthly
	 * and yearly schedules.
	 */
	public void setStartMinute(Integer minute) {
		this.startMinuteInt = minute;
		if (startMinute.getItemCount() > 0) {
			if(minute != null) {
				@SuppressWarnings("rawtypes")
				ListModelList listModel = (ListModelList) startMinute.getModel();
				for (int x = 0; x < listModel.size(); x++) {
					Object m = listModel.get(x);
					if (m.equals(minute)) {
						startMinute.setSelectedIndex(x);
						break;
					}
				}
			} else {
				startMinute.setSelectedIndex(0);
			}
		}
	}

	/**
	 * Interval for MINUTELY schedules, e.g. 15 for every fifteenth minute, as read back by
	 * setFrequency from text such as "0/15".
	 */
	public void setMinutelyValue(Integer minute) {
		this.minutelyValueInt = minute;
		if (minutelyValue.getItemCount() > 0) {

			if(minute != null) {
				@SuppressWarnings("rawtypes")
				ListModelList listModel = (ListModelList) minutelyValue.getModel();
				for (int x = 0; x < listModel.size(); x++) {
					Object m = listModel.get(x);
					if (m.equals(minute)) {
						minutelyValue.setSelectedIndex(x);
						break;
					}
				}
			} else {
				minutelyValue.setSelectedIndex(0);
			}
		}
	}

	/**
	 * Same pattern, for the starting minute used by HOURLY and DAILY schedules.
	 */
	public void setStartingMinute(Integer minute) {
		this.startingMinuteValueInt = minute;
		if (startingMinuteValue.getItemCount() > 0) {
			if(minute != null) {
				@SuppressWarnings("rawtypes")
				ListModelList listModel = (ListModelList) startingMinuteValue.getModel();
				for (int x = 0; x < listModel.size(); x++) {
					Object m = listModel.get(x);
					if (m.equals(minute)) {
						startingMinuteValue.setSelectedIndex(x);
						break;
					}
				}
			} else {
				startingMinuteValue.setSelectedIndex(0);
			}
		}
	}

	public void setDayOfMonth(Integer day) {
		this.dayOfMonthInt = day;
		if (dayOfMonth.getItemCount() > 0) {
			if(day != null) {
				@SuppressWarnings("rawtypes")
				ListModelList listModel = (ListModelList) dayOfMonth.getModel();
				for (int x = 0; x < listModel.size(); x++) {
					// Model entries are Controller.StringInteger pairs, so matching compares their
					// integer part with day instead of calling equals.
					Controller.StringInteger si = (Controller.StringInteger) listModel.get(x);

					if (si.getInteger() == day.intValue()) {
						dayOfMonth.setSelectedIndex(x);
						break;
					}
				}
			} else {
				dayOfMonth.setSelectedIndex(0);
			}
		}
	}

	/**
	 * Only ticks boxes; boxes already ticked stay ticked, so a row needs clearing first when
	 * reused. Checkbox values may be Integers or numeric Strings and are normalised to Integer
	 * before the lookup. The loop stops once as many boxes are ticked as the collection holds,
	 * e.g. values {1, 3} stop after the second match.
	 */
	public void setCheckboxesInRow(Row row, Collection<?> checkboxValues) {
		List<Component> children = WebUtil.getChildrenByClass(row, com.dalralin.backup.server.web.component.Checkbox.class);

		int found = 0;
		for (Component c : children) {
			com.dalralin.backup.server.web.component.Checkbox checkbox = (com.dalralin.backup.server.web.component.Checkbox) c;
			Object o = checkbox.getValue();
			Integer i;
			if (o.getClass().equals(Integer.class)) {
				i = (Integer) o;
			} else {
				// A value that is not a number here throws NumberFormatException.
				i = new Integer(o.toString());
			}
			if (!checkboxValues.contains(i)) {
				continue;
			}

			checkbox.setChecked(true);
			found += 1;
			if (found == checkboxValues.size()) {
				break;
			}
		}
	}

	/**
	 * isValid checks a component's constraint without throwing, and frequencyValuesAreValid turns
	 * the row check into a boolean, so the button follows all four checks at once.
	 */
	protected void setCreateButtonState() {
		if ( description.isValid() && policyName.isValid() && frequencyValuesAreValid() && recoveryPointLimit.isValid()) {
			createButton.setDisabled(false);
		} else {
			createButton.setDisabled(true);
		}
	}

	public void setDiskSafesModel(List<DiskSafePointer> diskSafes) {
		selectedDiskSafe.setModel(new ListModelList(diskSafes));
	}

	/**
	 * Records the OS type and immediately shows or hides the Windows-only row to match it.
	 */
	public void setAgentOSType(Agent.AgentOSType osType) {
		this.agentOSType = osType;
		toggleAgentOSTypeOnlyRows();
	}

	protected void toggleAgentOSTypeOnlyRows() {
		skipAllVSSWritersRow.setVisible(agentOSType == Agent.AgentOSType.WINDOWS);
	}

	protected void toggleFrequencyRows() {
		// Returns early when no type is chosen, leaving the rows as they are. Each case sets all
		// eight rows, so switching types never leaves a stale row visible.
		Comboitem listitem = selectedFrequencyType.getSelectedItem();
		if (listitem == null || listitem.getValue() == null) {
			return;
		}
		FrequencyType type = (FrequencyType) listitem.getValue();
		switch (type) {
		case NOW:
			minutelyRow.setVisible(false);
			startingMinuteRow.setVisible(false);
			hoursOfDayRow.setVisible(false);
			startTimeRow.setVisible(false);
			daysOfWeekRow.setVisible(false);
			daysOfMonthRow.setVisible(false);
			dayOfMonthRow.setVisible(false);
			monthsOfYearRow.setVisible(false);
			break;
		// MINUTELY shows only the interval; HOURLY only the starting minute; DAILY the starting
		// minute and hours; WEEKLY the start time and weekdays; MONTHLY the start time and days of
		// month; YEARLY the start time, one day of month and months.
		case MINUTELY:
			minutelyRow.setVisible(true);
			startingMinuteRow.setVisible(false);
			hoursOfDayRow.setVisible(false);
			startTimeRow.setVisible(false);
			daysOfWeekRow.setVisible(false);
			daysOfMonthRow.setVisible(false);
			dayOfMonthRow.setVisible(false);
			monthsOfYearRow.setVisible(false);
			break;
		case HOURLY:
			minutelyRow.setVisible(false);
			startingMinuteRow.setVisible(true);
			hoursOfDayRow.setVisible(false);
			startTimeRow.setVisible(false);
			daysOfWeekRow.setVisible(false);
			daysOfMonthRow.setVisible(false);
			dayOfMonthRow.setVisible(false);
			monthsOfYearRow.setVisible(false);
			break;
		case DAILY:
			minutelyRow.setVisible(false);
			startingMinuteRow.setVisible(true);
			hoursOfDayRow.setVisible(true);
			startTimeRow.setVisible(false);
			daysOfWeekRow.setVisible(false);
			daysOfMonthRow.setVisible(false);
			dayOfMonthRow.setVisible(false);
			monthsOfYearRow.setVisible(false);
			break;
		case WEEKLY:
			minutelyRow.setVisible(false);
			startingMinuteRow.setVisible(false);
			hoursOfDayRow.setVisible(false);
			startTimeRow.setVisible(true);
			daysOfWeekRow.setVisible(true);
			daysOfMonthRow.setVisible(false);
			dayOfMonthRow.setVisible(false);
			monthsOfYearRow.setVisible(false);
			break;
		case MONTHLY:
			minutelyRow.setVisible(false);
			startingMinuteRow.setVisible(false);
			hoursOfDayRow.setVisible(false);
			startTimeRow.setVisible(true);
			daysOfWeekRow.setVisible(false);
			daysOfMonthRow.setVisible(true);
			dayOfMonthRow.setVisible(false);
			monthsOfYearRow.setVisible(false);
			break;
		case YEARLY:
			minutelyRow.setVisible(false);
			startingMinuteRow.setVisible(false);
			hoursOfDayRow.setVisible(false);
			startTimeRow.setVisible(true);
			daysOfWeekRow.setVisible(false);
			daysOfMonthRow.setVisible(false);
			dayOfMonthRow.setVisible(true);
			monthsOfYearRow.setVisible(true);
			break;
		}
	}

	/**
	 * Boolean form of validateFrequencyValues for setCreateButtonState, which must not throw.
	 */
	protected boolean frequencyValuesAreValid() {
		try {
			validateFrequencyValues();
		} catch (WrongValueException ex) {
			return false;
		}
		return true;
	}

	/**
	 * Only DAILY, WEEKLY, MONTHLY and YEARLY have a checkbox row to check; any other type, or no
	 * selection, passes silently. The error is attached to the row component so that ZK displays
	 * it there.
	 */
	protected void validateFrequencyValues() {
		FrequencyType type = null;
		Comboitem selectedItem = selectedFrequencyType.getSelectedItem();
		if (selectedItem == null) {
			return;
		} else {
			type = (FrequencyType) selectedItem.getValue();
		}

		if (type == null) {
			return;
		}
		String errorMsgKey = null;
		Component row = null;
		switch (type) {
		case DAILY:
			errorMsgKey = "Messages.UI.you-must-choose-at-least-one-hour-of-the-day";
			row = hoursOfDayRow;
			break;
		case WEEKLY:
			errorMsgKey = "Messages.UI.you-must-choose-at-least-one-day-of-the-week";
			row = daysOfWeekRow;
			break;
		case MONTHLY:
			errorMsgKey = "Messages.UI.you-must-choose-at-least-one-day-of-the-month";
			row = daysOfMonthRow;
			break;
		case YEARLY:
			errorMsgKey = "Messages.UI.you-must-choose-at-least-one-month-of-the-year";
			row = monthsOfYearRow;
			break;
		default:
			break;
		}
		if (row == null) {
			return;
		}

		List<Component> children = WebUtil.getChildrenByClass(row, com.dalralin.backup.server.web.component.Checkbox.class);
		List<Integer> values = new ArrayList<Integer>();
		for (Component comp : children) {
			com.dalralin.backup.server.web.component.Checkbox checkbox = (com.dalralin.backup.server.web.component.Checkbox) comp;
			if (checkbox.isChecked()) {
				// Values are parsed from their string form, so Integer and String checkbox values
				// both work; a non-numeric value throws NumberFormatException rather than
				// WrongValueException.
				values.add(Integer.parseInt(checkbox.getValue().toString()));
			}
		}

		if (values.isEmpty()) {
			throw new WrongValueException(row,
					ELFunctions.getMessage(errorMsgKey));
		}
	}

	/**
	 * Fails in three cases with the same message: nothing selected, the placeholder agent that has
	 * no id, and an agent no longer found in the database.
	 */
	private void validateAgent() {
		Comboitem comboitem = agent.getSelectedItem();
		if (comboitem == null) {
			throw new WrongValueException(agent, ELFunctions.getMessage("Messages.UI.invalid-agent"));
		}
		Agent descriptor = (Agent) comboitem.getValue();
		if (descriptor == null || descriptor.getId() == null) {
			throw new WrongValueException(agent, ELFunctions.getMessage("Messages.UI.invalid-agent"));
		}
		Agent value = EntityManagerFacade.find(Agent.class, descriptor.getId());
		if (value == null) {
			throw new WrongValueException(agent, ELFunctions.getMessage("Messages.UI.invalid-agent"));
		}
	}

	/**
	 * Fails for no selection and for a pointer with a null path, the same rule getSelectedDiskSafe
	 * uses to report no disk safe.
	 */
	private void validateDiskSafe() {
		Comboitem comboitem = selectedDiskSafe.getSelectedItem();
		if (comboitem == null) {
			throw new WrongValueException(selectedDiskSafe, ELFunctions.getMessage("Errors.UI.invalid-disk-safe"));
		}
		DiskSafePointer value = (DiskSafePointer) comboitem.getValue();
		if (value == null || value.getDiskSafePath() == null) {
			throw new WrongValueException(selectedDiskSafe, ELFunctions.getMessage("Errors.UI.invalid-disk-safe"));
		}
	}

	private void validateRecoveryPointLimit() {
		Integer value = recoveryPointLimit.getValue();
		if (value == null) {
			throw new WrongValueException(recoveryPointLimit, ELFunctions.getMessage("Errors.UI.recovery-point-limit-cannot-be-empty"));
		}
		if (value <= 0) {
			throw new WrongValueException(recoveryPointLimit, ELFunctions.getMessage("Errors.UI.recovery-point-limit-must-be-greater-than-zero"));
		}
	}

	/**
	 * Fails when no item is selected or the selected item carries no FrequencyType.
	 */
	private void validateFrequencyType() {
		Comboitem comboitem = selectedFrequencyType.getSelectedItem();
		if (comboitem == null) {
			throw new WrongValueException(selectedFrequencyType, ELFunctions.getMessage("Messages.UI.you-must-choose-a-frequency-type"));
		}
		FrequencyType value = (FrequencyType) comboitem.getValue();
		if (value == null) {
			throw new WrongValueException(selectedFrequencyType, ELFunctions.getMessage("Messages.UI.you-must-choose-a-frequency-type"));
		}
	}
	
	/**
	 * Runs every check even after one fails, so the user sees all errors at once. policyName,
	 * description and recoveryPointLimit are checked by calling getValue, which in ZK throws
	 * WrongValueException when the component's constraint rejects its content. The agent is
	 * checked only when several agents are enabled.
	 */
	public void validate() {
		List <WrongValueException> exs = new ArrayList<WrongValueException>();
		if(FeatureUtil.hasMultipleAgents()) {
			try {
				validateAgent();
			} catch (WrongValueException ex) {
				exs.add(ex);
			}
		}
		try {
			policyName.getValue();
		} catch (WrongValueException ex) {
			exs.add(ex);
		}
		try {
			description.getValue();
		} catch (WrongValueException ex) {
			exs.add(ex);
		}
		
		try {
			recoveryPointLimit.getValue();
		} catch (WrongValueException ex) {
			exs.add(ex);
		}
		
		try {
			validateDiskSafe();
		} catch (WrongValueException ex) {
			exs.add(ex);
		}
		try {
		validateFrequencyType();
		} catch (WrongValueException ex) {
			exs.add(ex);
		}
		try {
			validateFrequencyValues();
		} catch (WrongValueException ex) {
			exs.add(ex);
		}
		// Throws only when at least one check failed; with no errors the method returns normally.
		if(!exs.isEmpty()) {
			throw new WrongValuesException(exs.toArray(new WrongValueException[]{}));
		}
	}
	
	/**
	 * Dispatches on the selected type to one of the builders below; NOW yields an every-second
	 * expression. Throws IllegalStateException when no type is selected, and ParseException from a
	 * CrontabEntry constructor that rejects the built text.
	 */
	public CrontabEntry getCrontabEntry() throws ParseException {
		Comboitem comboitem = selectedFrequencyType.getSelectedItem();
		if(comboitem == null) {
			throw new IllegalStateException("No frequency type has been selected");
		}
		FrequencyType selectedFrequencyType = (FrequencyType) comboitem.getValue();
		switch (selectedFrequencyType) {
		case NOW:
			return new CrontabEntry("* * * ? * ? *");
		case MINUTELY:
			return getMinutelyCrontabEntry();
		case HOURLY:
			return getHourlyCrontabEntry();
		case DAILY:
			return getDailyCrontabEntry();
		case WEEKLY:
			return getWeeklyCrontabEntry();
		case MONTHLY:
			return getMonthlyCrontabEntry();
		case YEARLY:
			return getYearlyCrontabEntry();
		}
		// Fallback for any type the switch above does not return for.
		return new CrontabEntry("* * * ? * ? *");
	}
	
	/**
	 * Example: interval 15 gives "0 0/15 * ? * ? *", second 0 of every fifteenth minute counted
	 * from minute 0.
	 */
	protected CrontabEntry getMinutelyCrontabEntry() throws ParseException {
		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb);
		Integer minute = (Integer) minutelyValue.getSelectedItem().getValue();
		
		formatter.format(CRON_FORMAT_STRING, 0, "0/"+minute, "*", "?", "*", "?", "*");

		return new CrontabEntry(sb.toString());
	}
	
	/**
	 * Example: starting minute 30 gives "0 30 * ? * ? *", once an hour at minute 30.
	 */
	protected CrontabEntry getHourlyCrontabEntry() throws ParseException {
		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb);
		Integer minute = (Integer) startingMinuteValue.getSelectedItem().getValue();
		formatter.format(PolicySettingsWindow.CRON_FORMAT_STRING, 0, minute, "*", "?", "*", "?", "*");

		return new CrontabEntry(sb.toString());
	}
	
	/**
	 * Example: minute 0 with hours 1, 2, 3 and 8 ticked gives "0 0 1-3,8 ? * ? *". The cast below
	 * requires the hour checkboxes to hold String values.
	 */
	protected CrontabEntry getDailyCrontabEntry() throws ParseException {
		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb);
		List<Component> children = WebUtil.getChildrenByClass(hoursOfDayRow, com.dalralin.backup.server.web.component.Checkbox.class);
		Integer minute = (Integer) startingMinuteValue.getSelectedItem().getValue();
		
		List<Integer> hours = new ArrayList<Integer>();
		for(Component child : children) {
			com.dalralin.backup.server.web.component.Checkbox checkbox = (com.dalralin.backup.server.web.component.Checkbox) child;
			if(checkbox.isChecked()) {
				Integer value = Integer.parseInt((String) checkbox.getValue());
				hours.add(value);
			}
		}

		formatter.format(CRON_FORMAT_STRING, 0, minute, condenseValues(hours.toArray(new Integer[]{})), "?", "*", "?", "*");

		return new CrontabEntry(sb.toString());
	}
	
	/**
	 * Example: 22:30 on weekdays 2 to 6 gives "0 30 22 ? * 2-6 *"; day of month is "?" because day
	 * of week is set. The cast below requires the weekday checkboxes to hold Integer values.
	 */
	protected CrontabEntry getWeeklyCrontabEntry() throws ParseException {
		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb);

		Integer minute = (Integer) startMinute.getSelectedItem().getValue();
		Integer hour = (Integer) startHour.getSelectedItem().getValue();
		List<Component> children = WebUtil.getChildrenByClass(daysOfWeekRow, com.dalralin.backup.server.web.component.Checkbox.class);
		
		List<Integer> days = new ArrayList<Integer>();
		for(Component child : children) {
			com.dalralin.backup.server.web.component.Checkbox checkbox = (com.dalralin.backup.server.web.component.Checkbox) child;
			if(checkbox.isChecked()) {
				Integer value = (Integer) checkbox.getValue();
				days.add(value);
			}
		}
		
		formatter.format(CRON_FORMAT_STRING, 0, minute, hour, "?", "*", condenseValues(days.toArray(new Integer[]{})), "*");

		return new CrontabEntry(sb.toString());
	}
	
	/**
	 * Example: 01:15 on days 1 and 15 gives "0 15 1 1,15 * ? *"; here day of week is "?". Values
	 * are parsed from strings, so either value type works.
	 */
	protected CrontabEntry getMonthlyCrontabEntry() throws ParseException {
		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb);
		Integer minute = (Integer) startMinute.getSelectedItem().getValue();
		Integer hour = (Integer) startHour.getSelectedItem().getValue();
		List<Component> children = WebUtil.getChildrenByClass(daysOfMonthRow, com.dalralin.backup.server.web.component.Checkbox.class);
		
		List<Integer> days = new ArrayList<Integer>();
		for(Component comp : children) {
			com.dalralin.backup.server.web.component.Checkbox child = (com.dalralin.backup.server.web.component.Checkbox) comp;
			if(child.isChecked()) {
				Integer value = Integer.parseInt(child.getValue().toString());
				days.add(value);
			}
		}

		formatter.format(CRON_FORMAT_STRING, 0, minute, hour, condenseValues(days.toArray(new Integer[]{})), "*", "?", "*");

		return new CrontabEntry(sb.toString());
	}
	
	/**
	 * Example: 03:00 on day 1 of months 1, 4, 7 and 10 gives "0 0 3 1 1,4,7,10 ? *". The casts
	 * require the day combobox item and the month checkboxes to hold Integer values.
	 */
	protected CrontabEntry getYearlyCrontabEntry() throws ParseException {
		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb);
		
		Integer minute = (Integer) startMinute.getSelectedItem().getValue();
		Integer hour = (Integer) startHour.getSelectedItem().getValue();
		Integer day = (Integer) dayOfMonth.getSelectedItem().getValue();
		List<Component> children = WebUtil.getChildrenByClass(monthsOfYearRow, com.dalralin.backup.server.web.component.Checkbox.class);

		List<Integer> months = new ArrayList<Integer>();
		for(Component child : children) {
			com.dalralin.backup.server.web.component.Checkbox checkbox = (com.dalralin.backup.server.web.component.Checkbox) child;
			if(checkbox.isChecked()) {
				Integer value = (Integer) checkbox.getValue();
				months.add(value);
			}
		}

		formatter.format(CRON_FORMAT_STRING, 0, minute, hour, day, condenseValues(months.toArray(new Integer[]{})), "?", "*");
		
		return new CrontabEntry(sb.toString());
	}
	
	/**
	 * Sorts the values and joins runs of consecutive numbers into ranges. Example: 8, 1, 3, 2, 5
	 * sorts to 1, 2, 3, 5, 8; 1 opens a run, 2 and 3 extend it, 5 closes it as "1-3", then 5 and 8
	 * stand alone, giving "1-3,5,8". An empty array gives "*", every value. Duplicates break a
	 * run, so 2, 2 gives "2,2".
	 */
	protected String condenseValues(Integer[] valueArray) {
		List<Integer> values = new ArrayList<Integer>();
		for(int x = 0; x < valueArray.length; x++) {
			values.add(valueArray[x]);
		}
		if(values.isEmpty()) {
			return "*";
		}
		Collections.sort(values);
		Integer first = null;
		Integer last = null;
		List<String> ranges = new ArrayList<String>();
		for(Integer i = 0;i < values.size(); i++) {
			// The first value opens a run; each later value either extends the run by exactly one
			// or closes it and opens a new one.
			if(first == null) {
				first = values.get(i);
				last = values.get(i);
			} else if(values.get(i) == (last+1)) {
				last = values.get(i);
			} else {
				if(first != last) {
					ranges.add(first+"-"+last);
				} else {
					ranges.add(first.toString());
				}
				first = values.get(i);
				last = values.get(i);
			}
		}
		// Flushes the final open run, which the loop never closes on its own.
		if(first != last) {
			ranges.add(first+"-"+last);
		} else {
			ranges.add(first.toString());
		}
		Iterator<String> iter = ranges.iterator();
		StringBuffer condensed = new StringBuffer();
		while(iter.hasNext()) {
			condensed.append(iter.next());
			if(iter.hasNext()) {
				condensed.append(",");
			}
		}
		return condensed.toString();
	}

	/**
	 * Inverse of getCrontabEntry: selects the type, parses the entry, and pushes its fields back
	 * into the widgets that type uses. setCheckboxesInRow only ticks boxes, so rows must be
	 * cleared beforehand, e.g. with resetFrequencyValues, when the window is reused.
	 */
	public void setFrequency(FrequencyType frequencyType, CrontabEntry crontabEntry) {
		setFrequencyType(frequencyType);
		
		try {
			crontabEntry.prepare();
		} catch (ParseException e) {
			
		}
		
		switch (frequencyType) {
		case MINUTELY:
			// Minutes text such as "0/15" splits into "0" and "15", and 15 becomes the interval.
			String [] valueSplit = crontabEntry.getMinutesString().split("/");
			setMinutelyValue(Integer.parseInt(valueSplit[1]));
			break;
		case HOURLY:
			
			// Only the first minute is used because the form holds a single starting minute.
			setStartingMinute(crontabEntry.getMinutes().first());
			break;
		case DAILY:
			setCheckboxesInRow(hoursOfDayRow, crontabEntry.getHours());
			setStartingMinute(crontabEntry.getMinutes().first());
			break; 
		case WEEKLY:
			// Start time takes the first hour and first minute; the weekdays tick their
			// checkboxes.
			setStartHour(crontabEntry.getHours().first());
			setStartMinute(crontabEntry.getMinutes().first());
			setCheckboxesInRow(daysOfWeekRow, crontabEntry.getDaysOfWeek());
			break;
		case MONTHLY:
			setStartHour(crontabEntry.getHours().first());
			setStartMinute(crontabEntry.getMinutes().first());
			setCheckboxesInRow(daysOfMonthRow, crontabEntry.getDaysOfMonth());
			break;
		case YEARLY:
			setStartHour(crontabEntry.getHours().first());
			setStartMinute(crontabEntry.getMinutes().first());
			// The form holds one day of month, so only the first parsed day is kept.
			setDayOfMonth(crontabEntry.getDaysOfMonth().first());
			setCheckboxesInRow(monthsOfYearRow, crontabEntry.getMonths());
			break;
		}
	}
	
	/**
	 * Puts placeholder text into the comboboxes: with several agents the disk safe box asks for an
	 * agent first, otherwise it asks for a disk safe.
	 */
	public void resetListboxes() {
		if(FeatureUtil.hasMultipleAgents()) {
			agent.setRawValue(ELFunctions.getLabel("Labels.UI.select-an-agent"));
			selectedDiskSafe.setRawValue(ELFunctions.getLabel("Labels.UI.choose-an-agent-to-get-available-disk-safes"));
		} else {
			selectedDiskSafe.setRawValue(ELFunctions.getLabel("Labels.UI.select-a-disk-safe"));			
		}
	}
	
	/**
	 * Selects the first entry of every value combobox and unticks every schedule checkbox in the
	 * four rows.
	 */
	protected void resetFrequencyValues() {
		minutelyValue.setSelectedIndex(0);
		startingMinuteValue.setSelectedIndex(0);
		startHour.setSelectedIndex(0);
		startMinute.setSelectedIndex(0);
		dayOfMonth.setSelectedIndex(0);
		
		resetCheckboxesInRow(hoursOfDayRow);
		resetCheckboxesInRow(daysOfWeekRow);
		resetCheckboxesInRow(daysOfMonthRow);
		resetCheckboxesInRow(monthsOfYearRow);
	}
	
	protected void resetCheckboxesInRow(Row row) {
		List<Component> children = WebUtil.getChildrenByClass(row, com.dalralin.backup.server.web.component.Checkbox.class);
		for(Component comp : children) {
			com.dalralin.backup.server.web.component.Checkbox checkbox = (com.dalralin.backup.server.web.component.Checkbox) comp;
			checkbox.setChecked(false);
		}
	}

	/**
	 * The first entry is a placeholder agent carrying the select-an-agent label; validateAgent
	 * rejects it because it has no id. Superusers get every agent, other users only those returned
	 * by UserFacade.getAgentsWithPolicyPermissions.
	 */
	public List<Agent> getAgents() {
		List<Agent> agents = new ArrayList<Agent>();

		Agent nullAgent = new Agent(ELFunctions.getLabel("Labels.UI.select-an-agent"));
		agents.add(nullAgent);

		User currentUser = SessionUtil.getCurrentUser();

		if (currentUser.isSuperUser()) {
			agents.addAll(EntityManagerFacade.findAll(Agent.class));
		} else {
			agents.addAll(UserFacade.getAgentsWithPolicyPermissions(currentUser));
		}
		return agents;
	}

	/**
	 * Fires once the agent combobox has rendered its items and reapplies the agent stored by an
	 * earlier setAgent call, which may have found no items yet.
	 */
	public void onInitRenderLater$agent(Event e) {
		setAgent(selectedAgent);
	}

	/**
	 * The handlers below follow the same pattern, each replaying its stored value into its
	 * combobox.
	 */
	public void onInitRenderLater$selectedDiskSafe(Event e) {
		setSelectedDiskSafe(selectedDiskSafePointer);
	}

	public void onInitRenderLater$selectedFrequencyType(Event e) {
		setFrequencyType(selectedFrequencyTypeFreq);
	}

	public void onInitRenderLater$minutelyValue(Event e) {
		setMinutelyValue(minutelyValueInt);
	}

	public void onInitRenderLater$startingMinuteValue(Event e) {
		setStartingMinute(startingMinuteValueInt);
	}

	public void onInitRenderLater$startHour(Event e) {
		setStartHour(startHourInt);
	}

	public void onInitRenderLater$startMinute(Event e) {
		setStartMinute(startMinuteInt);
	}

	public void onInitRenderLater$dayOfMonth(Event e) {
		setDayOfMonth(dayOfMonthInt);
	}

	/**
	 * Clears the placeholder text on focus so the user can type straight into the box.
	 */
	public void onFocus$selectedDiskSafe(Event evt) {
		if (selectedDiskSafe.getRawText().equals(ELFunctions.getLabel("Labels.UI.select-a-disk-safe"))) {
			selectedDiskSafe.setRawValue("");
		}
	}

	/**
	 * Change and blur both revalidate, so the error appears as soon as the user leaves the box.
	 */
	public void onChange$selectedDiskSafe(Event event) {
		validateDiskSafe();
	}

	public void onBlur$selectedDiskSafe(Event event) {
		validateDiskSafe();
	}
	
	/**
	 * validateDiskSafe runs first, so a placeholder item stops here with an error instead of
	 * reaching a null pointer. When the page has no agent combobox, the OS type comes from the
	 * chosen disk safe's agent.
	 */
	public void onSelect$selectedDiskSafe() {
		validateDiskSafe();
		DiskSafePointer pointer = getSelectedDiskSafe();
		if(agent == null) {
			setAgentOSType(pointer.getAgent().getAgentOSType());
		}
	}

	/**
	 * Validates first so the selection error shows, then adjusts which schedule rows are visible.
	 */
	public void onSelect$selectedFrequencyType() {
		validateFrequencyType();		
		toggleFrequencyRows();
	}
	
	/**
	 * Clears the select-an-agent placeholder on focus.
	 */
	public void onFocus$agent(Event evt) {
		if (agent.getRawText().equals(ELFunctions.getLabel("Labels.UI.select-an-agent"))) {
			agent.setRawValue("");
		}
	}

	/**
	 * On an invalid agent the disk safe list is emptied and the error rethrown so ZK shows it on
	 * the agent box. For a valid agent the disk safes are reloaded and the VSS row follows the OS
	 * type; an UNKNOWN type shows a busy mask and posts onGetAgentOSType through Events.echoEvent,
	 * so the slow agent query runs in a following request after the mask is shown.
	 */
	public void onChange$agent(Event evt) {
		toggleDiskSafesListbox();

		try {
			validateAgent();
		} catch (WrongValueException ex) {
			selectedDiskSafe.setModel(new BindingListModelList(new ArrayList<DiskSafePointer>(), true));
			selectedDiskSafe.setRawValue(ELFunctions.getLabel("Labels.UI.choose-an-agent-to-get-available-disk-safes"));
			throw ex;
		}

		selectedDiskSafe.setModel(new BindingListModelList(getDiskSafes(), true));
		selectedDiskSafe.setRawValue(ELFunctions.getLabel("Labels.UI.select-a-disk-safe"));

		Comboitem comboitem = this.agent.getSelectedItem();
		Agent agent = null;
		if(comboitem != null) {
			agent = (Agent) comboitem.getValue();

		}
		if (agent != null) {
			// Re-read from the database so the OS type checked below is the stored one rather than
			// the copy held by the combo item.
			agent = EntityManagerFacade.find(Agent.class, agent.getId());
			if (agent.getAgentOSType().equals(Agent.AgentOSType.UNKNOWN)) {
				Clients.showBusy(ELFunctions.getMessage("Messages.UI.determining-agent-os"), true);
				Events.echoEvent("onGetAgentOSType", this, null);

			} else {
				if (agent.getAgentOSType().equals(Agent.AgentOSType.WINDOWS)) {
					skipAllVSSWritersRow.setVisible(true);
				} else {
					skipAllVSSWritersRow.setVisible(false);
				}
			}
		} else {
			skipAllVSSWritersRow.setVisible(false);
		}

	}

	/**
	 * Clears the busy mask and rereads the selected agent so the VSS row matches the OS type now
	 * stored for it.
	 */
	public void onAgentOSTypeSet(Event evt) {
		Clients.showBusy(null, false);

		Comboitem comboitem = this.agent.getSelectedItem();
		Agent agent = (Agent) comboitem.getValue();
		agent = EntityManagerFacade.find(Agent.class, agent.getId());

		if (agent.getAgentOSType().equals(Agent.AgentOSType.WINDOWS)) {
			skipAllVSSWritersRow.setVisible(true);
		} else {
			skipAllVSSWritersRow.setVisible(false);
		}
	}

	/**
	 * Runs through the echo posted by onChange$agent. On success the OS type is applied through
	 * setAgentOSType; on AgentException the busy mask is dropped first, the set-os-type window
	 * opens, and the row is left unchanged.
	 */
	public void onGetAgentOSType(Event evt) {

		Comboitem comboitem = this.agent.getSelectedItem();
		Agent agent = (Agent) comboitem.getValue();
		agent = EntityManagerFacade.find(Agent.class, agent.getId());

		Agent.AgentOSType osType = null;
		try {
			osType = AgentFacade.getOSTypeFromAgent(agent);
		} catch (AgentException e) {
			Clients.showBusy(null, false);
			showSetOSTypeBox(e, agent, "Messages.UI.could-not-determine-agent-os");
			return;
		}
		setAgentOSType(osType);

		Clients.showBusy(null, false);
	}

	/**
	 * Only with several agents and an agent box present can the box be disabled: no selection, or
	 * a selected agent missing from the database, disables it and restores the placeholder text.
	 */
	protected void toggleDiskSafesListbox() {
		boolean disabled = false;

		if (FeatureUtil.hasMultipleAgents() && agent != null) {
			Comboitem listitem = agent.getSelectedItem();
			if (listitem == null) {
				disabled = true;
			} else {
				Agent selectedAgent = (Agent) listitem.getValue();
				if (selectedAgent != null) {
					selectedAgent = EntityManagerFacade.find(
							Agent.class, selectedAgent.getId());
				}
				if (selectedAgent == null) {
					disabled = true;
				}
			}
		}
		selectedDiskSafe.setDisabled(disabled);
		if (disabled) {
			selectedDiskSafe.setRawValue(ELFunctions.getLabel("Labels.UI.select-a-disk-safe"));
		}
	}

	/**
	 * With several agents and nothing selected, returns one placeholder pointer labelled to choose
	 * an agent; with a selection, that agent's disk safes, or an empty list if it is gone from the
	 * database. In single-agent mode, or with no agent box, returns the default agent's disk
	 * safes.
	 */
	public List<DiskSafePointer> getDiskSafes() {
		List<DiskSafePointer> pointers = new ArrayList<DiskSafePointer>();

		if (FeatureUtil.hasMultipleAgents() && agent != null) {

			Comboitem listitem = agent.getSelectedItem();
			if (listitem == null) {
				DiskSafePointer nullPointer = new DiskSafePointer(null);
				nullPointer.setDescription(ELFunctions.getLabel("Labels.UI.choose-an-agent-to-get-available-disk-safes"));
				pointers.add(nullPointer);
			} else {
				Agent selectedAgent = (Agent) listitem.getValue();
				if (selectedAgent != null) {
					selectedAgent = EntityManagerFacade.find(Agent.class, selectedAgent.getId());
				}
				if (selectedAgent != null) {
					pointers.addAll(selectedAgent.getDiskSafePointerCollection());
				}
			}
		} else {
			Agent selectedAgent = EntityManagerFacade.getDefaultAgent();
			selectedAgent = EntityManagerFacade.getReference(Agent.class, selectedAgent.getId());
			pointers.addAll(selectedAgent.getDiskSafePointerCollection());
		}
		return pointers;
	}

	/**
	 * Logs the failure, with its cause when there is one, resolves msgKey to localized text,
	 * passing varargs only when some are given, and opens the set-os-type page as a highlighted
	 * window listing the cause chain from getLocalizedExceptionStrings.
	 */
	protected void showSetOSTypeBox(Throwable ex, Agent agent, String msgKey,
			Object... varargs) {
		if (ex != null) {
			logger.error(ex, msgKey, varargs);
		} else {
			logger.error(msgKey, varargs);
		}

		String msg;
		if (varargs.length == 0) {
			msg = ELFunctions.getMessage(msgKey);
		} else {
			msg = ELFunctions.getMessageWithParams(msgKey, varargs);
		}

		SetOSTypeWindow window = (SetOSTypeWindow) Executions.createComponents(SET_OS_TYPE_URL, null, null);
		window.setAgent(agent);
		window.setPrimaryCause(msg);
		window.setErrorMessages(new ListModelList(getLocalizedExceptionStrings(ex)));
		window.setClosable(true);
		window.setMaximizable(true);

		window.doHighlighted();
	}

	/**
	 * Walks the cause chain while it holds LocalizedExceptions, adding each one's message built
	 * for the session locale, then adds the first other cause's own message. Example: a
	 * LocalizedException caused by another caused by an IOException gives three strings. A null
	 * cause gives an empty list.
	 */
	protected List<String> getLocalizedExceptionStrings(Throwable cause) {
		List<String> strings = new ArrayList<String>();
		if (cause == null) {
			return strings;
		}

		Locale locale = SessionUtil.getSelectedLocale();
		Throwable e;
		if (cause instanceof LocalizedException) {
			e = cause;
			while (e instanceof LocalizedException) {
				LocalizedException le = (LocalizedException) e;
				strings.add(Msg.createMsg(locale, le.getMsgKey(),
						(Object[]) le.getVarArgs()).toString());
				e = e.getCause();
			}

			if (e != null) {
				strings.add(e.getLocalizedMessage());
			}
		} else {
			strings.add(cause.getLocalizedMessage());
		}

		return strings;
	}
}
