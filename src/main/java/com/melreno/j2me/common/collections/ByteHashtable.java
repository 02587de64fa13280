/*
 * Maps byte keys to objects by boxing each key as a Byte before every lookup, insert or removal on
 * one private Hashtable, so Hashtable's rules apply, such as rejecting null values. Serialisation
 * hands the whole table to Serializer.
 */
package com.melreno.j2me.common.collections;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import unnamed.BinaryStreamable;
import unnamed.Serializer;
import unnamed.SerializationException;

public class ByteHashtable implements BinaryStreamable
{
   private Hashtable table = new Hashtable();
   
   public final Object get(byte key)
   {     
      Byte b = new Byte(key);
     
      return table.get(b);     
   }
  
   public final Object put(byte key, Object value)
   {
      Byte b = new Byte(key);
      
      return table.put(b, value);
   }

   public final Object remove(byte key)
   {
      Byte b = new Byte(key);
      
      return table.remove(b);
   }
   
   public final int size()
   {
      return table.size();
   }
   
   public final void readFields(DataInputStream reader, int dataVersion)
         throws SerializationException 
   {
        // The table read here replaces the current one rather than merging into it, so entries put
        // before a read are lost.
        table = (Hashtable)Serializer.readObject(reader);
   }

   public final void writeFields(DataOutputStream writer) throws SerializationException 
   {
        Serializer.writeObject((Object) table, writer);
   }
}
