package com.b2i.googledrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.b2i.start.Host;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.GoogleSignInStandIn;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {

    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host(null);
    }

    @After
    public void close() {
        host.close();
    }

    private String run(String action, String... args) throws Exception {
        // Each string becomes one JSON array element, and no arguments give "[]".
        return host.run("GoogleDrive", action, new JSONArray(Arrays.asList(args)).toString());
    }

    private GoogleDrive plugin() {
        return (GoogleDrive) host.webView.getPluginManager().getPlugin("GoogleDrive");
    }

    /** Signs in and creates a folder for the test; gives its id. */
    private String signedInFolder() throws Exception {
        assertEquals("OK 123456789", run("signIn"));
        assertEquals("OK OK", run("createFolder", "", "Plans"));
        // substring(3) drops "OK " to leave the id.
        return run("folderId", "", "Plans").substring(3);
    }

    @Test
    public void signInGoesThroughGooglesSignInAndSetsTheHelper() throws Exception {
        // Before signIn no account is stored, because Host clears Google's static sign-in store,
        // and the helper is null.
        assertNull(GoogleSignIn.getLastSignedInAccount(host.activity));
        assertNull(plugin().mDriveServiceHelper);
        assertEquals("OK 123456789", run("signIn"));
        assertEquals("user@example.com", GoogleSignIn.getLastSignedInAccount(host.activity).getEmail());
        assertNotNull(plugin().mDriveServiceHelper);
        assertNotNull(ReflectionHelpers.getField(plugin(), "mDriveService"));
    }

    @Test
    public void aFirstSignInAnswersOnlyWhenTheChooserReturns() throws Exception {
        final List<String> answers = new ArrayList<>();
        // execute is called directly, so Host's answerSignIn never runs and the sign-in activity
        // is left waiting.
        plugin().execute("signIn", "[]", new CallbackContext("signIn", host.webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answers.add(Host.format(result));
            }
        });
        // There is no answer yet, because signIn waits for the chooser's result.
        assertEquals(0, answers.size());

        // The chooser is dismissed: no account comes back.
        ShadowActivity shadow = shadowOf(host.activity);
        // The answer can only come through the result delivered to the activity here.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("ERROR SignInError"), answers);
        // A failed sign-in leaves the helper unset.
        assertNull(plugin().mDriveServiceHelper);
    }

    @Test
    public void aRememberedAccountBuildsTheHelperAtInitializeAndSignIn() throws Exception {
        GoogleSignInStandIn.answer(host.activity);
        assertNotNull(plugin().mDriveServiceHelper);
        assertEquals("OK OK", run("createFolder", "", "Plans"));

        // signIn builds the helper at once; the chooser, which would sign in another address, is not asked.
        plugin().mDriveServiceHelper = null;
        // This setting makes the chooser answer with a different account. Clearing it in finally
        // keeps it from reaching later tests.
        System.setProperty(GoogleSignInStandIn.ACCOUNT_SETTING, "other@example.com");
        try {
            assertEquals("OK 123456789", run("signIn"));
        } finally {
            System.clearProperty(GoogleSignInStandIn.ACCOUNT_SETTING);
        }
        assertNotNull(plugin().mDriveServiceHelper);
        // The stored account is unchanged, which shows the chooser was not used.
        assertEquals("user@example.com", GoogleSignIn.getLastSignedInAccount(host.activity).getEmail());
    }

    @Test
    public void signOutClearsTheServiceAndHelper() throws Exception {
        assertEquals("OK 123456789", run("signIn"));
        assertEquals("OK OK", run("signOut"));
        assertNull(plugin().mDriveServiceHelper);
        assertNull(ReflectionHelpers.getField(plugin(), "mDriveService"));
        // With the service gone, a listing fails.
        assertEquals("ERROR ListFolderError", run("fileList", "", ""));
    }

    @Test
    public void folderIdAndFileIdFindOnlyTheirKindByExactName() throws Exception {
        String folder = signedInFolder();
        assertTrue(folder, folder.length() > 3);
        // Creates a file whose name matches a folder's exactly.
        assertEquals("OK OK", run("write", folder, "00", "Plans", "same name as a folder"));
        assertEquals("OK OK", run("createFolder", folder, "Plans"));

        String file = run("fileId", folder, "Plans").substring(3);
        String subfolder = run("folderId", folder, "Plans").substring(3);
        // The file and the subfolder of the same name get distinct ids.
        assertTrue(file.length() > 3 && subfolder.length() > 3 && !file.equals(subfolder));
        // Names match by case: "plans" finds nothing. fileId ignores folders, so "Plans" at the
        // top finds no file.
        assertEquals("OK 00", run("folderId", "", "plans"));
        assertEquals("OK 00", run("fileId", "", "Plans"));
    }

    @Test
    public void writeAndReadText() throws Exception {
        String folder = signedInFolder();
        // "00" as the id makes write create a new file.
        assertEquals("OK OK", run("write", folder, "00", "a.dxf", "first line of the drawing"));
        String file = run("fileId", folder, "a.dxf").substring(3);
        assertEquals("OK first line of the drawing", run("read", file));

        // A real id replaces the content of that file; no second file is created.
        assertEquals("OK OK", run("write", folder, file, "a.dxf", "second version"));
        assertEquals("OK second version", run("read", file));
        // The three entries are the header, ".." and a.dxf, so no second file was made.
        assertEquals(3, new JSONArray(run("fileList", folder, "Plans").substring(3)).length());
    }

    @Test
    public void writeBytesAndReadBytes() throws Exception {
        String folder = signedInFolder();
        // writeBytes with an empty id also creates a file.
        assertEquals("OK OK", run("writeBytes", folder, "", "a.png", "AAEC/w=="));
        assertEquals("OK AAEC/w==", run("readBytes", run("fileId", folder, "a.png").substring(3)));
    }

    @Test
    public void fileListGivesFoldersThenSupportedFilesEachByName() throws Exception {
        String folder = signedInFolder();
        for (String name : new String[] {"zeta", "Alpha"}) {
            assertEquals("OK OK", run("createFolder", folder, name));
        }
        for (String name : new String[] {"b.dxf", "x.txt", "C.PNG", "a.pdf", "d.jpg"}) {
            // Each file holds five characters, hence size 5 below.
            assertEquals("OK OK", run("write", folder, "00", name, "12345"));
        }

        JSONArray list = new JSONArray(run("fileList", folder, "Plans").substring(3));
        // Drive listings leave fullPath empty in the header entry.
        assertEquals("", list.getJSONObject(0).getString("fullPath"));
        assertEquals("..", list.getJSONObject(1).getString("name"));
        // x.txt is left out. Folders come first, then files by case-insensitive name, which puts
        // C.PNG between b.dxf and d.jpg.
        String[] names = {"Alpha", "zeta", "a.pdf", "b.dxf", "C.PNG", "d.jpg"};
        String[] icons = {"folder", "folder", "filePDF", "fileDXF", "filePNG", "fileJPG"};
        assertEquals(2 + names.length, list.length());
        Calendar now = Calendar.getInstance();
        for (int i = 0; i < names.length; i++) {
            JSONObject entry = list.getJSONObject(i + 2);
            assertEquals(names[i], entry.getString("name"));
            assertEquals(icons[i], entry.getString("icon"));
            assertEquals(i < 2 ? 0 : 5, entry.getInt("size"));
            // Folders are skipped. Files carry the time they were written, so only the month, the
            // year and the hour's range are compared.
            if (i >= 2) {
                String[] modified = entry.getString("modified").split(";");
                assertEquals(now.get(Calendar.MONTH), Integer.parseInt(modified[0]));
                assertEquals(now.get(Calendar.YEAR), Integer.parseInt(modified[2]));
                assertTrue(Integer.parseInt(modified[3]) < 24);
            }
        }

        list = new JSONArray(run("fileList", "", "").substring(3));
        // At the top only the header and Plans appear, with no ".." entry.
        assertEquals(2, list.length());
        assertEquals("Plans", list.getJSONObject(1).getString("name"));
    }

    @Test
    public void renameKeepsTheIdAndDeleteRemoves() throws Exception {
        String folder = signedInFolder();
        assertEquals("OK OK", run("writeBytes", folder, "00", "a.png", "AAEC"));
        String file = run("fileId", folder, "a.png").substring(3);

        assertEquals("OK OK", run("rename", file, "b.png"));
        // Renaming keeps the id: the new name finds the same id and the old name finds nothing.
        assertEquals("OK " + file, run("fileId", folder, "b.png"));
        assertEquals("OK 00", run("fileId", folder, "a.png"));

        assertEquals("OK OK", run("delete", folder));
        assertEquals("OK 00", run("folderId", "", "Plans"));
        // Deleting the folder removes its file too, so reading the file's id fails.
        assertEquals("ERROR ListFolderError", run("readBytes", file));
    }

    @Test
    public void errorAnswers() throws Exception {
        String folder = signedInFolder();
        assertEquals("ERROR ListFolderError", run("read", "missing"));
        // The messages are pinned per case and do not always match the action's name. writeBytes,
        // createFolder and a write into a missing folder all answer RenameFileError.
        assertEquals("ERROR WriteFileError", run("write", folder, "missing", "a.dxf", "x"));
        assertEquals("ERROR RenameFileError", run("writeBytes", folder, "missing", "a.png", "AAEC"));
        assertEquals("ERROR RenameFileError", run("write", "missing", "00", "a.dxf", "x"));
        assertEquals("ERROR RenameFileError", run("createFolder", "missing", "Plans"));
        assertEquals("ERROR RenameFileError", run("rename", "missing", "b.png"));
        assertEquals("ERROR DeleteFileError", run("delete", "missing"));
        // An unknown action gets the plugin's general error.
        assertEquals("ERROR GoogleDrivePlugin Error", run("unknown"));
    }
}
