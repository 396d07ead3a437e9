/*
 * Checks, through Host, what the started MainActivity offers the page. With no opening URL it
 * registers the four plugins and loads the launch page. The WebIntent plugin's newUrl action hands
 * on the URL the activity was opened with once, then answers empty until a VIEW intent arrives.
 * Each test builds its own Host.
 */
package com.b2i.biiCADoFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.b2i.fileutil.FileUtil;
import com.b2i.googledrive.GoogleDrive;
import com.b2i.onedrive.OneDrive;
import com.b2i.start.Host;
import com.b2i.webintent.WebIntent;

import org.apache.cordova.PluginManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Host host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void startServesTheFourPluginsAndLoadsTheLaunchPage() throws Exception {
        host = new Host(null);
        PluginManager plugins = host.webView.getPluginManager();
        assertTrue(plugins.getPlugin("FileUtil") instanceof FileUtil);
        assertTrue(plugins.getPlugin("GoogleDrive") instanceof GoogleDrive);
        assertTrue(plugins.getPlugin("OneDrive") instanceof OneDrive);
        assertTrue(plugins.getPlugin("WebIntent") instanceof WebIntent);
        assertEquals("https://localhost/index.html", host.webView.getUrl());
        // With no opening URL, newUrl is empty, so format gives the status, a space and nothing
        // after it.
        assertEquals("OK ", host.run("WebIntent", "newUrl", "[]"));
    }

    @Test
    public void newUrlHandsOnTheOpeningUrlOnce() throws Exception {
        host = new Host("file:///sdcard/plan.dxf");
        assertEquals("OK file:///sdcard/plan.dxf", host.run("WebIntent", "newUrl", "[]"));
        // The second call shows the URL was cleared once handed on.
        assertEquals("OK ", host.run("WebIntent", "newUrl", "[]"));

        // open reaches onNewIntent, which stores a URL again after the earlier one was cleared.
        host.open("content://files/next.pdf");
        assertEquals("OK content://files/next.pdf", host.run("WebIntent", "newUrl", "[]"));
        assertEquals("OK ", host.run("WebIntent", "newUrl", "[]"));
    }

    @Test
    public void webIntentRejectsAnotherAction() throws Exception {
        host = new Host(null);
        // Expects the answer Host.call gives when execute returns false: INVALID_ACTION with its
        // default message.
        assertEquals("INVALID_ACTION Invalid action", host.run("WebIntent", "oldUrl", "[]"));
    }
}
