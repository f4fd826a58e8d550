/*
 * Keeps a Hashtable together with a Vector of its keys so that values can be listed in
 * key-insertion order. Nothing in the class adds entries, so outside code fills both public
 * fields.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ListenerRegistry2
{
    public Hashtable map;
    public Vector keys;

    public ListenerRegistry2()
    {
        map = new Hashtable();
        keys = new Vector();
    }

    // values in the order their keys were added
    public final Vector values()
    {
        Vector vector = new Vector();
        Enumeration key = keys.elements();
        while (key.hasMoreElements())
        {
            // A key listed in keys but absent from map adds null, and a key listed twice adds its
            // value twice.
            Object value = map.get(key.nextElement());
            vector.addElement(value);
        }
        return vector;
    }
}
