/*
 * Extends the basic task history filter with two more criteria: whether a task has alerts, and
 * which log message levels it recorded. Each criterion is switched on by its own checkbox.
 * getListFilter and getQueryParameters each take the superclass result first and append these
 * criteria, so the same choices come out both as an in-memory list filter and as query parameters.
 * validate gathers the superclass errors and its own into one exception.
 */
package com.dalralin.backup.server.web.taskhistory;

import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.filter.IntegerFilter;
import com.dalralin.backup.server.web.filter.SublistArrayListFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Checkbox;

/**
 * 
 * GUI controller for the Advanced Task History Filter Window.
 * 
 */
public class AdvancedFilterWindow extends BasicFilterWindow implements AfterCompose
{
	static final long serialVersionUID = 1L;
	
	protected Checkbox taskAlertCheckbox;
	protected Checkbox withAlert;
	protected Checkbox withoutAlert;
	
	protected Checkbox logMsgLevelsCheckbox;
	protected Checkbox infoLevel;
	protected Checkbox warnLevel;
	protected Checkbox errorLevel;	
	
	
	public void afterCompose()
	{
		super.afterCompose();
	}
	
	
	
	public TaskHistoryListFilter getListFilter()
	{
		TaskHistoryListFilter listFilter = super.getListFilter();
		
		if(taskAlertCheckbox.isChecked())
		{
			IntegerFilter filter = new IntegerFilter();
			// A minimum of 0 lets alert-free tasks through, while 1 needs at least one alert. The
			// maximum below is set only when "with alert" is off, so "without alert" alone gives
			// the range 0 to 0, and both checked gives 0 with no maximum.
			filter.setMinValue( withoutAlert.isChecked() ? 0 : 1 );
			
			if( !withAlert.isChecked() )
				filter.setMaxValue(0);
			
			listFilter.addPropertyFilter("taskAlertCollectionSize", filter);
		}	
		
		if( logMsgLevelsCheckbox.isChecked() )
		{
			// Checkboxes map to java.util.logging levels in the order INFO, WARNING, SEVERE.
			ArrayList<Level> levels = new ArrayList<Level>();
			if( infoLevel.isChecked() )
				levels.add( Level.INFO );
			
			if( warnLevel.isChecked() )
				levels.add(Level.WARNING);
			
			if( errorLevel.isChecked() )
				levels.add(Level.SEVERE);
			
			SublistArrayListFilter filter = new SublistArrayListFilter();
			filter.setPropertyName("messageLevel");
			filter.setPropertyValues(levels);
			filter.setMatchAll(true);
			
			listFilter.addPropertyFilter("taskLogMessageCollection", filter);
		}

		return listFilter;
	}

	public List<QueryParameter<?>> getQueryParameters()
	{
		List<QueryParameter<?>> params = super.getQueryParameters();
		// "With alert" alone adds size > 0, "without alert" alone adds size = 0, and both checked
		// add neither, so alert count is left unrestricted.
		if(taskAlertCheckbox.isChecked() && !withoutAlert.isChecked())
			params.add( new QueryParameter<Integer>("taskAlertCollection.size", "alertSize", 0, QueryComparisonOperator.GREATER_THAN) );
		if(taskAlertCheckbox.isChecked() && !withAlert.isChecked())
			params.add( new QueryParameter<Integer>("taskAlertCollection.size", "noAlertSize", 0, QueryComparisonOperator.EQUAL) );
		
		if( logMsgLevelsCheckbox.isChecked() )
		{
			ArrayList<Level> levels = new ArrayList<Level>();
			if( infoLevel.isChecked() )
				levels.add( Level.INFO );
			
			if( warnLevel.isChecked() )
				levels.add(Level.WARNING);
			
			if( errorLevel.isChecked() )
				levels.add(Level.SEVERE);
			
			// validate rejects the case where this list would be empty, with no level checked.
			params.add( new QueryParameter<List<Level>>("taskLogMessageCollection.messageLevel", "messageLevel", levels, QueryComparisonOperator.IN ) );
		}
		
		
		return params;
	}


	public void validate()
	{
		List<WrongValueException> exs = new ArrayList<WrongValueException>();
		
		try
		{
			// The superclass throws only when it found errors. Catching them here lets its errors
			// and this class's errors reach the user together instead of stopping at the first
			// set.
			super.validate();
		}
		catch(WrongValuesException e)
		{
			for(WrongValueException ex : e.getWrongValueExceptions() )
				exs.add(ex);
		}
			
		if(logMsgLevelsCheckbox.isChecked())
		{
			if(
					!infoLevel.isChecked() &&
					!warnLevel.isChecked() && 
					!errorLevel.isChecked()
			)
			{
				exs.add(new WrongValueException(logMsgLevelsCheckbox, ELFunctions.getMessage("Messages.UI.you-must-select-at-least-one-message-level")) );
			}
		}

		// Nothing is thrown when every check passed.
		if( !exs.isEmpty() )
			throw new WrongValuesException( exs.toArray(new WrongValueException[]{}));
	}
	
}
