/*
 * Read-only int-to-int lookup over a Hashtable of Integer keys and values; the class has no put,
 * so entries arrive only through readFields, and writeFields hands the table back to Serializer.
 */
package com.melreno.j2me.common.collections;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import unnamed.BinaryStreamable;
import unnamed.IntegerEnumeration;
import unnamed.Serializer;
import unnamed.SerializationException;

public class IntIntHashtable implements BinaryStreamable
{
   private Hashtable table = new Hashtable();

   public final int get(int key)
   {
      Integer i = new Integer(key);
      Integer j = (Integer) table.get(i);

      // A missing key yields -1, so a stored -1 cannot be told apart from an absent key.
      if (j == null)
         j = new Integer(-1);

      return j.intValue();
   }

   public final IntegerEnumeration keyEnumeration()
   {
      return new IntegerEnumeration(table.keys());
   }

   public final void readFields(DataInputStream reader, int dataVersion)
         throws SerializationException 
   {
      table = (Hashtable) Serializer.readObject(reader);
   }

   public final void writeFields(DataOutputStream writer) throws SerializationException 
   {
      Serializer.writeObject((Object) table, writer);
   }
}
