package app.model;

public class KeyValueTable {
	
	public String[] keys=null; 
	public String[] values=null;
	
	public KeyValueTable(int sz)
	{
	  keys=new String[sz];
	  values=new String[sz];
	}
	public String findValue(String k)
	{
		for(int i=0;i<keys.length;i++)
		{
			// First match wins; a null k throws, and a key not yet set never matches.
			if(k.equals(keys[i]))
			{
				return values[i];
			}
		}
		return null;
	}

}
