/*
 * Specializes the generic list filter for disk safe cache entries by reporting
 * SelectableDiskSafeCacheEntry as the filtered class.
 */
package com.dalralin.backup.server.web.disksafe;

import com.dalralin.backup.server.web.disksafe.Controller.SelectableDiskSafeCacheEntry;
import com.dalralin.backup.server.web.filter.AbstractListFilter;

public class DiskSafeListFilter extends AbstractListFilter<SelectableDiskSafeCacheEntry> {

	@Override
	protected Class<?> getListClass() {
		return SelectableDiskSafeCacheEntry.class;
	}

}
