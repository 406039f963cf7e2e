/*
 * main reports three events through EventLog in a child run with j2e.app.path set to Child.STUB,
 * and the test expects one line on standard error for each.
 */
package com.minerex.j2e;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EventLogTest {

    public static void main(String[] args) {
        EventLog log = new EventLog("demo");
        // The null string prints as null, and the bytes print as lowercase hex, "01ab".
        log.reportEvent(EventLog.WARNING, (short) 3, 42, new String[] {"disk low", null}, new byte[] {1, (byte) 0xab});
        log.reportEvent(EventLog.AUDIT_FAILURE, (short) 0, 7);
        // The two-argument constructor shows as "svc on host", and a numeric type prints as "type
        // 3" instead of a name.
        new EventLog("host", "svc").reportEvent((short) 3, (short) 1, 2, (String) null);
    }

    @Test
    public void eventsComeOutAsLinesOnStandardError() throws Exception {
        assertEquals("demo: WARNING category 3 id 42 \"disk low\" null data 01ab\n"
                + "demo: AUDIT_FAILURE category 0 id 7\n"
                + "svc on host: type 3 category 1 id 2 null\n",
                Child.output(Child.java("-Dj2e.app.path=" + Child.STUB, "com.minerex.j2e.EventLogTest").start()));
    }
}
