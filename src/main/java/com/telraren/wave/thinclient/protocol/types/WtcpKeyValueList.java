package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * "Wave Transfer Control Protocol"'s general purpose key-value assoziative list
 * type. Completely serializeable into and from binary data and extends the
 * {@link Hashtable} class for transparent object management.
 */
public class WtcpKeyValueList extends Hashtable implements IWtcpSendable, IWtcpReceivable
{

    /**
     * Creates a new and empty WtcpKeyValueList object.
     */
    public WtcpKeyValueList()
    {
        super();
    }


    /**
     * Creates a new WtcpKeyValueList from an existing {@link Hashtable}.
     * @param other the Hashtable to create the WtcpKeyValueList from.
     */

    public WtcpKeyValueList(Hashtable other)
    {
        // Every key and value is stored as its toString() text, so later casts to String hold for
        // lists built this way.
        super();

        String key, value;
        Enumeration keys = other.keys();
        while (keys.hasMoreElements()) {
            Object rawKey = keys.nextElement();
            key = rawKey.toString();
            value = other.get(rawKey).toString();
            super.put(key, value);
        }
    }

    /**
     * Creates a new WtcpKeyValueList from the indicated binary network-ordered information source.
     * @param inputStream The {@link IWtcMemoryStream} to retrieve the list information from.
     * @see #WtcpKeyValueList()
     */
    public WtcpKeyValueList(IWtcMemoryStream inputStream)
    {
        // Loading adds to the existing entries without clearing them first.
        loadNetworkToHostOrder(inputStream);
    }

    /**
     * @see IWtcpReceivable#loadNetworkToHostOrder
     */
    public void loadNetworkToHostOrder(IWtcMemoryStream inputStream)
    {

        // The count is the number of strings, two per entry, so 3 entries arrive as 6. With an odd
        // count the extra string is left unread in the stream.
        int listCount = inputStream.readInt16();
        int dictCount = listCount / 2; // we get both, keys and values, for one virtual object

        String key, value;
        for (int i=0;i<dictCount;i++)
        {
            key = inputStream.readString();
            value = inputStream.readString();
            // If a key repeats, the later pair overwrites the earlier one.
            super.put(key, value);
        }
    }

    /**
     * @see IWtcpSendable#dumpHostToNetworkOrder
     */
    public void dumpHostToNetworkOrder(IWtcMemoryStream outputStream)
    {
        // The count written is strings, not entries. For example, 4 entries are written as 8,
        // matching what loadNetworkToHostOrder halves.
        outputStream.writeInt16((short)(this.size() * 2));

        String key;
        // Hashtable enumeration order is unspecified, so the pair order on the wire can vary and
        // readers must not depend on it.
        Enumeration keys = this.keys();
        while (keys.hasMoreElements())
        {
            // All keys and values must be Strings, or these casts throw ClassCastException.
            key = (String)keys.nextElement();
            outputStream.writeString(key);
            outputStream.writeString((String)get(key));
        }
    }

    public String toString()
    {
        String key, value;
        Enumeration keys = this.keys();
        StringBuffer sb = new StringBuffer();
        sb.append('{');
        while (keys.hasMoreElements())
        {
            key = (String) keys.nextElement();
            value = (String) get(key);

            // Keys and values are printed without escaping, so embedded quotes or commas appear as
            // they are.
            sb.append('"').append(key).append('"').append(':').append('"').append(value).append('"');
            if (keys.hasMoreElements()) {
                sb.append(',');
            }
        }
        sb.append('}');
        return sb.toString();
    }
}
