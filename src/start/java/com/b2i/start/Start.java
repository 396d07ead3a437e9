package com.b2i.start;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The app's start under Robolectric: MainActivity as Android creates it (opened with the URL given
 * as the first argument, if any), then one call a line from standard input,
 * "SERVICE ACTION JSON-ARGS", each answered on one line by its result; "open URL" delivers a VIEW
 * intent to the running activity.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final String URL_PROPERTY = "start.url";

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty(URL_PROPERTY, args[0]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host host = new Host(System.getProperty(URL_PROPERTY));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] call = line.trim().split(" ", 3);
            if (call.length < 2) continue;
            if (call[0].equals("open")) {
                host.open(call[1]);
            } else {
                System.out.println(host.run(call[0], call[1], call.length > 2 ? call[2] : "[]"));
            }
        }
        host.close();
    }
}
