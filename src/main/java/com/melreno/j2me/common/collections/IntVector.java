/*
 * Keeps ints as boxed Integers in a Vector, in insertion order. The array constructor adds
 * elements in array order, contains scans them linearly, toArray unboxes them into a fresh array,
 * and serialisation passes the whole Vector to Serializer.
 */
package com.melreno.j2me.common.collections;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.BinaryStreamable;
import unnamed.Serializer;
import unnamed.SerializationException;

public class IntVector implements BinaryStreamable
{
   private Vector elements;
   
   public IntVector()
   {
      elements = new Vector();      
   }
   
   public IntVector(int[] intArr)
   {
      // Presizing to the array length avoids regrowth while copying; a null array throws
      // NullPointerException here.
      elements = new Vector(intArr.length);
      
      for (int i = 0; i < intArr.length; i++)
      {
         addElement(intArr[i]);
      }
   }
   
   public final void addElement(int i)
   {
      Integer integer = new Integer(i);
      elements.addElement(integer);
   }
   
   public final boolean contains(int i)
   {
      Enumeration myEnum = elements.elements();
      Integer integer;
      
      // The scan is linear, so cost grows with size, and an empty vector returns false.
      while (myEnum.hasMoreElements())
      {
         integer = (Integer)myEnum.nextElement();
         
         if (integer.intValue() == i)
            return true;
      }
      
      return false;
   }
   
   public final int[] toArray()
   {
      int[] intArray = new int[elements.size()];
      int vSize = elements.size();
      
      for (int i = 0; i < vSize; i++)
      {
         // The cast relies on every element being an Integer, which addElement guarantees and a
         // Vector read by readFields must also satisfy.
         intArray[i] = ((Integer)elements.elementAt(i)).intValue();
      }
      
      return intArray;
   }
   
   public final void readFields(DataInputStream reader, int dataVersion)
         throws SerializationException 
   {
      elements = (Vector)Serializer.readObject(reader);
   }

   public final void writeFields(DataOutputStream writer) throws SerializationException 
   {
      Serializer.writeObject((Object) elements, writer);
   }
}
