/*
 * Makes the generic list filter work on file exclusion items by returning FileExclusion.class as
 * the element class it filters.
 */
package com.dalralin.backup.server.web;

import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.backup.server.web.filter.AbstractListFilter;

public class FileExclusionListFilter extends
		AbstractListFilter<FileExclusion> {

	@Override
	protected Class<?> getListClass() {
		return FileExclusion.class;
	}

}
