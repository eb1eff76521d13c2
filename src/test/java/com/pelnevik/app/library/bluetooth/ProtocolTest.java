package com.pelnevik.app.library.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.app.library.target.LightCommand;
import com.pelnevik.box.StandInBox;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the link rests on: how replies are cut and read, how commands are encoded, and how the
 * queue treats transmissions that get no reply.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    @Test
    public void repliesAreCutAtTheirEndTagAndReadChildByChild() throws Exception {
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> MyApplication.instance.getCoreService() != null));
        // ReplyBuffer is an inner class of CoreService, so it is created from a running service
        // instance.
        CoreService.ReplyBuffer buffer = MyApplication.instance.getCoreService().new ReplyBuffer();
        buffer.append("<reply><sh1002>V5.2");
        // A reply without its end tag yields null and stays buffered. Once the second append
        // completes it, each extract returns one whole reply and leaves the trailing "<rep"
        // fragment, which gives null again.
        assertNull(buffer.extractReply());
        buffer.append(".8.EU</sh1002></reply>\n<reply><sh1004>87%</sh1004></reply>\n<rep");
        assertEquals("<reply><sh1002>V5.2.8.EU</sh1002></reply>", buffer.extractReply());
        assertEquals("<reply><sh1004>87%</sh1004></reply>", buffer.extractReply());
        assertNull(buffer.extractReply());

        List<String> heard = new ArrayList<>();
        // Each callback records a label and its value, so the order of the calls can be compared
        // as a single list.
        XmlReplyParser parser = new XmlReplyParser(new XmlReplyParser.ReplyListener() {
            public void onSignal() { heard.add("signal"); }
            public void onVersion(String text) { heard.add("version " + text); }
            public void onValue(String tag, String value) { heard.add("transfer " + tag + " " + value); }
            public void onDeviceName(String text) { heard.add("txrx " + text); }
            public void onSettingValue(String tag, String value) { heard.add("lamp " + tag + " " + value); }
            public void onConfigured(String value) { heard.add("battery " + value); }
            public void onStatusValue(String tag, String value) { heard.add("schedule " + value); }
            public void onResult(String value) { heard.add("ack " + value); }
            public void onExtraValue(String tag, String value) { heard.add("tap " + value); }
        });
        // As the expected list shows, the leading V is dropped from the version, the unknown child
        // gives no callback, and the empty sh2000 becomes the signal callback.
        parser.parse("<reply><sh1002>V5.2.8.EU</sh1002><unknown>x</unknown><sh1000>TX: IDLE</sh1000><sh1004>87%</sh1004>"
                + "<s4009>4660</s4009><sh702>17</sh702><sh5011>00000000000000000002</sh5011><sh7004>1 50 120</sh7004>"
                + "<s501>0000000000000000</s501><sh2000></sh2000></reply>");
        // A root other than reply gives nothing. A reply missing its end tag still reports its
        // child, and an empty reply reports nothing.
        parser.parse("<other><sh1004>50%</sh1004></other>");
        parser.parse("<reply><sh1004>60%</sh1004>");
        parser.parse("<reply></reply>");
        assertEquals(List.of("version 5.2.8.EU", "txrx TX: IDLE", "battery 87%", "transfer s4009 4660", "lamp sh702 17",
                "schedule 00000000000000000002", "tap 1 50 120", "ack 0000000000000000", "signal", "battery 60%"), heard);
    }

    @Test
    public void commandsAreEncodedAsKeyValuePairs() throws Exception {
        CommandMessage message = new CommandMessage();
        message.putParam("s2006", "1");
        message.putParam("sh3000", "00AB");
        message.putParam("s600", "A B?");
        message.putEmptyParam("s1002");
        message.putParam("CROSSFADE", 0);
        message.putParam("s7006", 3);
        message.putParam("s2001", 4);
        String encoded = message.getEncoded();
        // s2001 and s7006 lead, sh3000 and s2006 close; only blank and question mark are escaped
        assertTrue(encoded, encoded.startsWith("s2001=4&s7006=3&"));
        assertTrue(encoded, encoded.endsWith("&sh3000=00AB&s2006=1"));
        assertTrue(encoded, encoded.contains("&s600=A%20B%3F&") && encoded.contains("&s1002&"));
        // Seven parameters are put but only six pairs come out, so one of them is left out of the
        // encoding. s1002 shows that an empty parameter is encoded as a bare key.
        assertEquals(6, encoded.split("&").length);

        // Each LightCommand type maps to a fixed key. SERIAL_INFO writes its value as eight hex
        // digits, so 0xAB becomes 000000AB.
        assertEquals("s99=19", new LightCommand(LightCommand.CommandType.ALL_LIGHTS, 0).buildMessage());
        assertEquals("s88=7", new LightCommand(LightCommand.CommandType.BY_SET, 7).buildMessage());
        assertEquals("s84=2", new LightCommand(LightCommand.CommandType.BY_MODEL, 2).buildMessage());
        assertEquals("s2001=4", new LightCommand(LightCommand.CommandType.BY_TAPPING, 0).buildMessage());
        assertEquals("s505=000000AB", new LightCommand(LightCommand.CommandType.SERIAL_INFO, 0xABL).buildMessage());

        // In talkback mode more than two sets of one block of 32 go as one mask
        StandInBox box = StandInBoxSupport.attach("V5.3.0.EU", true);
        CoreService service = StandInBoxSupport.connected(box);
        CommandMessage command = new CommandMessage();
        for (int set : new int[] {30, 31, 32}) command.addTarget(new LightCommand(LightCommand.CommandType.BY_SET, set));
        command.putParam("s32", 5);
        service.enqueue(command, true);
        // Sets 30 to 32 are bits 29 to 31 of the first block of 32
        assertTrue(StandInBoxSupport.waitUntil(5000, () ->
                box.getTransmissions().contains("&sh7007=0&s2012=0&&s2011=1&s620=" + 0xE0000000L + "&s32=5&s2012=1")));
    }

    @Test
    public void unansweredTransmissionsTimeOutAndStaleCommandsExpire() throws Exception {
        StandInBox box = StandInBoxSupport.attach("V5.3.0.EU", false);
        CoreService service = StandInBoxSupport.connected(box);
        // No activity for a while: the info timer sends nothing (it closes the link after ten ticks)
        MyApplication.resumed = false;
        StandInBoxSupport.waitUntil(1500, () -> false);
        // From here the box gives no reply, so each transmission stays unanswered.
        StandInBoxSupport.link = reply -> null;
        int from = box.getTransmissions().size();

        service.enqueue(fade("s58=1"), true);
        service.enqueue(fade("s58=2"), true);
        // Only the first transmission is expected yet, because the second waits in the queue
        // behind it.
        waitForBox(box, from + 1);
        // 1.5 s without a reply: the first counts as unanswered; the second, queued while
        // connected, is older than 500 ms and dropped; the third goes out
        Thread.sleep(1600);
        service.enqueue(fade("s58=3"), true);
        waitForBox(box, from + 2);
        assertEquals(List.of("&s58=1", "&s58=3"), box.getTransmissions().subList(from, from + 2));

        // Back in an activity, the info timer queries the box every second: six unanswered
        // transmissions in a row close the link
        MyApplication.resumed = true;
        assertTrue(StandInBoxSupport.waitUntil(30000, () -> !service.getDeviceState().isConnected()));
        // The six counted from `from` include the two s58 transmissions, so the run of unanswered
        // transmissions carries over from the commands to the info queries.
        assertEquals(6, box.getTransmissions().size() - from);
    }

    /**
     * Builds a one-parameter message with fade enabled from "key=value". The expected
     * transmissions, such as "&s58=1", show no extra pair added by the fade. Input without '='
     * would throw ArrayIndexOutOfBoundsException.
     */
    private static CommandMessage fade(String pair) {
        CommandMessage message = new CommandMessage();
        message.setFadeEnabled();
        String[] keyValue = pair.split("=");
        message.putParam(keyValue[0], keyValue[1]);
        return message;
    }

    /**
     * Polls every 10 ms for up to 3 s and returns quietly on timeout, so the assertion after it is
     * what reports a missing transmission.
     */
    private static void waitForBox(StandInBox box, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (box.getTransmissions().size() < count && System.currentTimeMillis() < end) Thread.sleep(10);
    }
}
