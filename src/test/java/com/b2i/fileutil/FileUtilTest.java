/*
 * Drives the FileUtil plugin through Host.run with JSON argument arrays and compares the formatted
 * answers, then checks the results on disk with java.nio. Most arguments begin with a folder type,
 * a subpath and a name. Type 2 is the app's files directory, which the tests use as scratch space.
 * As filePath shows, other types lead to the external cache, a workspace folder under the external
 * files, DCIM, the root or bundled assets. Each test gets a fresh Host from start.
 */
package com.b2i.fileutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.b2i.start.Host;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    private Host host;
    private Context context;
    private File files;

    @Before
    public void start() throws Exception {
        host = new Host(null);
        context = host.activity.getApplicationContext();
        files = context.getFilesDir();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Fixes the service name; args is the raw JSON array text as the page would send it.
     */
    private String run(String action, String args) throws Exception {
        return host.run("FileUtil", action, args);
    }

    /** The "modified" field that the listings give for a file: month;day;year;hour;minute. */
    public static String modified(File file) {
        // Uses the default time zone and locale. Calendar.MONTH counts from 0, so a file changed
        // in January gives 0 as its first field. No field is padded, so 9:07 gives 9 and 7.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(file.lastModified());
        return cal.get(Calendar.MONTH) + ";" + cal.get(Calendar.DAY_OF_MONTH) + ";" + cal.get(Calendar.YEAR)
                + ";" + cal.get(Calendar.HOUR_OF_DAY) + ";" + cal.get(Calendar.MINUTE);
    }

    @Test
    public void initializeSetsUpTheBillingClient() {
        // Only the type of the private billingClient field is checked, read by reflection.
        Object plugin = host.webView.getPluginManager().getPlugin("FileUtil");
        assertTrue(ReflectionHelpers.getField(plugin, "billingClient") instanceof BillingClient);
    }

    @Test
    public void osAndPackageInfo() throws Exception {
        assertEquals("OK Android", run("OS", "[\"\",\"\",\"\"]"));
        assertEquals("OK Android;100;1.0", run("PackageInfo", "[\"\",\"\",\"\"]"));
    }

    @Test
    public void canAccessOnlyWorkspaceDcimAndRoot() throws Exception {
        // The type is passed as the assertion message so that a failure names it. Types 4, 5 and 7
        // answer OK OK, and 0, 2, 3 and 6 answer ERROR with an empty message.
        for (String type : new String[] {"4", "5", "7"}) {
            assertEquals(type, "OK OK", run("canAccess", "[\"" + type + "\",\"\",\"\"]"));
        }
        for (String type : new String[] {"0", "2", "3", "6"}) {
            assertEquals(type, "ERROR ", run("canAccess", "[\"" + type + "\",\"\",\"\"]"));
        }
    }

    @Test
    public void filePathFollowsEachFolderType() throws Exception {
        File workspace = new File(context.getExternalFilesDir(""), "biiCADoWorkspace");
        // Type 0 joins the subpath and the name under the root.
        assertEquals("OK file:///a/b.dxf", run("filePath", "[\"0\",\"a\",\"b.dxf\"]"));
        assertEquals("OK file://" + files + "/a/b.dxf", run("filePath", "[\"2\",\"a\",\"b.dxf\"]"));
        // An empty subpath and name give the directory itself, with no trailing slash.
        assertEquals("OK file://" + files, run("filePath", "[\"2\",\"\",\"\"]"));
        assertEquals("OK file://" + context.getExternalCacheDir() + "/b.dxf", run("filePath", "[\"3\",\"\",\"b.dxf\"]"));
        assertEquals("OK file://" + workspace + "/b.dxf", run("filePath", "[\"4\",\"\",\"b.dxf\"]"));
        // filePath for type 4 also creates the workspace folder.
        assertTrue(workspace.isDirectory());
        assertEquals("OK file://" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/a",
                run("filePath", "[\"5\",\"\",\"a\"]"));
        assertEquals("OK file:///a", run("filePath", "[\"7\",\"a\",\"\"]"));
        // Type 9 gives a root path just as type 7 does.
        assertEquals("OK file:///a", run("filePath", "[\"9\",\"\",\"a\"]"));
    }

    @Test
    public void createFolderExistAndDeleteFolderWithItsContents() throws Exception {
        // exist answers 1 or 0 rather than OK.
        assertEquals("OK 0", run("exist", "[\"2\",\"\",\"plans\"]"));
        assertEquals("OK OK", run("createFolder", "[\"2\",\"\",\"plans\"]"));
        assertEquals("OK 1", run("exist", "[\"2\",\"\",\"plans\"]"));
        // A nested folder holding a file shows that deleteFolder removes the contents, not only an
        // empty folder.
        assertEquals("OK OK", run("createFolder", "[\"2\",\"plans\",\"old\"]"));
        assertEquals("OK OK", run("write", "[\"2\",\"plans/old\",\"a.dxf\",\"x\"]"));

        assertEquals("OK OK", run("deleteFolder", "[\"2\",\"\",\"plans\"]"));
        assertFalse(new File(files, "plans").exists());
    }

    @Test
    public void deleteFile() throws Exception {
        assertEquals("OK OK", run("write", "[\"2\",\"\",\"a.dxf\",\"x\"]"));
        assertEquals("OK OK", run("deleteFile", "[\"2\",\"\",\"a.dxf\"]"));
        assertEquals("OK 0", run("exist", "[\"2\",\"\",\"a.dxf\"]"));
        // Deleting the now missing file fails with this fixed message.
        assertEquals("ERROR Can not delete File", run("deleteFile", "[\"2\",\"\",\"a.dxf\"]"));
    }

    @Test
    public void writeIsCp1252WithCrLfAndReadDetectsTheCharset() throws Exception {
        // The umlauts and ß are all in windows-1252, and the line break is a bare \n.
        String text = "Grüße aus Köln\nzweite Zeile";
        assertEquals("OK OK", run("write", new JSONArray().put("2").put("").put("a.txt").put(text).toString()));
        // The file holds exactly the windows-1252 bytes with each \n turned into \r\n.
        assertArrayEquals(text.replace("\n", "\r\n").getBytes(Charset.forName("windows-1252")),
                Files.readAllBytes(new File(files, "a.txt").toPath()));
        // read gives the text back with its CRLF kept, so the detected charset must decode the
        // umlauts correctly.
        assertEquals("OK " + text.replace("\n", "\r\n"), run("read", "[\"2\",\"\",\"a.txt\"]"));
    }

    @Test
    public void writeIsReportedOnlyOnceTheTextIsInTheFile() throws Exception {
        final File file = new File(files, "a.txt");
        final CountDownLatch reported = new CountDownLatch(1);
        final String[] inFileAtReport = new String[1];
        // execute is called directly rather than through Host.run, so the callback itself can read
        // the file at the moment the answer arrives.
        CallbackContext callbackContext = new CallbackContext("write", host.webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                try {
                    // An IOException, for example from a file not yet created, is kept as text so
                    // that the assertion shows it.
                    inFileAtReport[0] = new String(Files.readAllBytes(file.toPath()), "windows-1252");
                } catch (IOException e) {
                    inFileAtReport[0] = e.toString();
                }
                reported.countDown();
            }
        };
        host.webView.getPluginManager().getPlugin("FileUtil").execute("write", "[\"2\",\"\",\"a.txt\",\"hello\"]", callbackContext);
        // Waits up to 30 seconds, the same as Host's TIMEOUT_MS.
        assertTrue(reported.await(30, TimeUnit.SECONDS));
        assertEquals("hello", inFileAtReport[0]);
    }

    @Test
    public void writeBytesAndReadBytesKeepTheBytes() throws Exception {
        // The next assertion shows this Base64 holds bytes 0, 1, 2 and 255, which Java reads as
        // -1.
        assertEquals("OK OK", run("writeBytes", "[\"2\",\"\",\"a.png\",\"AAEC/w==\"]"));
        assertArrayEquals(new byte[] {0, 1, 2, -1}, Files.readAllBytes(new File(files, "a.png").toPath()));
        // readBytes answers Base64 on one line, with padding.
        assertEquals("OK AAEC/w==", run("readBytes", "[\"2\",\"\",\"a.png\"]"));
    }

    @Test
    public void readAndReadBytesOfTypeSixReadBundledAssets() throws Exception {
        byte[] page;
        // Type 6 names files under the www folder of the app's assets.
        try (InputStream in = context.getAssets().open("www/index.html")) {
            page = in.readAllBytes();
        }
        // read decodes this asset as UTF-8.
        assertEquals("OK " + new String(page, "UTF-8"), run("read", "[\"6\",\"\",\"index.html\"]"));
        assertEquals("OK " + Base64.encodeToString(page, Base64.NO_WRAP), run("readBytes", "[\"6\",\"\",\"index.html\"]"));
        // A missing asset gives the same message as a missing type 2 file in errorAnswers.
        assertEquals("ERROR ReadFileError", run("read", "[\"6\",\"\",\"none.html\"]"));
    }

    @Test
    public void write2TempPutsTheContentInTheExternalCache() throws Exception {
        // write2Temp ignores the folder type and subpath here and takes Base64 content, which the
        // last assertion shows is "hi".
        String answer = run("write2Temp", "[\"\",\"\",\"t.dxf\",\"aGk=\"]");
        String tmpFiles = context.getExternalCacheDir() + "/tmpFiles/";
        // The file sits in a folder named by digits under tmpFiles. The regex escapes the dot of
        // t.dxf.
        assertTrue(answer, answer.matches("OK file://" + tmpFiles + "\\d+/t\\.dxf"));
        assertEquals("hi", new String(Files.readAllBytes(new File(answer.substring("OK file://".length())).toPath())));
    }

    @Test
    public void listFolderGivesFoldersThenSupportedFilesEachByName() throws Exception {
        File dir = new File(files, "list");
        // The folder $tmp0001 is expected not to appear in the listing below.
        for (String folder : new String[] {"b", "A", "$tmp0001"}) {
            assertTrue(new File(dir, folder).mkdirs());
        }
        // x.txt is expected to be left out. z.PDF is kept, so the extensions are matched without
        // regard to case.
        for (String file : new String[] {"z.PDF", "m.png", "a.dxf", "k.jpg", "x.txt"}) {
            Files.write(new File(dir, file).toPath(), new byte[] {1, 2});
        }

        // substring(3) drops "OK " before the JSON is parsed.
        JSONArray list = new JSONArray(run("listFolder", "[\"2\",\"list\",\"\"]").substring(3));
        // Entry 0 carries the listed folder's full path and entry 1 is "..", so the real entries
        // start at index 2.
        assertEquals(dir.getPath(), list.getJSONObject(0).getString("fullPath"));
        assertEquals("..", list.getJSONObject(1).getString("name"));
        // Folders come first, then files, each group in the case-insensitive order MyComparator
        // gives, so "A" comes before "b".
        String[] names = {"A", "b", "a.dxf", "k.jpg", "m.png", "z.PDF"};
        String[] icons = {"folder", "folder", "fileDXF", "fileJPG", "filePNG", "filePDF"};
        assertEquals(2 + names.length, list.length());
        for (int i = 0; i < names.length; i++) {
            JSONObject entry = list.getJSONObject(i + 2);
            assertEquals(names[i], entry.getString("name"));
            assertEquals(icons[i], entry.getString("icon"));
            // Folders report size 0 and files their byte length, which is 2 here.
            assertEquals(i < 2 ? 0 : 2, entry.getInt("size"));
            assertEquals(modified(new File(dir, names[i])), entry.getString("modified"));
        }

        list = new JSONArray(run("listFolder", "[\"2\",\"\",\"\"]").substring(3));
        // At the top of type 2, index 1 holds the folder made above rather than "..".
        assertEquals("list", list.getJSONObject(1).getString("name"));
    }

    @Test
    public void filePropertiesOfOneFile() throws Exception {
        // "AAEC" decodes to three bytes, hence the size of 3.
        assertEquals("OK OK", run("writeBytes", "[\"2\",\"\",\"a.jpg\",\"AAEC\"]"));
        // fileProperties answers one JSON object with the same fields a listing entry has.
        JSONObject properties = new JSONObject(run("fileProperties", "[\"2\",\"\",\"a.jpg\"]").substring(3));
        assertEquals("a.jpg", properties.getString("name"));
        assertEquals(3, properties.getInt("size"));
        assertEquals(modified(new File(files, "a.jpg")), properties.getString("modified"));
        assertEquals("fileJPG", properties.getString("icon"));
    }

    @Test
    public void renameMoveAndCopy() throws Exception {
        assertEquals("OK OK", run("createFolder", "[\"2\",\"\",\"in\"]"));
        assertEquals("OK OK", run("renameFolder", "[\"2\",\"\",\"in\",\"out\"]"));
        assertEquals("OK OK", run("writeBytes", "[\"2\",\"out\",\"a.dxf\",\"AAEC\"]"));
        assertEquals("OK OK", run("renameFile", "[\"2\",\"out\",\"a.dxf\",\"b.dxf\"]"));
        // copyFile takes the source type, subpath and name, then the target type, subpath and
        // name. moveFile takes only the target type and subpath and keeps the name.
        assertEquals("OK OK", run("copyFile", "[\"2\",\"out\",\"b.dxf\",\"2\",\"\",\"c.dxf\"]"));
        assertEquals("OK OK", run("moveFile", "[\"2\",\"out\",\"b.dxf\",\"2\",\"\"]"));

        assertFalse(new File(files, "out/b.dxf").exists());
        assertArrayEquals(new byte[] {0, 1, 2}, Files.readAllBytes(new File(files, "b.dxf").toPath()));
        assertArrayEquals(new byte[] {0, 1, 2}, Files.readAllBytes(new File(files, "c.dxf").toPath()));
        // Each failing operation has its own numbered message, and these checks pin them.
        assertEquals("ERROR FileUtilPlugin Error7", run("copyFile", "[\"2\",\"\",\"none\",\"2\",\"\",\"d\"]"));
        assertEquals("ERROR FileUtilPlugin Error6", run("renameFile", "[\"2\",\"\",\"none\",\"e\"]"));
    }

    @Test
    public void testInternetConnectionNeedsAConnectedNetwork() throws Exception {
        // Host names the networks WIFI or MOBILE, and with Robolectric's default connected network
        // the answer is 1.
        assertEquals("OK 1", run("testInternetConnection", "[\"\",\"\",\"\"]"));
        for (NetworkInfo network : context.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            // Every NetworkInfo is marked disconnected, so no network reports a connection.
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        assertEquals("ERROR NoInternetConnection", run("testInternetConnection", "[\"\",\"\",\"\"]"));
    }

    @Test
    public void updateAndroid11TellsWhetherTheOldWorkspaceExists() throws Exception {
        // updateAndroid11 answers 1 only once a biiCADoWorkspace folder exists directly under the
        // external storage root, not under the app's external files that type 4 uses.
        assertEquals("OK 0", run("updateAndroid11", "[\"\",\"\",\"\"]"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "biiCADoWorkspace").mkdirs());
        assertEquals("OK 1", run("updateAndroid11", "[\"\",\"\",\"\"]"));
    }

    @Test
    public void errorAnswers() throws Exception {
        assertEquals("ERROR ReadFileError", run("read", "[\"2\",\"\",\"none.txt\"]"));
        // readBytes passes on the exception text, so only its start is checked.
        assertTrue(run("readBytes", "[\"2\",\"\",\"none.txt\"]").startsWith("ERROR java.io.FileNotFoundException"));
        // The plugin answers an unknown action with its own error, which Host keeps as the first
        // result.
        assertEquals("ERROR FileUtilPlugin Error", run("unknown", "[\"\",\"\",\"\"]"));
    }
}
