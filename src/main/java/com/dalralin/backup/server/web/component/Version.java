/*
 * Holds a single fixed version string constant, UID.
 */
package com.dalralin.backup.server.web.component;

public class Version {
	public static final String UID = "0.0.1";
}
