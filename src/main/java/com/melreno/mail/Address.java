/*
 * Holds an email address with an optional display name, both kept non-null as "" when absent.
 * Parsing runs from parseList, which blank-checks and caps the count, through splitAddressList,
 * which splits on commas outside quotes, to parseAddress2 for each piece; toString renders the
 * opposite form. Equality and hash use only the email, ignoring case, and serialisation writes
 * email then display name in a fixed order.
 */
package com.melreno.mail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.BinaryStreamable;
import unnamed.MailException;
import unnamed.SerializationException;
import unnamed.Serializer;
import unnamed.StringUtil3;
import unnamed.Trace;

/**
 * Class representing an email address. Contains validation and parsing
 * functions, and the ability to write an address to a string in a 
 * compatible format with other programs
 * 
 */
public class Address implements BinaryStreamable
{
   private String displayName = "";
   private String email = "";
   
   public Address()
   {
   }
   
   public Address(String email, String displayName)
   {
      this.email = email != null ? email : "";
      this.displayName = displayName != null ? displayName : "";
   }
   
   public final String getEmail()
   {
      return email;
   }
   
   public final String getDisplayName()
   {
      return displayName;
   }
   
   public final void setEmail(String email)
   {
      if (email == null)
         email = "";
         
      this.email = email;
   }
   
   public final boolean isValid()
   {
      // Only the first '@' is checked: "a@b" passes (index 1, limit 2), "@b" fails on index 0, and
      // "a@" fails because the '@' is last.
      int atIndex = email.indexOf('@');
	   
      if (atIndex > 0 && atIndex < email.length()-1)
         return true;

      return false;
   }
   
   public final void setDisplayName(String displayName)
   {
      if (displayName == null)
         displayName = "";
         
      this.displayName = displayName;
   }
   
   public boolean equals(Object eq)
   {
      // Display names play no part, so two Addresses whose emails differ only in case are equal.
      if (eq == null || !(eq instanceof Address))
         return false;
         
      Address eqAddress = (Address)eq;
      return email.equalsIgnoreCase(eqAddress.email);      
   }
   
   /**
    * The hash uses only the email, folded case-insensitively, so two Addresses that are equal
    * hash the same.
    */
   public int hashCode()
   {
      int hashVal = 17;
      for (int i = 0; i < email.length(); i++)
         hashVal = 31 * hashVal + Character.toLowerCase(Character.toUpperCase(email.charAt(i)));
      
      return hashVal;
   }
   
   private static Vector splitAddressList(String addresses)
   {
	  // Tracks whether the scan is inside a double-quoted display name, where commas don't
	  // separate entries.
	  boolean quotedString = false;
      Vector ret = new Vector();
      int len = addresses.length();
      StringBuffer sb = new StringBuffer();
      
      for (int i = 0; i < len; i++)
      {         
         char chr = addresses.charAt(i);
         
         if (quotedString)
         {
        	 if (chr == '"')
	         {
	            quotedString = false;
	            sb.append(chr);
	         }
	         else if (chr == '\\')
	         {
	            // Inside quotes a backslash and the character after it are copied as a pair, so an
	            // escaped quote doesn't end the quoted part; i++ skips that character.
	            sb.append(chr);
	            i++;
	            
	            if (i < len)
	            	sb.append(addresses.charAt(i));
	         }
	         else
	         {
	            sb.append(chr);
	         }
         }
         else
         {
            if (chr == '"')
            {
               quotedString = true;
               sb.append(chr);
            }
            else if (chr == ',')
            {
               // skip whitespace only addresses, trim the rest
               if (sb.toString().trim().length() > 0)
                  ret.addElement(sb.toString().trim());
               
               // A fresh buffer starts after each comma outside quotes: "x, y" <a@b>, c@d gives
               // the two entries "x, y" <a@b> and c@d.
               sb = new StringBuffer();
            }
            else
            {
               sb.append(chr);
            }
         }
      }      
      
      // The last entry has no trailing comma, so it is added here; a trailing comma or blank
      // remainder adds nothing.
      String sbTrimmed = sb.toString().trim();
      
      if (sbTrimmed.length() > 0)
         ret.addElement(sbTrimmed);
         
      return ret;
   }
   
   public static Vector parseList(String addresses, int truncate)
         throws MailException
   {
      if (StringUtil3.isBlank(addresses))
         return new Vector(0);

      Vector addressList = new Vector();
      Vector splitList = splitAddressList(addresses);
      Enumeration addressEnum = splitList.elements();

      // Stops after 50 parsed addresses, ignoring the rest; a MailException from any entry aborts
      // the whole list.
      while (addressEnum.hasMoreElements() && (addressList.size()<50))
      {
         addressList.addElement(parseAddress2((String)addressEnum.nextElement()));
      }

      return addressList;
   }
   
   public static Address parseAddress2(String address) throws MailException
   {
      Trace trace = new Trace();
      
      try
      {
         if (address == null)
            address = "";
            
         address = address.trim();
         
         // The search starts at index 1, past a quote expected at index 0, so for "x" <a@b>
         // quoteEnd is 2.
         int quoteEnd = address.indexOf('\"', 1);
         
         if (quoteEnd > 0)
         {
            // backslash followed by quote hasn't ended string...
            while (address.charAt(quoteEnd-1) == '\\')
            {
               // For "a\"b" <c@d> the quote at 3 follows a backslash, so the search moves on to 5;
               // if no further quote exists, quoteEnd becomes -1, the next charAt throws, and the
               // catch turns that into a MailException.
               quoteEnd = address.indexOf('\"', quoteEnd + 1);
            }
         }
         
         String displayName;
         
         // With no closing quote the display name stays null, which the constructor turns into "",
         // and the whole trimmed string becomes the email.
         if (quoteEnd == -1)
         {
            displayName = null;
         }
         else
         {
            displayName = address.substring(1, quoteEnd);
         }
         
         String email = address.substring(quoteEnd + 1).trim();
         
         // strip off any delimiting angle brackets around the email part
         if (email.indexOf('<') != -1)
         {
            // Uses the last '<' and the last '>' and strips only when '>' comes after '<', so
            // "<a@b>" becomes a@b.
            int delimitEnd = email.lastIndexOf('>');
            int delimitStart = email.lastIndexOf('<');
            
            if (delimitEnd > delimitStart)
               email = email.substring(delimitStart+1, delimitEnd);
         }
         
         return new Address(email, displayName);         
      }
      catch (Exception ex)
      {
         throw new MailException("Address::parseAddress() parsing address: " + address + ". " + ex.toString());
      } 
   }
     
   public String toString()
   {
      // A blank display name gives the bare email; otherwise the result is "name" <email>, the
      // shape parseAddress2 reads back.
      if (StringUtil3.isBlank(displayName))
      {
         return email;         
      }
      else
      {
         StringBuffer sb = new StringBuffer();
         sb.append("\"");
         sb.append(displayName);
         sb.append("\" <");
         sb.append(email);
         sb.append(">");
         
         return sb.toString();
      }      
   }
   
   public void readFields(DataInputStream dis, int dataVersion)
         throws SerializationException
   {
      // Reads in the same order writeFields writes: email, then display name.
      email = (String)Serializer.readObject(dis);
      displayName = (String)Serializer.readObject(dis);
   }
   
   public void writeFields(DataOutputStream dos) throws SerializationException
   {
      Serializer.writeObject(email, dos);
      Serializer.writeObject(displayName, dos);
   }
}
