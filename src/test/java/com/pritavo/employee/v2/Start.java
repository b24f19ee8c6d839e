/*
 * Starts the update host and the business host, then runs one Robolectric test, StartSession,
 * which builds MainActivity and executes text commands read line by line from standard input,
 * printing the window after each. The two sides share only system properties: the invite as a
 * string, and a Consumer that stops, restarts or expires the business host. main blocks until that
 * session ends, prints each failure's trace, stops both hosts and exits with 0 only when the run
 * succeeded.
 */
package com.pritavo.employee.v2;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.AndroidHttp;
import standin.BusinessHost;
import standin.DeviceKeyStore;
import standin.UpdateHost;

/**
 * The start: the stand-in host, then the real MainActivity under Robolectric, driven by one
 * command a line from standard input. The only place that reads stdin.
 */
public final class Start {
    public static void main(String[] args) throws Exception {
        // The update notice reads this manifest; edit the file to offer another build, or none.
        UpdateHost updates;
        try {
            updates = UpdateHost.start(Paths.get("stubs/update-manifest.json"));
        } catch (BindException e) {
            System.out.println("! 127.0.0.1:443 is taken (another start or a test run holds it): " + e.getMessage());
            System.exit(1);
            return;
        }
        BusinessHost host = BusinessHost.start();
        // The app runs in Robolectric's sandbox, which loads its own classes: the invite goes over as text.
        System.setProperty("standin.invite", host.invite());
        // "host stop" / "host restart": the host unreachable while a save is sent, then back at the same address with the same data;
        // "host expire": every session ends as if it had timed out.
        System.getProperties().put("standin.host", (Consumer<String>) verb -> {
            try {
                switch (verb) {
                    case "stop": host.stop(); break;
                    case "restart": host.restart(); break;
                    case "expire": host.expireSessions(); break;
                    default: throw new IllegalArgumentException("unknown host command: " + verb);
                }
            } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new RuntimeException(e); }
        });
        System.out.println("Stand-in host on port " + host.port() + "\n== invite ==\n" + host.invite() + "\n== accounts ==\n" + host.accounts());
        System.out.println("Commands: tap TEXT [#N] | type HINT [#N] = TEXT | select N = OPTION | invite | file PATH | save PATH | back | shot PATH.png"
            + " | host stop | host restart | host expire | quit");
        // Blocks until the session reaches end of input or quit; both hosts stay up for the whole
        // session.
        Result result = JUnitCore.runClasses(StartSession.class);
        for (Failure failure : result.getFailures()) System.out.println("! " + failure.getTrace());
        host.stop();
        updates.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class StartSession {
        @Test public void session() throws Exception {
            // Both are installed inside the sandbox before the activity is built and set up.
            DeviceKeyStore.install();
            AndroidHttp.install();
            AppDriver app = new AppDriver(Robolectric.buildActivity(MainActivity.class).setup().get());
            show(app);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            // Blank lines are skipped and quit ends the loop; every other line is echoed with a
            // leading > before it runs.
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (line.equals("quit")) break;
                System.out.println("> " + line);
                try {
                    command(app, line);
                    show(app);
                } catch (Exception | AssertionError e) {
                    System.out.println("! " + String.valueOf(e.getMessage()).split("\n")[0]);
                }
            }
        }

        static void command(AppDriver app, String line) throws Exception {
            // The verb is everything before the first space; the rest is split at its first = into
            // left and right. For example, type 数量 #2 = 3 gives rest 数量 #2 = 3, left 数量 #2 and
            // right 3.
            int space = line.indexOf(' ');
            String verb = space < 0 ? line : line.substring(0, space), rest = space < 0 ? "" : line.substring(space + 1).trim();
            int eq = rest.indexOf('=');
            String left = eq < 0 ? rest : rest.substring(0, eq).trim(), right = eq < 0 ? "" : rest.substring(eq + 1).trim();
            // "TEXT #N" / "HINT #N": the Nth match.
            String target = verb.equals("tap") ? rest : left;
            // The whole target must match, ending in whitespace, # and digits: 保存 #2 taps the
            // second 保存, while 保存#2 has no whitespace and is taken as text with n 1.
            Matcher nth = Pattern.compile("(.*?)\\s+#(\\d+)").matcher(target);
            boolean counted = nth.matches();
            int n = counted ? Integer.parseInt(nth.group(2)) : 1;
            String what = counted ? nth.group(1) : target;
            switch (verb) {
                case "tap": app.tap(what, n); break;
                case "type": app.type(what, n, right); break;
                // select's left side must be an integer; anything else throws
                // NumberFormatException, which the loop reports as one line.
                case "select": app.select(Integer.parseInt(left), right); break;
                case "invite": app.invite(System.getProperty("standin.invite")); break;
                case "file": app.file(rest); break;
                case "save": app.save(rest); break;
                case "back": app.back(); break;
                case "host": ((Consumer<String>) System.getProperties().get("standin.host")).accept(rest); break;
                case "shot": app.shot(rest); System.out.println("saved " + rest); break;
                default: throw new IllegalArgumentException("unknown command: " + line);
            }
        }

        static void show(AppDriver app) {
            // Idles first so pending main-thread work finishes before the dialog and screen are
            // read.
            app.idle();
            System.out.println(app.dialog() != null ? "== window (dialog) ==" : "== window ==");
            System.out.print(app.screen());
            // There is no browser here: a link the app opens is printed.
            Intent opened = Shadows.shadowOf(app.a).getNextStartedActivity();
            if (opened != null && Intent.ACTION_VIEW.equals(opened.getAction())) System.out.println("(opens " + opened.getDataString() + ")");
        }
    }
}
