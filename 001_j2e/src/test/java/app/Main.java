/*
 * Prints one line for each thing the launch tests check: where its class loader's class came from,
 * the manifest title, the text of hello.txt, the URL protocol of every app/hello.txt copy found,
 * and whether each argument names a loadable class. Last, it writes through a RedirOutputStream.
 */
package app;

import com.minerex.j2e.RedirOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Collections;

/** The application that the launch tests wrap into an executable; it prints what it finds. */
public class Main {

    public static void main(String[] args) throws Exception {
        ClassLoader loader = Main.class.getClassLoader();
        System.out.println(loader.getClass().getProtectionDomain().getCodeSource().getLocation());
        System.out.println(Main.class.getPackage().getImplementationTitle());
        // The relative name resolves to app/hello.txt, and the first match wins, so the test's
        // expected "hello" shows that app.jar's copy comes before extra.jar's "shadowed".
        System.out.println(new String(Main.class.getResourceAsStream("hello.txt").readAllBytes()));
        // Each copy found prints one line, so the expected "j2e" then "jar" means two copies, in
        // that order.
        for (URL url : Collections.list(loader.getResources("app/hello.txt"))) {
            System.out.println(url.getProtocol());
        }
        for (String name : args) {
            try {
                System.out.println(Class.forName(name).getName() + " loaded");
            } catch (ClassNotFoundException e) {
                System.out.println(name + " not found");
            }
        }
        new PrintStream(new RedirOutputStream(), true).println("redirected");
    }
}
