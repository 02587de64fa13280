/*
 * Maps int keys to non-null objects by boxing each key as an Integer over one private Hashtable.
 * Keys come back through an IntegerEnumeration wrapping the table's key enumeration, and
 * serialisation writes or replaces the whole table through Serializer.
 */
package com.melreno.j2me.common.collections;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import unnamed.BinaryStreamable;
import unnamed.IntegerEnumeration;
import unnamed.Serializer;
import unnamed.SerializationException;

public class IntHashtable implements BinaryStreamable
{
   private Hashtable table = new Hashtable();

   public final boolean containsKey(int key)
   {
      Integer i = new Integer(key);

      return table.containsKey(i);
   }

   public final Object get(int key)
   {
      Integer i = new Integer(key);

      return table.get(i);
   }

   public final IntegerEnumeration keyEnumeration()
   {
      return new IntegerEnumeration(table.keys());
   }

   public final Object put(int key, Object value)
   {
      // Rejects null up front with a readable message; the Hashtable underneath would also throw
      // NullPointerException on a null value.
      if (value == null)
         throw new NullPointerException("Cannot add null value to Hashtable");

      Integer i = new Integer(key);

      return table.put(i, value);
   }

   public final Object remove(int key)
   {
      Integer i = new Integer(key);

      return table.remove(i);
   }

   public final void readFields(DataInputStream reader, int dataVersion)
         throws SerializationException 
   {
        // The read table replaces the current one, dropping any existing entries.
        table = (Hashtable)Serializer.readObject(reader);
   }

   public final void writeFields(DataOutputStream writer) throws SerializationException 
   {
        Serializer.writeObject((Object) table, writer);
   }
}
