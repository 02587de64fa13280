package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import mailserver.MailServer;

/** Test helper: the stand-in mail server on a free loopback port over a fresh copy of its example data. */
final class StandIn
{
    final Path data;
    final MailServer server;

    StandIn() throws Exception
    {
        // A fresh copy for each instance, so tests can add files without touching the example
        // data.
        data = Files.createTempDirectory("mailserver");
        Path example = Paths.get("stubs/mailserver/example");
        try(Stream<Path> files = Files.walk(example))
        {
            // Files.walk lists a directory before its contents, so each directory exists before
            // files go into it. The first path is the example root itself, which maps onto the
            // existing temp directory and needs REPLACE_EXISTING.
            for(Path p : (Iterable<Path>)files::iterator)
                Files.copy(p, data.resolve(example.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        // Port 0: the server takes a free port, which getPort() reports.
        server = new MailServer(0, data.toFile()).start();
    }

    /** An engine (not started) whose channel logs in to the stand-in as alice with the password. */
    AirSyncService engine(String password, String deviceId)
    {
        AirSyncService engine = new AirSyncService();
        SyncAccount account = new SyncAccount();
        account.serverUrl = "http://127.0.0.1:" + server.getPort();
        account.username = "alice@example.com";
        account.password = password;
        account.deviceId = deviceId;
        account.deviceType = "MarjaTest";
        engine.settings.account = account;
        return engine;
    }
}
