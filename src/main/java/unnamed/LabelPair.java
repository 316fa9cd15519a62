package unnamed;

import java.util.Vector;

/**
 * 
 * Utility class that provides a way to define labeled entries which can be saved
 * into a generic Vector, such as stored template entries.
 * 
 *
 */
public class LabelPair
{
	/** This string contains the label of the entry **/
	public String label = "";	
	
	/** This string contains the key to be used for keyed collections like Hashtables **/
	public String key = "";
	
	/** This integer can be used as a priority qualifier **/
	public int priority = -1;
	
	public LabelPair(String kLabel, String kKey)
	{
		this.label = kLabel;
		this.key = kKey;
	}
	
	public LabelPair(String kLabel, String kKey, int kPriority)
	{
		this(kLabel, kKey);
		this.priority = kPriority;
	}

	/**
	 * Equality is by key alone and the argument is cast unchecked, so a non-LabelPair throws
	 * ClassCastException and null throws NullPointerException.
	 */
	public boolean equals(Object kLabelPair)
	{
		return ((LabelPair)kLabelPair).key.equals(key);
	}
	
	/**
	 * Removes the entries in the list returned by {@link #getDefaultEntries() } from
	 * the stored templates. 
	 */
	public static void removeListedEntries()
	{
		Vector result = Database.loadTemplates();
		if (result != null && result.size() != 0)
		{
			int index = -1;
			LabelPair[] labelPair = getDefaultEntries();
			for(int i = 0; i < labelPair.length; i++)
			{
				// Vector.indexOf calls equals on the default entry, so stored templates match by
				// key only; just the first match per key is deleted.
				index = result.indexOf(labelPair[i]);
				if(index != -1)
				{
					Database.deleteTemplate((LabelPair)result.elementAt(index));
				}
			}
		}
	}
	
	/**
	 * @return The default entries, keyed by their localized strings.
	 */
	public static LabelPair[] getDefaultEntries()
	{
		// Labels stay empty because only the keys take part in matching.
		return new LabelPair[]
		{
			new LabelPair("", StringTable.getString((short)484)),
			new LabelPair("", StringTable.getString((short)485)),
			new LabelPair("", StringTable.getString((short)486)),
			new LabelPair("", StringTable.getString((short)487))
		};
	}
}
