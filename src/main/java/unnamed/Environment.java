/*
 * Reports the phone's connection kind as "WiFi", "Roaming", "Home" or "Unconnected", read from the
 * phone-status service over a local message connection. getConnectionType reuses its last answer
 * for ten seconds. Otherwise it calls queryStatus, which opens the connection, negotiates a
 * protocol version, sends a subscription query through sendSubscribeQuery and parses the reply
 * with readStatusResponse into StatusEntry objects. getConnectionType then looks those up by name
 * with findEntry. A single instance is created in the static initializer, so every caller shares
 * its cached status.
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

public final class Environment
{
   /**
    * Time in milliseconds of the last refresh; zero at construction, so the first call to
    * getConnectionType always queries, since the current time is far more than ten seconds past
    * the epoch.
    */
   private long lastUpdate;
   /**
    * Last computed connection kind, returned unchanged while the cache is fresh.
    */
   private String status;
   
   /**
    * Returns the one shared instance created when the class is initialized.
    */
   public static Environment getInstance()
   {
      return instance;
   }

   /**
    * Synchronized so that concurrent callers run one refresh at a time and never see lastUpdate
    * and status from different refreshes.
    */
   public final synchronized String getConnectionType()
   {
      long now;
      
      // Refreshes only when more than 10000 ms have passed; a call 9000 ms after the last refresh
      // returns the cached value without any messaging.
      if ((now = System.currentTimeMillis()) - this.lastUpdate > 10000) {
         final Vector  activity;
         boolean       wifi;
         boolean       gsmRegistered;
         String        gsmRoamingInfo;
         byte          gsmSignalStrength;
         StatusEntry   entry;

         // A null result means the query failed or the version was rejected, so every reading
         // keeps its default and the result is "Unconnected".
         if ((activity = queryStatus(new String[]{"wifi_status", "wifi_signal_strength", "signal_str", "network_status"})) == null) {
            wifi = false;
            gsmSignalStrength = 0;
            gsmRoamingInfo = "None";
            gsmRegistered = false;
         }
         else {
            wifi = false;
            // The length checks match the fixed shapes readStatusResponse gives these names, so
            // the casts below hold; a missing entry keeps the default.
            if ((entry = findEntry(activity, "wifi_status")) != null && entry.values.length == 1) {
               wifi = ((Boolean)entry.values[0]).booleanValue();
            }
            gsmRegistered = false;
            // True when the first value of this entry is anything other than "NotConnected" or
            // "Unusable".
            if ((entry = findEntry(activity, "wifi_signal_strength")) != null && entry.values.length == 2) {
               gsmRegistered = ((String)entry.values[0]).equals("NotConnected") == false && ((String)entry.values[0]).equals("Unusable") == false;
            }
            gsmSignalStrength = 0;
            if ((entry = findEntry(activity, "signal_str")) != null && entry.values.length == 1) {
               // Narrowing to byte keeps only the low eight bits, so a reading of 256 becomes 0
               // and counts as no signal.
               gsmSignalStrength = ((Integer)entry.values[0]).byteValue();
            }
            gsmRoamingInfo = "None";
            if ((entry = findEntry(activity, "network_status")) != null && entry.values.length == 1) {
               gsmRoamingInfo = (String)entry.values[0];
            }
         }
         // Example: wifi_status true with an accepted first value gives "WiFi" whatever the
         // cellular readings are; otherwise network_status "Roam" with signal_str 3 gives
         // "Roaming", and any value other than "None" with a nonzero signal gives "Home".
         if (wifi && gsmRegistered) {
            this.status = "WiFi";
         }
         else if (gsmRoamingInfo.equals("None") == false && gsmSignalStrength != 0) {
            if (gsmRoamingInfo.equals("Roam")) {
               this.status = "Roaming";
            }
            else {
               this.status = "Home";
            }
         }
         else {
            this.status = "Unconnected";
         }
         // Stamped even after a failed query, so a failure is also cached for ten seconds.
         this.lastUpdate = System.currentTimeMillis();
      }
      return this.status;
   }
   
   /**
    * Private, so the instance made by the static initializer is the only one.
    */
   private Environment()
   {
      super();
      this.lastUpdate = 0;
      this.status     = "Unconnected";
   }

   /**
    * Linear scan returning the first entry whose name matches, so a later duplicate is never seen;
    * returns null for a null vector or no match.
    */
   private static StatusEntry findEntry(final Vector v, final String name)
   {
      final Enumeration e;
      
      if (v == null) {
         return null;
      }
      StatusEntry se;
      e = v.elements();
      while (e.hasMoreElements()) {
         se = (StatusEntry)e.nextElement();
         if (se.name.equals(name)) {
            return se;
         }
      }
      return null;
   }

   private Vector queryStatus(final String[] properties)
   {
      LocalMessageProtocolConnection conn;
      byte[]   buff;
      int      size;
      byte[]   data;
      DataEncoder dataEncoder;
      DataDecoder dataDecoder;
      String  version;
      Vector  activity;

      try {
         // The finally below closes the connection on every path, including the early return on a
         // rejected version.
         conn = (LocalMessageProtocolConnection)Connector.open("localmsg://nokia.phone-status");
         try {
            // Negotiate the protocol version before querying
            buff = new byte[2048];
            // The reply is decoded with the same codec name and the same nesting, so the encoder
            // calls and the decoder calls must change together.
            dataEncoder = new DataEncoder("Conv-BEB");
            dataEncoder.putStart(14, "event");
               dataEncoder.put(13, "name", "Common");
               dataEncoder.putStart(14, "message");
                  dataEncoder.put(13, "name", "ProtocolVersion");
                  dataEncoder.put(10, "versions", "1.[0-9]");
               dataEncoder.putEnd(14, "message");
            dataEncoder.putEnd(14, "event");
            if ((data = dataEncoder.getData()) != null) {
               conn.send(data, 0, data.length);
            }
            // Receives at most 2048 bytes into buff and decodes only the size bytes actually
            // received.
            size = conn.receive(buff);
            dataDecoder = new DataDecoder("Conv-BEB", buff, 0, size);
            // These steps mirror the message sent above; the two name strings are read only to
            // move past them, leaving the versions value.
            dataDecoder.getStart(14);
               dataDecoder.getString(13);
               dataDecoder.getStart(14);
                  dataDecoder.getString(13);
                  version = dataDecoder.getString(10);
               dataDecoder.getEnd(14);
            dataDecoder.getEnd(14);
            // Any version not starting with "1" makes the whole query return null without
            // subscribing.
            if (version.startsWith("1") == false) {
               return null;
            }
            Log.trace("VERSION negotiated");
            // The subscription must follow a successful negotiation on the same connection, and
            // its reply is the next message received.
            sendSubscribeQuery(conn, properties);
            activity = readStatusResponse(conn);
         }
         finally {
            // A failure while closing is ignored, so it cannot replace the result or an exception
            // already in flight.
            try {
               conn.close();
            }
            catch (IOException e) {
            }
         }
      }
      catch (IOException e) {
         Log.errorWithCause("Couldn't get data over SAPI", e);
         activity = null;
      }
      catch (Throwable th) {
         // Any other error, such as a cast or decoding failure, is logged and also yields null
         // instead of reaching getConnectionType.
         Log.errorWithCause("Unexpected error using SAPI", th);
         activity = null;
      }
      return activity;
   }

   /**
    * Sends one Query event whose subscriptions list holds one item per property name, each with
    * the value "CurrentStateOnly"; an empty array sends an empty list.
    */
   private static void sendSubscribeQuery(final LocalMessageProtocolConnection c, final String[] properties)
      throws IOException
   {
      DataEncoder dataEncoder;
      byte[]      sendOut;
      int         i;
      
      dataEncoder = new DataEncoder("Conv-BEB");
      dataEncoder.putStart(14, "event");
         dataEncoder.put(13, "name", "Query");
         dataEncoder.putStart(15, "subscriptions");
            for (i = 0; i < properties.length; i++) {
               dataEncoder.put(10, properties[i], "CurrentStateOnly");
            }
         dataEncoder.putEnd(15, "subscriptions");
      dataEncoder.putEnd(14, "event");
      // If the encoder yields no data, nothing is sent.
      if ((sendOut = dataEncoder.getData()) != null) {
         c.send(sendOut, 0, sendOut.length);
      }
   }

   /**
    * Parses one reply into a vector of StatusEntry in received order, or returns null when the
    * reply's status is not "ok" in any letter case.
    */
   private Vector readStatusResponse(final LocalMessageProtocolConnection c)
      throws IOException
   {
      int         size;
      DataDecoder dataDecoder;
      StatusEntry entry;
      byte[]      buff;
      boolean     fail;
      Vector      v;
      String      status;

      fail = false;
      buff = new byte[2048];
      v = new Vector();
      
      size = c.receive(buff);
      dataDecoder = new DataDecoder("Conv-BEB", buff, 0, size);
      dataDecoder.getStart(14);
         dataDecoder.getString(13);
         status = dataDecoder.getString(10);
         // The body is still decoded when the status fails, so malformed data throws here as well;
         // the result is discarded only at the end.
         if (status.equalsIgnoreCase("ok") == false) {
            fail = true;
         }
         dataDecoder.getStart(15);
            while (dataDecoder.listHasMoreItems() == true) {
               entry        = new StatusEntry();
               // The item's name decides how many values are read and of which kinds; the branches
               // below fix that shape for each known name.
               entry.name   = dataDecoder.getName();
               dataDecoder.getStart(14);
                  if (entry.name.equals("battery")) {
                     entry.values = new Object[2];
                     entry.values[0] = new Integer((int)dataDecoder.getInteger(2));
                     entry.values[1] = new Boolean(dataDecoder.getBoolean());
                  }
                  else if (entry.name.equals("signal_str")) {
                     entry.values = new Object[1];
                     entry.values[0] = new Integer((int)dataDecoder.getInteger(2));
                  }
                  else if (entry.name.equals("network_status")) {
                     entry.values = new Object[1];
                     entry.values[0] = dataDecoder.getString(10);
                  }
                  else if (entry.name.equals("sim_status")) {
                     entry.values = new Object[1];
                     entry.values[0] = dataDecoder.getString(10);
                  }
                  else if (entry.name.equals("oper_name")) {
                     entry.values = new Object[1];
                     entry.values[0] = dataDecoder.getString(11);
                  }
                  else if (entry.name.equals("serv_name")) {
                     entry.values = new Object[1];
                     entry.values[0] = dataDecoder.getString(11);
                  }
                  else if (entry.name.equals("cell_id")) {
                     entry.values = new Object[1];
                     entry.values[0] = new Long(dataDecoder.getInteger(7));
                  }
                  else if (entry.name.equals("wifi_signal_strength")) {
                     entry.values = new Object[2];
                     entry.values[0] = dataDecoder.getString(10);
                     entry.values[1] = new Integer((int)dataDecoder.getInteger(2));
                  }  
                  else if (entry.name.equals("wifi_status")) {
                     entry.values = new Object[1];
                     entry.values[0] = new Boolean(dataDecoder.getBoolean());
                  }
                  else if (entry.name.equals("uma_signal_strength")) {
                     entry.values = new Object[2];
                     entry.values[0] = dataDecoder.getString(10);
                     entry.values[1] = new Integer((int)dataDecoder.getInteger(2));
                  }
                  else if (entry.name.equals("uma_status")) {
                     entry.values = new Object[1];
                     entry.values[0] = new Boolean(dataDecoder.getBoolean());
                  }
                  else if (entry.name.equals("network_type")) {
                     entry.values = new Object[1];
                     entry.values[0] = dataDecoder.getString(10);
                  }
                  else if (entry.name.equals("usb_status")) {
                     entry.values = new Object[1];
                     entry.values[0] = new Boolean(dataDecoder.getBoolean());
                  }
                  else if (entry.name.equals("bluetooth")) {
                     entry.values = new Object[1];
                     entry.values[0] = new Boolean(dataDecoder.getBoolean());
                  }
                  else if (entry.name.equals("bluetooth_pairing")) {
                     entry.values = new Object[2];
                     entry.values[0] = new Boolean(dataDecoder.getBoolean());
                     entry.values[1] = new Integer((int)dataDecoder.getInteger(2));
                  }
                  else if (entry.name.equals("network_info")) {
                     entry.values = new Object[3];
                     entry.values[0] = new Integer((int)dataDecoder.getInteger(5));
                     entry.values[1] = dataDecoder.getString(10);
                     entry.values[2] = dataDecoder.getString(10);
                  }
                  else {
                     // Unrecognized names are still added, with zero values, so findEntry can
                     // return them but the length checks in getConnectionType skip them.
                     entry.values = new Object[0];
                  }
               dataDecoder.getEnd(14);
               v.addElement(entry);
            }
         dataDecoder.getEnd(15);
      dataDecoder.getEnd(14);
      if (fail) {
         v = null;
      }
      return v;
   }

   static {
      // Assigns the field declared below; an initializer added to that declaration would run after
      // this block and overwrite the instance.
      instance = new Environment();
   }
   
   private static Environment  instance;
}
