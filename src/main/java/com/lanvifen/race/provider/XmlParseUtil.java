package com.lanvifen.race.provider;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

public class XmlParseUtil {

    /**
     * The uploaded file's address from the form-upload reply, its Location element; "" when the
     * reply has none.
     */
    public static String parseAvatar(String responseBody) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(responseBody));
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "Location".equals(parser.getName())) {
                return parser.nextText();
            }
        }
        return "";
    }
}
