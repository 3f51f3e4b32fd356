package app.model;

/**
 * 
 * LabeledTable holds a label and a title together with
 * parallel arrays of keys and values
 * 
 */
public class LabeledTable {
	private String label=null;
	private String title=null;
	private String[] keys=null;
	private String[] values=null;
	
	/**
	 * keys and values are parallel arrays of this size, so index i must be below it; label and
	 * title stay null until set.
	 */
	public LabeledTable(int size)
	{
		keys=new String[size];
		values=new String[size];
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getValue(int i) {
		return values[i];
	}
	public void setKey(String key,int i) {
		this.keys[i] = key;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public void setValue(String value,int i) {
		this.values[i] = value;
	}
	public String[] getKeys() {
		return keys;
	}
	
}
