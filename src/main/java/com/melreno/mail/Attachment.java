/*
 * Describes a file attached to an outgoing message by path, name and byte size. writeTo streams
 * the file base64-encoded into an output stream through the file connection API, fileExists checks
 * the path before use, and getDisplaySize formats name and size for display. Serialisation writes
 * name, size and path in that order, and equality compares paths only.
 */
package com.melreno.mail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import unnamed.Base64OutputStream;
import unnamed.BufferedOutput;
import unnamed.BinaryStreamable;
import unnamed.Log;
import unnamed.SerializationException;
import unnamed.Serializer;
import unnamed.StringUtil;
import unnamed.StringUtil3;

/**
 * Class representing a file attached to an email
 * 
 */
public class Attachment implements BinaryStreamable
{
   private String filePath = null;
   private int size = 0;
   private String name = null;
   
   public final void setName(String name)
   {
	   this.name = name;
   }
   
   public String getName()
   {
	   return name;
   }
   
   public final void setSize(int size)
   {
      this.size = size;
   }
   
   public final void setFilePath(String filePath)
   {
      this.filePath = filePath;
   }
   
   public final String getFilePath()
   {
      return filePath;
   }
   
   /**
    * Every attachment reports octet-stream with base64 encoding, matching the encoding writeTo
    * applies.
    */
   public String getContentType()
   {
      return "application/octet-stream";
   }
    
   public String getTransferEncoding()
   {
      return "base64";
   }
   
   public void writeTo(OutputStream os) 
   {
      FileConnection fc = null;
      InputStream is = null;
      
      try
      {
         fc = (FileConnection)Connector.open(StringUtil.toFileUrl(filePath), Connector.READ);
         is = fc.openInputStream();
         // Output goes through a 1536-byte buffer while the file is read in 1024-byte chunks; read
         // returns -1 at end of file, which ends the loop.
         Base64OutputStream bos = new Base64OutputStream(new BufferedOutput(os, 1536));
         
         byte[] buffer = new byte[1024];
         int read;
         
         while ((read = is.read(buffer)) >= 0)
         {
            bos.write(buffer, 0, read);            
         }
         
         // Flushes so the encoded data reaches os; os itself is not closed here and stays with the
         // caller.
         bos.flush();
      }
      catch (Throwable e)
      {
         // Any failure, including a missing file, is logged and replaced in the output by a plain
         // text notice instead of propagating.
         Log.error("Failed to append attachment " + filePath);
         
         try
         {
            os.write("File could not be attached.".getBytes());
         }
         catch (IOException ex)
         {
            // passed on unchecked, as this method declares no exceptions
            throw rethrow(ex);
         }
      }        
      finally
      {
         // Closes the stream before its connection and swallows close errors, so they never
         // replace the outcome above.
         if (is != null)
         {
            try
            {
               is.close();               
            }
            catch (Exception ex)
            {
            }
         }
         
         if (fc != null)
         {
            try
            {
               fc.close();
            }
            catch (Exception ex)
            {
            }
         }
      }
   }
   
   public void readFields(DataInputStream reader, int dataVersion) throws IOException, SerializationException 
   {
      this.name = (String)Serializer.readObject(reader);
      // Size is stored boxed as an Integer, matching writeFields.
      this.size = ((Integer)Serializer.readObject(reader)).intValue();
      this.filePath = (String)Serializer.readObject(reader);
   }
   
   public void writeFields(DataOutputStream writer) throws IOException, SerializationException
   {
      Serializer.writeObject(this.name, writer);
      Serializer.writeObject(new Integer(this.size), writer);
      Serializer.writeObject(this.filePath, writer);
   }
   
   public boolean equals(Object eq) 
   {
	   if (!(eq instanceof Attachment))
		   return false;
   	
	   Attachment attachment = (Attachment)eq;   	   
   	
	   // Two attachments are equal when their paths match, whatever their names or sizes.
	   return filePath.equals(attachment.filePath);
   }
   
   public final String getDisplaySize()
   {    
      String units = "b";
      int suitableSize = size;
	   
	  // Above 2000 the size is divided by 1000 using integer division, and again above 2000 K:
	  // 1500 gives "1500b", 2500 gives "2K", and 3,000,000 gives "3M".
	  if (suitableSize > 2000)
	  {
		  suitableSize = suitableSize / 1000;
		  units = "K";
		  
		  if (suitableSize > 2000)
		  {
			  suitableSize = suitableSize / 1000;
			  units = "M";
		  }
	  } 
	  
      return name + " (" + suitableSize + units + ")";
   }
   
   public final boolean fileExists()
   {
      if (StringUtil3.isWhitespaceOnly(filePath))
      {
    	 Log.error("Attempted to access attachment with blank filename.");    	  
         return false;
      }
      else
      {
         boolean result = true;
         FileConnection fc = null;
    	  
         try
         {
	        // Opens the connection and asks it whether the file is present; the connection is closed below.
	        fc = (FileConnection)Connector.open("file:///" + filePath, Connector.READ);
	        result = fc.exists();
         }
         catch (Throwable e)
         {
        	result = false; 
         }
         finally
         {
            if (fc != null)
            {
               try
               {
                  fc.close();
               }
               catch (Exception ex)
               {
               }
            }
         }
         
         return result;
      }
   }
   
   /**
    * Throws any Throwable without a checked-exception declaration: the cast to T is unchecked and
    * erased, so the compiler doesn't demand the thrown type be declared. The RuntimeException
    * return type only lets callers write throw rethrow(ex); the method never returns normally.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
   {
      throw (T) thrown;
   }
}
