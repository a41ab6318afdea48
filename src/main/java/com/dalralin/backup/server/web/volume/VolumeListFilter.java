/*
 * A list filter typed to Controller.SelectableVolume, reporting that class to its base as the
 * element class.
 */
package com.dalralin.backup.server.web.volume;

import com.dalralin.backup.server.web.filter.AbstractListFilter;

public class VolumeListFilter extends AbstractListFilter<Controller.SelectableVolume> {

	@Override
	protected 
	Class<?> getListClass() {
		return Controller.SelectableVolume.class;
	}

}
