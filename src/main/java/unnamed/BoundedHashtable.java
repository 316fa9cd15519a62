/*
 * Keeps a hashtable whose keys() lists keys in the order putLimited added them. Once 25 entries
 * are held, putLimited evicts the oldest before adding. remove keeps that order list in step with
 * the table.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class BoundedHashtable extends Hashtable {
	Vector insertionOrder = new Vector();
	int capacity = 25;
	
	public BoundedHashtable() {
		super();
	}
	
	public BoundedHashtable(int n) {
		super(n);
	}

	public Enumeration keys() {
		return insertionOrder.elements();
	}
	
	
	public void putLimited(Object key, Object value) {
		// A key that is already present is left as it is, value included.
		if (containsKey(key))
			return;		
		
		if (this.size() >= capacity)
		{
			try{
				String oldest = (String)insertionOrder.elementAt(0);
				if (oldest != null)
					remove(oldest);
			}catch (Exception ex) {
				// Do nothing
			}
		}
		put(key, value);
		insertionOrder.addElement(key);
	}
	
	public Object remove(Object key)
	{
		Object value = super.remove(key);
		insertionOrder.removeElement(key);
		return value;
	}

	
}
