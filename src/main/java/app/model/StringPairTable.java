/*
 * Keeps keys and values in two parallel fixed-size arrays sharing one index.
 */
package app.model;

public class StringPairTable {
	
	String[] keys=null; 
	String[] values=null;
	
	public StringPairTable(int size)
	{
	  keys=new String[size];
	  values=new String[size];
	}
	/**
	 * An index outside 0 to size-1 throws ArrayIndexOutOfBoundsException.
	 */
	public String getValue(int i) {
		return values[i];
	}
	public void setKey(String key,int i) {
		this.keys[i] = key;
	}
	public String[] getKeys() {
		return keys;
	}
	public void setValue(String value,int i) {
		this.values[i] = value;
	}
	

}
