/*
 * Specializes the generic list filter for RestoredFile rows by reporting RestoredFile as its
 * element class.
 */
package com.dalralin.backup.server.web.taskhistory.filerestore;

import com.dalralin.backup.server.om.entity.RestoredFile;
import com.dalralin.backup.server.web.filter.AbstractListFilter;

public class RestoredFilesListFilter extends AbstractListFilter<RestoredFile>
{
	@Override
	protected Class<?> getListClass()
	{
		return RestoredFile.class;
	}
}
