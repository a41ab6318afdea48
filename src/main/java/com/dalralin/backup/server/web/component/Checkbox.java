/*
 * ZK checkbox that also carries an arbitrary value object set by its user.
 */
package com.dalralin.backup.server.web.component;

public class Checkbox extends org.zkoss.zul.Checkbox {
	static final long serialVersionUID = 1L;
	private Object _value;

	public Object getValue() {
		return _value;
	}

	public void setValue(Object value) {
		_value = value;
	}

}
