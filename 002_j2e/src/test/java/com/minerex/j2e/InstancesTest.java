/*
 * Without arguments, main registers a receiver, prints "ready" and its instance id, then waits up
 * to 30 s; the receiver exits with 0 on the first message, and the timeout exits with 1. With
 * arguments, main prints the ids it sees, sends its arguments to the first instance and flushes.
 * The test's expected lines show that instance ids are process ids and that the list runs in start
 * order.
 */
package com.minerex.j2e;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import org.junit.Test;

public class InstancesTest {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            Instances.setReceiver((sender, object) -> {
                System.out.println("from " + sender + " " + Arrays.toString((String[]) object));
                System.exit(0);
            });
            System.out.println("ready " + Instances.getCurrentInstance());
            Thread.sleep(30000);
            // Reaching this means nothing arrived, so first.waitFor in the test sees 1 and fails.
            System.exit(1);
        }
        System.out.println(Instances.getCurrentInstance() + " sees first " + Instances.getFirstInstance()
                + " all " + Arrays.toString(Instances.getInstances()));
        Instances.sendObject(args);
        Instances.flush();
    }

    @Test
    public void secondInstanceSendsItsArgumentsToTheFirst() throws Exception {
        String app = "-Dj2e.app.path=" + Child.STUB;
        Process first = Child.java(app, "com.minerex.j2e.InstancesTest").start();
        BufferedReader in = new BufferedReader(new InputStreamReader(first.getInputStream()));
        // The blocking readLine makes sure the first instance has set its receiver before the
        // second starts.
        assertEquals("ready " + first.pid(), in.readLine());

        Process second = Child.java(app, "com.minerex.j2e.InstancesTest", "a", "b c").start();
        assertEquals(second.pid() + " sees first " + first.pid() + " all [" + first.pid() + ", " + second.pid() + "]\n",
                Child.output(second));
        // The array arrives intact, with "b c" still one element.
        assertEquals("from " + second.pid() + " [a, b c]", in.readLine());
        assertEquals(0, first.waitFor());
    }
}
