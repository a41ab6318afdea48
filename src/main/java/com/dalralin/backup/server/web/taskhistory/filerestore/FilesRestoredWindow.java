/*
 * Shows a paged list of restored files for the task held by the file-restore DetailWindow,
 * filtered by a success checkbox and an error checkbox. The checkboxes map to the allowIdentical
 * and allowFailed flags passed to TaskFacade. The pager's total comes from a count query with the
 * same flags. Each page is fetched with first item = active page × items per page and a size of
 * items per page. The fields are bound from the ZUL children by ID, so afterCompose must run
 * before any handler reads them. The download button streams the full list, written by
 * SaveDetailWriter, as a text file.
 */
package com.dalralin.backup.server.web.taskhistory.filerestore;

import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.om.entity.RestoreFilesTaskExecutionContext;
import com.dalralin.backup.server.om.entity.RestoredFile;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.web.ELFunctions;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Paging;
import org.zkoss.zul.Window;
import org.zkoss.zul.event.PagingEvent;

/**
 * Covers the raw ListModelList built from the typed page list in updateRestoredFilesModel.
 */
@SuppressWarnings("unchecked")
public class FilesRestoredWindow extends Window implements AfterCompose
{
	static final Logger logger = LoggerFactory.getLogger(FilesRestoredWindow.class);
	static final long serialVersionUID = 1L;
	protected static final String RESTORED_FILES_FILTER_KEY = "restoredFilesFilter";

	/**
	 * These two checkboxes are read on every count and page fetch, so changing either one alters
	 * both the pager total and the rows shown.
	 */
	protected Checkbox statusSuccess;
	protected Checkbox statusError;
	protected Button downloadRestoredFilesButton;
	protected Listbox filesRestoredListbox;
	protected Paging restoredFilesPager;
	/**
	 * Holds the page size; its value is used both as the query's maximum results and as the
	 * multiplier for the page offset.
	 */
	protected Intbox itemsPerPage;

	// one listener, which ZK adds only once however often refresh() composes the window again
	protected final EventListener pagingListener = new EventListener()
	{
		public void onEvent( Event evt ) throws Exception
		{
			PagingEvent pe = (PagingEvent) evt;
			// The active page is zero-based, so page 2 with 25 items per page fetches from item
			// 50.
			updateRestoredFilesModel(pe.getActivePage() * itemsPerPage.getValue());
		}
	};

	public void afterCompose()
	{
		// wireVariables binds the fields above to children with matching IDs, and addForwards
		// routes events to the onX$id handler methods below.
		Components.wireVariables(this, this);
		Components.addForwards(this, this);
		restoredFilesPager.addEventListener("onPaging", pagingListener);
	}

	public void onCheck$statusSuccess( Event evt )
	{
		updateRestoredFilesListFilter();
	}

	public void onCheck$statusError( Event evt )
	{
		updateRestoredFilesListFilter();
	}

	public void refresh()
	{
		// Rewiring first guarantees that the checkboxes, pager and listbox fields are set before
		// they are read below.
		this.afterCompose();
		TaskExecutionContext ctx = DetailWindow.getDetailWindow().getTaskExecutionContext();

		boolean allowIdentical = statusSuccess.isChecked();
		boolean allowFailed = statusError.isChecked();
		Long fileCount = TaskFacade.getRestoredFilesCount(ctx, allowIdentical, allowFailed);
		restoredFilesPager.setTotalSize(fileCount.intValue());
		// The page is reloaded only when there is no model yet or the current model holds fewer
		// rows than a page. For example, 10 rows at 25 per page triggers a reload, while a full
		// page of 25 is kept as it is.
		if(filesRestoredListbox.getModel() == null || filesRestoredListbox.getModel().getSize() < itemsPerPage.getValue())
		{
			updateRestoredFilesModel();
		}
	}

	/**
	 * A filter change alters how many files match, so the total is recounted before the rows at
	 * the current active page are loaded.
	 */
	protected void updateRestoredFilesListFilter()
	{
		TaskExecutionContext ctx = DetailWindow.getDetailWindow().getTaskExecutionContext();

        boolean allowIdentical = statusSuccess.isChecked();
        boolean allowFailed = statusError.isChecked();
        Long fileCount = TaskFacade.getRestoredFilesCount(ctx, allowIdentical, allowFailed);
        restoredFilesPager.setTotalSize(fileCount.intValue());
        updateRestoredFilesModel();
	}

	public void onClick$downloadRestoredFilesButton( Event evt )
	{
		// The cast requires the detail window's context to be a restore-files context.
		RestoreFilesTaskExecutionContext ctx = (RestoreFilesTaskExecutionContext) DetailWindow.getDetailWindow().getTaskExecutionContext();
		SaveDetailWriter detailWriter = new SaveDetailWriter(ctx);
		InputStream is = null;
		try
		{
			is = detailWriter.getRestoredFilesInputStream();
		}
		catch( IOException ex )
		{
			// On failure the error is logged, a message box is shown, and no download is started.
			showErrorBox(ex, "Messages.UI.could-not-load-restored-files-for-task");
			return;
		}

		// The stream reads the temporary file written by SaveDetailWriter and is sent as plain
		// text under the writer's file name.
		Filedownload.save(is, "text/plain", detailWriter.getFilename());
	}

	/**
	 * A change of page size, whether by change event or Enter, reloads the page so the offset and
	 * size use the new value.
	 */
	public void onChange$itemsPerPage( Event evt )
	{
		updateRestoredFilesModel();
	}

	public void onOK$itemsPerPage( Event evt )
	{
		updateRestoredFilesModel();
	}

	protected void updateRestoredFilesModel()
	{
		// Starts from the pager's current page, e.g. active page 3 with 20 per page loads from
		// item 60.
		this.updateRestoredFilesModel(this.restoredFilesPager.getActivePage() * this.itemsPerPage.getValue());
	}

	protected void updateRestoredFilesModel( int firstItem )
	{
		int maxResults = itemsPerPage.getValue();
		// The pager gets the same page size as the query, so its page count matches the rows
		// fetched per page.
		restoredFilesPager.setPageSize(maxResults);
		boolean allowIdentical = statusSuccess.isChecked();
		boolean allowFailed = statusError.isChecked();

		TaskExecutionContext ctx = DetailWindow.getDetailWindow().getTaskExecutionContext();

		List<RestoredFile> filesForPage = TaskFacade.getRestoredFiles(ctx, firstItem, maxResults, allowIdentical, allowFailed);

		filesRestoredListbox.setModel(new ListModelList(filesForPage));
	}

	protected void showErrorBox( Throwable ex, String msgKey, Object... varargs )
	{
		// Logs with the throwable when there is one. The message text then comes from the key
		// alone, or from the key with parameters when varargs are given.
		if(ex != null)
			logger.error(ex, msgKey, varargs);
		else
			logger.error(msgKey, varargs);

		String msg;
		if(varargs.length == 0)
		{
			msg = ELFunctions.getMessage(msgKey);
		}
		else
		{
			msg = ELFunctions.getMessageWithParams(msgKey, varargs);
		}

		try
		{
			// Messagebox.show declares InterruptedException here, so it is caught locally and
			// printed instead of being passed to the event handler.
			Messagebox.show(msg, ELFunctions.getLabel("Labels.UI.error"), Messagebox.OK, "z-msgbox z-msgbox-error");
		}
		catch( InterruptedException e1 )
		{
			e1.printStackTrace();
		}
	}
}
