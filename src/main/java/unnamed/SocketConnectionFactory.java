package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Opens plain or secured socket connections to a host and port.
 */
public class SocketConnectionFactory
{
   /**
    * Size passed to every BufferedOutput created here.
    */
   private static final int DEFAULT_BUFFER_SIZE = 1024;
   
   public ConnectionInfo2 openConnection ( String host, int port )
      throws IOException
   {
      ConnectionInfo2 context = new ConnectionInfo2();
      
      try
      {       
         // Only port 443 takes one of the secured paths below; every other port number opens a
         // plain socket.
         if ( port != 443 )
         {
            String connectorUrl = "socket://" + host + ":" + port;
            
            Log.debug (
               new StringBuffer( ).append ( "Connector.open(" ).append ( connectorUrl ).append ( ")" ).toString ( )
                 );
            
            context.connection = Connector.open ( connectorUrl );
         }
         else
         {
            if ( CookieHttpConnector.isEnabled ( CookieHttpConnector.getExistingInstance() ) )
            {
               // open a plain socket and secure it with the socket wrapper
               String connectorUrl = "socket://" + host + ":" + port;

               Log.debug (
                  new StringBuffer( ).append ( "Connector.open(" ).append ( connectorUrl ).append ( ")" ).toString ( )
                    );
                  
               context.connection = Connector.open ( connectorUrl );
               // The wrapper replaces the raw connection in the context, so the stream casts and
               // the cleanup below act on the wrapper, and open() runs before any stream is taken.
               context.connection = new SocketWrapper( ( SocketConnection )context.connection );
               
               Log.debug ( "Securing connection" );
               ( ( SocketWrapper )context.connection ).open( );
            }
            else
            {
               String connectorUrl = "ssl://" + host + ":" + port;
               
               Log.debug (
                  new StringBuffer( ).append ( "Connector.open(" ).append ( connectorUrl ).append ( ")" ).toString ( )
                    );
                  
               context.connection = Connector.open ( connectorUrl );
             }
         }
         
         Log.debug ( "Opening input stream" );
         // Trace streams are given the host and port along with the raw stream.
         if ( Log.isTraceEnabled() )
         {
            // trace the input stream
            context.input = new TraceInputStream( host, port, ( ( SocketConnection )context.connection ).openInputStream() );
         }
         else
         {
            context.input = ( ( SocketConnection )context.connection ).openInputStream();
         }
         
         Log.debug ( "Opening output stream" );
         if ( Log.isTraceEnabled() )
         {
            // trace the output stream
            context.output =
               new BufferedOutput( new TraceOutputStream( host, port,
                                                      ( ( SocketConnection )context.connection ).openOutputStream() ),
                                   DEFAULT_BUFFER_SIZE );
         }
         else
         {
            context.output =
               new BufferedOutput( ( ( SocketConnection )context.connection ).openOutputStream(), DEFAULT_BUFFER_SIZE );
         }
         
         // Url and port are stored only after both streams opened, so a returned context has all
         // its fields set.
         context.url = host;
         context.port = port;
         
         Log.debug ( "Connection context created" );
         
      }
      catch ( Throwable exc )
      {
         // Catching Throwable means runtime errors, such as a failed cast, also lead to cleanup
         // and reach the caller as an IOException.
         Log.debugWithCause (
            new StringBuffer( ).append ( "Failed to create context " )
                               .append ( host ).append ( ":" ).append ( port ).toString ( ),
                               exc
                             );
                               
         // Streams close before the connection, and each close swallows its own IOException so
         // that one failure does not stop the remaining closes.
         if ( context.input != null )
         {
            try
            {
               context.input.close();
            }
            catch ( IOException ignored )
            {
            }
         }
         
         if ( context.output != null )
         {
            try
            {
               context.output.close();
            }
            catch ( IOException ignored )
            {
            }
         }
         
         if ( context.connection != null )
         {
            try
            {
               context.connection.close();
            }
            catch ( IOException ignored )
            {
            }
         }

         // An IOException passes through unchanged; any other Throwable becomes a new IOException
         // carrying only its message.
         if ( exc instanceof IOException )
         {
            throw ( IOException )exc;
         }
         throw new IOException( exc.getMessage(  ) );
      }
      
      return context;
   }

   public SocketConnectionFactory( CookieHttpConnector connector )
   {
   }
}
