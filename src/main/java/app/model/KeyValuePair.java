/*
 * Stores one key and one value as mutable strings, both null until set.
 */
package app.model;

import app.common.util.helper.InputValidator;

/**
 * 
 * A key and a value; toString gives [key,value]
 * 
 * */
public class KeyValuePair {
	private String key;
	private String value;
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	@Override
	public String toString() {
		StringBuilder sb = InputValidator.newBuilder("[");
		// A null key or value is appended as the literal text null rather than throwing.
		sb.append(key).append(",");
		sb.append(value).append("]");
		return sb.toString();
	}
	
}
