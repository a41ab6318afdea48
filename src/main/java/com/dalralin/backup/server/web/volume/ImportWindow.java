/*
 * Declares a window that reuses CreateWindow unchanged and adds only a serialization id.
 */
package com.dalralin.backup.server.web.volume;

public class ImportWindow extends CreateWindow {

	static final long serialVersionUID = 1L;

}
