/*
 * Drives the OneDrive plugin end to end through Host.run, which takes the plugin name, an action
 * and its arguments as a JSON array string, and answers with a string that starts with "OK " or
 * "ERROR ". Each test builds a new Host and closes it afterwards. Tests check their effects on the
 * local folder named by the onedrive.root system property, which OneDriveClient here uses as the
 * drive, so an item's id is its path under that folder, such as "Plans/a.dxf". Most tests first
 * sign in and create Plans through signedInFolder.
 */
package com.b2i.onedrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.b2i.fileutil.FileUtilTest;
import com.b2i.start.Host;
import com.onedrive.sdk.extensions.OneDriveClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OneDriveTest {

    private Host host;
    private File drive;

    @Before
    public void start() throws Exception {
        host = new Host(null);
        // This is the folder OneDriveClient uses as the drive root; the property must be set
        // before the tests run, because new File(null) throws NullPointerException.
        drive = new File(System.getProperty(OneDriveClient.ROOT_SETTING));
    }

    @After
    public void close() {
        host.close();
    }

    private String run(String action, String... args) throws Exception {
        // The arguments go as a JSON array string, so run("fileId", "Plans", "a.dxf") sends
        // ["Plans","a.dxf"].
        return host.run("OneDrive", action, new JSONArray(Arrays.asList(args)).toString());
    }

    /** Signs in and creates the folder Plans for the test. */
    private void signedInFolder() throws Exception {
        assertEquals("OK 123456789", run("signIn"));
        assertEquals("OK OK", run("createFolder", "root", "Plans"));
    }

    @Test
    public void signInSignInCheckAndSignOut() throws Exception {
        // signInCheck answers OK with no earlier signIn, and createFolder works right after it.
        assertEquals("OK OK", run("signInCheck"));
        assertEquals("OK OK", run("createFolder", "root", "Plans"));
        assertEquals("OK 123456789", run("signIn"));
        assertEquals("OK OK", run("signOut"));
        // After signOut the authenticator reports signed out, so the drive's file lookup throws
        // "Not signed in" and the plugin answers with an error.
        assertTrue(run("folderId", "root", "Plans").startsWith("ERROR "));
        // signOut drops the client, so signInCheck signs in again.
        assertEquals("OK OK", run("signInCheck"));
        assertEquals("OK Plans", run("folderId", "root", "Plans"));
    }

    @Test
    public void createFolderAndFolderIdAndFileIdTellFoldersFromFiles() throws Exception {
        signedInFolder();
        assertTrue(new File(drive, "Plans").isDirectory());
        // Creating a folder under a name that already exists fails, because the drive's create
        // refuses an existing name.
        assertEquals("ERROR createFolderError", run("createFolder", "root", "Plans"));
        // The last argument of writeBytes is Base64; "AAEC" gives a 3-byte file, the size the
        // listing test expects.
        assertEquals("OK OK", run("writeBytes", "Plans", "Plans", "a.dxf", "AAEC"));

        assertEquals("OK Plans", run("folderId", "root", "Plans"));
        assertEquals("OK Plans/a.dxf", run("fileId", "Plans", "a.dxf"));
        // A lookup that finds no item of the wanted kind answers "OK 00" rather than an error:
        // fileId on a folder, folderId on a file, or a name that differs only in case.
        assertEquals("OK 00", run("fileId", "root", "Plans"));
        assertEquals("OK 00", run("folderId", "Plans", "a.dxf"));
        assertEquals("OK 00", run("folderId", "root", "plans"));
    }

    @Test
    public void writeGoesThroughTheCacheFileAndReplaces() throws Exception {
        signedInFolder();
        assertEquals("OK OK", run("write", "Plans", "Plans", "a.dxf", "first line of the drawing"));
        assertEquals("OK OK", run("write", "Plans", "Plans", "a.dxf", "second version"));
        assertEquals("second version", new String(Files.readAllBytes(new File(drive, "Plans/a.dxf").toPath())));

        // Each write leaves its own subfolder under tmpFiles in the external cache, holding a copy
        // named after the file, so two writes give two subfolders.
        File[] cached = new File(host.activity.getExternalCacheDir(), "tmpFiles").listFiles();
        assertEquals(2, cached.length);
        for (File folder : cached) {
            assertTrue(new File(folder, "a.dxf").isFile());
        }
        assertEquals("OK second version", run("read", "Plans/a.dxf"));
    }

    @Test
    public void writeBytesAndReadBytes() throws Exception {
        signedInFolder();
        assertEquals("OK OK", run("writeBytes", "Plans", "Plans", "a.png", "AAEC/w=="));
        assertArrayEquals(new byte[] {0, 1, 2, -1}, Files.readAllBytes(new File(drive, "Plans/a.png").toPath()));
        assertEquals("OK AAEC/w==", run("readBytes", "Plans/a.png"));
    }

    @Test
    public void fileListGivesFoldersThenSupportedFilesEachByName() throws Exception {
        signedInFolder();
        for (String name : new String[] {"zeta", "Alpha"}) {
            assertEquals("OK OK", run("createFolder", "Plans", name));
        }
        for (String name : new String[] {"b.dxf", "x.txt", "C.PNG", "a.pdf", "d.jpg"}) {
            assertEquals("OK OK", run("writeBytes", "Plans", "Plans", name, "AAEC"));
        }

        // substring(3) strips the "OK " prefix and leaves the JSON array.
        JSONArray list = new JSONArray(run("fileList", "Plans", "Plans").substring(3));
        // Two entries come before the folder's contents: one with an empty fullPath, then "..".
        assertEquals("", list.getJSONObject(0).getString("fullPath"));
        assertEquals("..", list.getJSONObject(1).getString("name"));
        // Folders come first, then files, each sorted by name without regard to case, so C.PNG
        // falls between b.dxf and d.jpg. x.txt is left out, and the icon follows the extension
        // whatever its case.
        String[] names = {"Alpha", "zeta", "a.pdf", "b.dxf", "C.PNG", "d.jpg"};
        String[] icons = {"folder", "folder", "filePDF", "fileDXF", "filePNG", "fileJPG"};
        assertEquals(2 + names.length, list.length());
        for (int i = 0; i < names.length; i++) {
            JSONObject entry = list.getJSONObject(i + 2);
            assertEquals(names[i], entry.getString("name"));
            assertEquals(icons[i], entry.getString("icon"));
            // Folders report size 0, and each file reports the 3 bytes written.
            assertEquals(i < 2 ? 0 : 3, entry.getInt("size"));
            if (i >= 2) {
                assertEquals(FileUtilTest.modified(new File(drive, "Plans/" + names[i])), entry.getString("modified"));
            }
        }

        // An empty folder id lists the drive root, where only one entry comes before Plans.
        list = new JSONArray(run("fileList", "", "").substring(3));
        assertEquals(2, list.length());
        assertEquals("Plans", list.getJSONObject(1).getString("name"));
    }

    @Test
    public void renameAndDelete() throws Exception {
        signedInFolder();
        assertEquals("OK OK", run("writeBytes", "Plans", "Plans", "a.png", "AAEC"));
        assertEquals("OK OK", run("rename", "Plans/a.png", "b.png"));
        assertEquals("OK Plans/b.png", run("fileId", "Plans", "b.png"));
        assertEquals("OK 00", run("fileId", "Plans", "a.png"));

        // Deleting a folder removes it together with the file inside it.
        assertEquals("OK OK", run("delete", "Plans"));
        assertFalse(new File(drive, "Plans").exists());
    }

    @Test
    public void errorAnswers() throws Exception {
        signedInFolder();
        assertEquals("ERROR readFileError", run("read", "Plans/none.dxf"));
        assertEquals("ERROR readFileError", run("readBytes", "Plans"));
        assertEquals("ERROR writeFileError3", run("writeBytes", "None", "None", "a.png", "AAEC"));
        assertEquals("ERROR fileIdError", run("fileId", "None", "a.png"));
        // A rename of a missing file answers with the same deleteFileError code as delete.
        assertEquals("ERROR deleteFileError", run("rename", "Plans/none.dxf", "b.dxf"));
        assertEquals("ERROR deleteFileError", run("delete", "Plans/none.dxf"));
        assertEquals("ERROR OneDrivePlugin Error", run("unknown"));
    }
}
