package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.Manifest;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.pki.CertificateException;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import com.melreno.mail.Folder;

/**
 * The engine's collections against the stand-in server on loopback, from the step behind the
 * licence check (the collections are driven directly, as SynchronizingState does once it passes).
 */
public class SyncEngineTest
{
    private static StandIn standIn;

    @BeforeClass
    public static void startServer() throws Exception
    {
        Emulator.start();
        Translations.setInMemory(true);
        standIn = new StandIn();
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        standIn.server.stop();
    }

    private static int inboxCount(Folder inbox) throws Exception
    {
        FolderMessageStore store = MailStoreFactory.borrowStore(inbox);
        try
        {
            return store.getAllUids().size();
        }
        finally
        {
            MailStoreFactory.returnStore(store);
        }
    }

    /** A folder sync stores the server's folders; a mail sync brings the inbox, the next one only the new mail. */
    @Test
    public void folderSyncThenMailSyncsFillTheInboxStore() throws Exception
    {
        AirSyncService engine = standIn.engine("secret", "test0001");
        engine.settings.resetServerInfo();
        EmailSyncCollection mail = new EmailSyncCollection(engine);
        mail.performFolderSync();
        Folder inbox = mail.getFolderTree().getFolderByType(2);
        assertEquals("Inbox", inbox.name);

        mail.syncCollection(null, true, 0, 0, false);
        assertEquals(1, inboxCount(inbox));

        Files.write(standIn.data.resolve("alice@example.com/Inbox/second.eml"),
            "From: Bob Baker <bob@example.com>\r\nTo: alice@example.com\r\nSubject: Second\r\n\r\nAgain.\r\n".getBytes("UTF-8"));
        mail.syncCollection(null, true, 0, 0, false);
        assertEquals(2, inboxCount(inbox));
    }

    /** A status set within a state (as ErrorState shows the licence refusal) reaches the listeners; a status handed out earlier stays as it was. */
    @Test
    public void statusSetWithinAStateReachesTheListeners() throws Exception
    {
        final AirSyncService engine = standIn.engine("secret", "test0001");
        final SyncStatus[] heard = new SyncStatus[1];
        engine.listeners.addElement(new StatusListener()
        {
            public void onSyncStarted()
            {
            }

            public void onSyncIdle()
            {
                heard[0] = engine.getStatus();
            }
        });
        SyncStatus before = engine.getStatus();
        engine.setStatus("refused");
        assertEquals("refused", heard[0].getStateMessage());
        assertFalse(heard[0].equals(before));
    }

    /** A stop that comes before the paused state waits (stop resumes it) still lets that state go on, so the state thread can end. */
    @Test
    public void stopBeforeThePausedStateWaitsLetsItGoOn() throws Exception
    {
        AirSyncService engine = standIn.engine("secret", "test0002");
        engine.start();
        engine.stop(new ProgressTracker()
        {
            public void setState(int state)
            {
            }
        });
        final PausedState paused = engine.getPausedState();
        Thread state = new Thread(() -> paused.nextState());
        state.start();
        state.join(5000);
        assertFalse("the paused state still waits", state.isAlive());
    }

    /** A stop of an engine never started (a wipe at start) still tells the tracker it is done, which runs the wipe. */
    @Test
    public void stopOfAnEngineNeverStartedEndsWithDone() throws Exception
    {
        final int[] last = {-1};
        standIn.engine("secret", "test0003").stop(new ProgressTracker()
        {
            public void setState(int state)
            {
                last[0] = state;
            }
        });
        assertEquals(8, last[0]);
    }

    /** A delayed task, as a collection queues after its sync, and a task with a policy run with the context given. */
    @Test
    public void queuedTasksRunWithTheirContext() throws Exception
    {
        final LinkedBlockingQueue ran = new LinkedBlockingQueue();
        Attributes delayed = new Attributes();
        Attributes later = new Attributes();
        BackgroundTaskQueue.getInstance().enqueueDelayed("delayed", context -> ran.add(String.valueOf(context == delayed)), delayed, -10L, 50);
        BackgroundTaskQueue.getInstance().enqueueWithPolicy("later", context -> ran.add(String.valueOf(context == later)), later, null);
        assertEquals("true", ran.poll(5, TimeUnit.SECONDS));
        assertEquals("true", ran.poll(5, TimeUnit.SECONDS));
    }

    /** A wrong password gets HTTP 401, which reaches the app as its authentication error. */
    @Test
    public void unauthorizedReachesTheAppAsAuthError() throws Exception
    {
        try
        {
            new EmailSyncCollection(standIn.engine("wrong", "test0001")).performFolderSync();
            fail("no auth error");
        }
        catch(GenericSyncException expected)
        {
            assertEquals(Translations.getString(21), expected.getMessage());
        }
    }

    /** A pooled connection that the server has closed meanwhile (as a restarted server does) fails as an IOException, which closing the connection leaves as it is. */
    @Test
    public void pooledConnectionClosedByTheServerFailsAsAnIOException() throws Exception
    {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket s = server.accept())
            {
                InputStream in = s.getInputStream();
                for (int crlf = 0; crlf < 4; crlf = in.read() == (crlf % 2 == 0 ? '\r' : '\n') ? crlf + 1 : 0)
                    ;
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                s.shutdownOutput();
                while (in.read() != -1)
                    ;
            }
            catch (IOException e)
            {
            }
        }).start();
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/";
        HttpConnection first = CookieHttpConnector.open(url);
        assertEquals(200, first.getResponseCode());
        first.close();
        HttpConnection second = CookieHttpConnector.open(url);
        try
        {
            second.getResponseCode();
            fail("a closed connection answered");
        }
        catch (Exception expected)
        {
            assertTrue(expected instanceof IOException);
        }
        second.close();
        server.close();
    }

    /** Answers the requests on one kept-alive socket of the server with the given replies in turn. */
    private static void reply(final ServerSocket server, final String... replies) throws IOException
    {
        server.setSoTimeout(10000);
        new Thread(() -> {
            try (Socket s = server.accept())
            {
                InputStream in = s.getInputStream();
                for (String reply : replies)
                {
                    for (int crlf = 0; crlf < 4; crlf = in.read() == (crlf % 2 == 0 ? '\r' : '\n') ? crlf + 1 : 0)
                        ;
                    s.getOutputStream().write(reply.getBytes());
                }
            }
            catch (IOException e)
            {
            }
        }).start();
    }

    /** A 204 reply without a length ends its empty body, and the kept-alive socket serves the next request. */
    @Test
    public void noContentReplyKeepsThePooledConnectionUsable() throws Exception
    {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        reply(server, "HTTP/1.1 204 No Content\r\n\r\n", "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok");
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/";
        HttpConnection first = CookieHttpConnector.open(url);
        assertEquals(204, first.getResponseCode());
        first.close();
        HttpConnection second = CookieHttpConnector.open(url);
        assertEquals(200, second.getResponseCode());
        assertEquals('o', second.openInputStream().read());
        second.close();
        server.close();
    }

    /** After the user accepts a certificate the platform refused, its server's secured connections go on; another certificate is refused. */
    @Test
    public void acceptedCertificateAloneIsTrustedLater() throws Exception
    {
        StreamPair.trustedCertificate.setKey("0");
        ServerSocket accepted = tlsServer("accepted");
        ServerSocket other = tlsServer("other");
        assertEquals("ok", secureRequest(accepted));
        assertEquals("ok", secureRequest(accepted));
        try
        {
            secureRequest(other);
            fail("another server certificate was accepted");
        }
        catch (CertificateException e)
        {
        }
        accepted.close();
        other.close();
    }

    private static ServerSocket tlsServer(String name) throws Exception
    {
        File keys = new File(Files.createTempDirectory("tls").toFile(), "keys.p12");
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-dname", "CN=" + name, "-keystore", keys.getPath(), "-storepass", "secret").start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keys), "secret".toCharArray());
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(store, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    }

    /** One request over a socket secured as SocketConnectionFactory does for port 443 once a certificate is accepted. */
    private static String secureRequest(ServerSocket server) throws IOException
    {
        reply(server, "ok");
        SocketWrapper socket = new SocketWrapper((SocketConnection) Connector.open("socket://127.0.0.1:" + server.getLocalPort()));
        try
        {
            socket.open();
            socket.openOutputStream().write("\r\n\r\n".getBytes());
            socket.openOutputStream().flush();
            byte[] reply = new byte[2];
            new DataInputStream(socket.openInputStream()).readFully(reply);
            return new String(reply);
        }
        finally
        {
            socket.close();
        }
    }

    /** An attachment download that the server redirects (451) is fetched from the new address. */
    @Test
    public void redirectedAttachmentDownloadArrives() throws Exception
    {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String base = "http://127.0.0.1:" + server.getLocalPort();
        reply(server, "HTTP/1.1 451 Redirect\r\nX-MS-Location: " + base + "/Microsoft-Server-ActiveSync\r\nContent-Length: 0\r\n\r\n",
                "HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nnotes body");
        AirSyncService engine = standIn.engine("secret", "test0001");
        engine.settings.account.serverUrl = base;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        engine.settings.send(new GetAttachmentCommand("a1", out));
        assertEquals("notes body", out.toString());
        server.close();
    }

    /** The update check reads the descriptor at X-Update-URL from the stand-in and finds its version newer. */
    @Test
    public void updateCheckReportsTheServedNewerVersion() throws Exception
    {
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        Manifest descriptor = (Manifest) jad.get(MIDletBridge.getMicroEmulator());
        descriptor.getMainAttributes().putValue("MIDlet-Version", "1.0.0");
        descriptor.getMainAttributes().putValue("X-Update-URL", "http://127.0.0.1:" + standIn.server.getPort() + "/update.jad");
        SessionFactory check = new SessionFactory();
        check.setUseEventThread(false);
        check.startCheck(Emulator.midlet, "en-GB", 10000, new OperationListener()
        {
            public void onUpdate(int updateType, String updateText)
            {
            }

            public void onCompleted()
            {
            }
        });
        for (int i = 0; i < 200 && (check.state & 0x10) == 0; i++)
            Thread.sleep(50);
        UpdateInfo update = check.getSessionResult();
        assertTrue(update.updateAvailable);
        assertEquals("1.1.0", update.version);
    }
}
