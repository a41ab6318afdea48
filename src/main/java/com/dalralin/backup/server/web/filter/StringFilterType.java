/*
 * Three ways a string can be matched: at its start, anywhere in it, or at its end.
 */
package com.dalralin.backup.server.web.filter;

public enum StringFilterType {
	STARTS_WITH,
	CONTAINS,
	ENDS_WITH;
}
