/*
 * Checks VersionService.initFile against a BundleServer. It returns true only when it fetched and
 * unpacked a bundle, and it stores the published version under Constant.VERSION. Most tests unpack
 * into a temporary folder. One uses the device-like folder derived from Constant.BASE_DIR, so that
 * unpacked files can be read back through BASE_DIR. tearDown removes that device tree.
 */
package cn.sollalor.rib_account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import cn.sollalor.rib_account.constant.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class VersionServiceTest {
    /** The files folder that Constant.BASE_DIR lies in, as on a device. */
    private static final Path DEVICE_FILES = Paths.get(Constant.BASE_DIR).getParent().getParent().getParent();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BundleServer server;
    private SharedPreferences sp;

    @Before
    public void setUp() throws IOException {
        server = new BundleServer();
        // The prefs are fresh in each Robolectric test, so the stored version starts absent and
        // reads as 0.
        sp = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws IOException {
        server.close();
        // Deletes deepest paths first, as reverse order puts each child before its parent, so
        // every folder is empty when its turn comes.
        if (Files.exists(DEVICE_FILES.getParent())) {
            try (Stream<Path> paths = Files.walk(DEVICE_FILES.getParent())) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    @Test
    public void missingBundleIsFetchedUnpackedAndItsVersionStored() throws IOException {
        server.publish(3, "v3");
        String path = folder.getRoot().getPath();

        // Version 3 against a stored 0 makes initFile fetch and return true.
        assertTrue(new VersionService().initFile(path, sp));

        assertEquals("<html>v3</html>", read(new File(path, "dist/build/h5/index.html")));
        assertEquals("console.log('app');", read(new File(path, "dist/build/h5/js/app.js")));
        assertEquals(3, sp.getInt(Constant.VERSION, 0));
    }

    @Test
    public void storedVersionDecidesWhetherTheBundleIsFetchedAgainUntilAFetchSucceeds() throws IOException {
        String path = DEVICE_FILES.toString();
        server.publish(1, "v1");
        assertTrue(new VersionService().initFile(path, sp));

        // Same number, new content: initFile returns false and keeps v1, so only the version
        // number decides.
        server.publish(1, "changed without a new version");
        assertFalse(new VersionService().initFile(path, sp));
        assertEquals("<html>v1</html>", read(new File(Constant.BASE_DIR, "index.html")));

        server.publish(2, "v2");
        // Version 2 is announced but the tar now gives 404, so initFile returns false and the
        // stored version stays 1.
        server.files.remove("/download/dist.tar");
        assertFalse(new VersionService().initFile(path, sp));
        assertEquals(1, sp.getInt(Constant.VERSION, 0));

        server.publish(2, "v2");
        // With the tar back, the retry succeeds, because the stored version was not raised.
        assertTrue(new VersionService().initFile(path, sp));
        assertEquals("<html>v2</html>", read(new File(Constant.BASE_DIR, "index.html")));
        assertEquals(2, sp.getInt(Constant.VERSION, 0));
    }

    @Test
    public void unreachableServerLeavesInitFileWithoutAThrow() throws IOException {
        // Binds a free port and closes it, so the proxy points where nothing listens and
        // connections are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            BundleServer.proxyTo(closed.getLocalPort());
        }
        String path = folder.getRoot().getPath();

        // No throw: initFile returns false, creates no dist folder and stores no version.
        assertFalse(new VersionService().initFile(path, sp));
        assertFalse(new File(path, "dist").exists());
        assertEquals(0, sp.getInt(Constant.VERSION, 0));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
