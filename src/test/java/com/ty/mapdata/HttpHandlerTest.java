/*
 * Tests HttpHandler against the stub MapServer on a free local port, with a fresh temporary root
 * for every test. setUp starts the server and initialises xUtils, and tearDown stops the server.
 * Results come through Waiter, whose await idles the Robolectric main looper where they are
 * delivered. The error codes checked are 2 for an unknown building, 101 for a failed request, 102
 * for an answer that is not JSON or a download that is not a zip, 105 for a refused licence and
 * 106 for a version that points outside root.
 */
package com.ty.mapdata;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.x;

import stubs.MapServer;

@RunWith(RobolectricTestRunner.class)
public class HttpHandlerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private HttpServer server;
    private String base;
    private String root;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is then built from the port that was
        // bound; the data folder is resolved against the working directory.
        server = MapServer.start(0, new File("stubs/data"));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        root = temp.newFolder("root").getPath();
        HttpHandler.XUtils3init();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void initHandsTheRunningAppToXUtils() throws Exception {
        // Clearing the static field makes XUtils3init register the app again instead of finding
        // the one setUp gave, so assertSame proves that it passes the Robolectric application
        // itself.
        Field app = x.Ext.class.getDeclaredField("app"); // xUtils keeps the first app it is given
        app.setAccessible(true);
        app.set(null, null);
        HttpHandler.XUtils3init();
        assertSame(RuntimeEnvironment.getApplication(), x.app());
    }

    @Test
    public void mapDataIsDownloadedOnceThenKept() throws Exception {
        Waiter first = new Waiter();
        HttpHandler.checkMapVersion(base + "/map/version", root, "10010001", "key", "", "", first);
        assertEquals("1.0", first.await().version);
        // The downloaded zip holds its files under the first four characters of the id and then
        // the id, so they extract to 1001/10010001/ under root.
        assertTrue(new File(root, "1001/10010001/10010001.json").exists());

        // Once the zip is deleted, it would only reappear if the second check downloaded again;
        // passing "1.0" as the local version must prevent that.
        File zip = new File(root, "1.0.zip");
        assertTrue(zip.delete());
        Waiter again = new Waiter();
        HttpHandler.checkMapVersion(base + "/map/version", root, "10010001", "key", "", "1.0", again);
        assertEquals("1.0", again.await().version);
        assertFalse(zip.exists());

        Waiter unknown = new Waiter();
        // The stub has no data for 99990001 and answers code 2, which reaches onError unchanged.
        HttpHandler.checkMapVersion(base + "/map/version", root, "99990001", "key", "", "", unknown);
        assertEquals(Integer.valueOf(2), unknown.await().code);
    }

    @Test
    public void beaconDataNeedsItsOwnFile() throws Exception {
        // The building folder exists and the local version equals the server's 1.0, yet the beacon
        // file is still fetched because it is missing.
        new File(root, "1001/10010001").mkdirs();
        Waiter waiter = new Waiter();
        HttpHandler.checkLocVersion(base + "/loc/version", root, "10010001", "key", "", "1.0", waiter);
        assertEquals("1.0", waiter.await().version);
        assertTrue(new File(root, "1001/10010001/10010001_beacon.db").exists());
    }

    @Test
    public void downloadRefusesVersionsOutsideRootAndAnswersThatAreNoZip() throws Exception {
        Waiter outside = new Waiter();
        // "../escape" would put the zip one level above root. Here downloadData returns null and
        // sets code 106 without await being needed, and it writes nothing.
        assertNull(HttpHandler.downloadData(root, base + "/download/map/10010001/1.0", "../escape", outside));
        assertEquals(Integer.valueOf(106), outside.code);
        assertFalse(new File(root, "../escape.zip").exists());

        Waiter notZip = new Waiter();
        // The licence endpoint answers JSON rather than a zip, so extraction fails and gives
        // "unZipError" with code 102.
        HttpHandler.downloadData(root, base + "/license", "2.0", notZip);
        assertEquals("unZipError", notZip.await().error);
        assertEquals(Integer.valueOf(102), notZip.code);
    }

    @Test
    public void licenceRefusalIsAnError() throws Exception {
        Waiter waiter = new Waiter();
        HttpHandler.updateLicense(base + "/license", "10010001", "key", waiter);
        // The stub answers HTTP 200 with success false, which still counts as an error, and the
        // raw body is passed as the message.
        assertEquals(Integer.valueOf(105), waiter.await().code);
        assertTrue(waiter.error.contains("\"success\":false"));
    }

    @Test
    public void failedRequestAndAnswerThatIsNoJson() throws Exception {
        Waiter notJson = new Waiter();
        // A download URL returns zip bytes instead of JSON, so the version answer cannot be parsed
        // and gives 102.
        HttpHandler.checkMapVersion(base + "/download/map/10010001/1.0", root, "10010001", "key", "", "", notJson);
        assertEquals(Integer.valueOf(102), notJson.await().code);

        // With the server stopped, the request itself fails and gives 101.
        server.stop(0);
        Waiter failed = new Waiter();
        HttpHandler.updateLicense(base + "/license", "10010001", "key", failed);
        assertEquals(Integer.valueOf(101), failed.await().code);
    }

    @Test
    public void settingsAreKept() {
        HttpHandler.saveLocalValue(RuntimeEnvironment.getApplication(), "license", "abc");
        assertEquals("abc", HttpHandler.getLocalValue(RuntimeEnvironment.getApplication(), "license", "none"));
        // A key that was never saved gives the default.
        assertEquals("none", HttpHandler.getLocalValue(RuntimeEnvironment.getApplication(), "missing", "none"));
    }
}
