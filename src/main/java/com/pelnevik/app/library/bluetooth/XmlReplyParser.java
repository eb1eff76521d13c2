/*
 * Parses one XML reply string whose root must be a reply element, and turns each child element
 * into a call on a ReplyListener, chosen by element name. parse() sets up the pull parser,
 * parseReply walks the children, and readText extracts each child's text. Child names with no
 * matching branch are read and ignored.
 */
package com.pelnevik.app.library.bluetooth;

import android.util.Log;
import android.util.Xml;

import com.pelnevik.app.library.config.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlReplyParser {
    public static final String REPLY_TAG = "reply";

    public interface ReplyListener {
        public void onSignal();

        public void onVersion(String text);

        public void onValue(String tag, String value);

        public void onDeviceName(String text);

        public void onSettingValue(String tag, String value);

        public void onConfigured(String value);

        public void onStatusValue(String tag, String value);

        public void onResult(String value);

        public void onExtraValue(String tag, String value);
    }

    private ReplyListener listener;

    private XmlPullParser parser;

    private static final boolean DEBUG = Config.DEBUG;

    public XmlReplyParser(ReplyListener listener) {
        super();
        this.listener = listener;
        // One parser is created here and reused by every parse() call through setInput.
        parser = Xml.newPullParser();
    }

    /**
     * A null string is ignored. A malformed reply, or a root element other than reply, raises
     * XmlPullParserException, which is logged only in debug builds. Listener calls already made
     * for earlier children stay in effect.
     */
    public void parse(String xml) {
        if (xml == null) {
            return;
        }
        InputStream in = new ByteArrayInputStream(xml.getBytes());
        try {
            // A null encoding lets the parser detect it from the bytes, which getBytes produced in
            // the platform default charset.
            parser.setInput(in, null);
            // Moves to the first start tag, skipping whitespace, so that require in parseReply
            // sees the root element.
            parser.nextTag();
            parseReply(parser);
            in.close();
        } catch (XmlPullParserException e) {
            if (DEBUG) {
                Log.w("XMLReader",
                        "Cannot parse xml: ->>" + xml + "<<- " + e.getMessage());
            }
        } catch (IOException e) {
        }
    }

    private void parseReply(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, REPLY_TAG);
        // readText leaves each text-bearing child on its own end tag, so the END_TAG that stops
        // this loop is the closing reply tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                break;
            }
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String s = parser.getName();
            String textValue = readText(parser);
            if (DEBUG) {
                Log.d("XmlReader", s + "=" + textValue);
            }
            if (s.equals("sh1002")) {
                // Every capital V is stripped, so "V1.2" becomes "1.2".
                listener.onVersion(textValue.replaceAll("V", ""));
            }
            if (s.equals("sh1000")) {
                listener.onDeviceName(textValue);
            }
            if (s.equals("sh2000")) {
                listener.onSignal();
            }

            if (s.equals("sh1004")) {
                listener.onConfigured(textValue);
            }

            if (s.equals("sh4007") || s.equals("sh4005") || s.equals("s4006") ||
                    s.equals("s4009") ||
                    s.equals("sh4009") ||
                    s.equals("s4007")) {
                listener.onValue(s, textValue);
            }

            if (s.equals("s3000") || s.equals("s3001") || s.equals("sh701") ||
                    s.equals("sh702")) {
                listener.onSettingValue(s, textValue);
            }

            if (s.equals("sh5011")) {
                listener.onStatusValue(s, textValue);
            }

            if (s.equals("sh7004")) {
                listener.onExtraValue(s, textValue);
            }

            if (s.equals("s501")) {
                listener.onResult(textValue);
            }
        }
    }

    /**
     * If the element has text, the text is returned trimmed and nextTag moves onto the element's
     * end tag. Otherwise the result is an empty string, and the parser stays on whatever event
     * followed the start tag.
     */
    private String readText(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result.trim();
    }
}
