/*
 * Checks that a program and a command queued right after it go out one at a time. The program is
 * sent at once, and the command only once the program's reply has been taken. The info timer is
 * paused first, so the counted transmissions are only these two. The test also checks which
 * default parameters the program carries.
 */
package com.pelnevik.app.library.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.app.library.programs.Program;
import com.pelnevik.app.library.target.LightCommand;
import com.pelnevik.box.StandInBox;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendTest {
    @Test
    public void programAndCommandGoOutOneReplyAtATime() throws Exception {
        StandInBox box = StandInBoxSupport.attach("V5.3.0.EU", false);
        CoreService service = StandInBoxSupport.connected(box);
        // No activity in front: the info timer stays quiet, so nothing else is in flight
        MyApplication.resumed = false;
        StandInBoxSupport.waitUntil(1500, () -> false);
        int from = box.getTransmissions().size();

        Program program = new Program();
        // resetDefaults gives the values checked below, for example s8=100 and s60=65535.
        program.resetDefaults();
        program.addTarget(new LightCommand(LightCommand.CommandType.ALL_LIGHTS, 0));
        CommandMessage command = new CommandMessage();
        command.addTarget(new LightCommand(LightCommand.CommandType.BY_SET, 3));
        command.putParam("s32", 5);
        service.sendProgram(program, true, true);
        service.enqueue(command, false);

        // The program goes out at once; the command waits for its reply, which the main looper has
        // not taken yet
        long end = System.currentTimeMillis() + 3000;
        while (box.getTransmissions().size() == from && System.currentTimeMillis() < end) Thread.sleep(10);
        // The extra 300 ms shows the command is held back, not just late: the count must still be
        // from + 1.
        Thread.sleep(300);
        assertEquals(from + 1, box.getTransmissions().size());
        String sentProgram = box.getTransmissions().get(from);
        assertTrue(sentProgram, sentProgram.startsWith("&sh7007=0&s2012=0&s2003=0&&s2011=1&s99=19&"));
        assertTrue(sentProgram, sentProgram.endsWith("&s2012=1"));
        List<String> pairs = Arrays.asList(sentProgram.split("&"));
        // Only the presence of each pair is checked, not its order, by splitting the transmission
        // on '&'.
        for (String pair : new String[] {"s6=0", "s8=100", "s51=0", "s32=0", "s43=0", "s36=0", "s64=80", "s60=65535", "s7006=3", "s12=255", "s13=0", "s14=0"}) {
            assertTrue(pair + " in " + sentProgram, pairs.contains(pair));
        }
        // The program's encoding must carry no CROSSFADE key.
        assertNull(StandInBoxSupport.sentAfter(box, from, "CROSSFADE"));

        assertTrue(StandInBoxSupport.waitUntil(3000, () -> box.getTransmissions().size() > from + 1));
        // Once the reply is taken, the command follows. Its BY_SET 3 target is encoded as s88=3,
        // inside the same surrounding pairs as the program.
        assertEquals("&sh7007=0&s2012=0&s2003=0&&s2011=1&s88=3&s32=5&s2012=1", box.getTransmissions().get(from + 1));
    }
}
