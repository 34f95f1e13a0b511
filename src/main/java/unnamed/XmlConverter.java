/*
 * A recursive pull-parser walk. toJsonMap moves to the root start tag, and addElement consumes one
 * element, recursing into each child start tag and collecting text up to the matching end tag. The
 * result wraps the root under its own name, for example <a><b>1</b><b>2</b></a> gives
 * {"a":{"b":["1","2"]}}. Parser and I/O errors are rethrown as JSONException.
 */
package unnamed;

import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Turns XML into JSON: an element with child elements becomes an object, a text element a string,
 * and repeated sibling elements an array. Attributes are left out.
 */
public class XmlConverter {

    public static JSONObject toJsonMap(String xml) throws JSONException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            JSONObject result = new JSONObject();
            // nextTag skips the prolog and leading whitespace; if the content does not start with
            // a start tag, it throws and ends up as the JSONException.
            parser.nextTag();
            addElement(parser, result);
            return result;
        } catch (XmlPullParserException | IOException e) {
            throw new JSONException("Malformed XML: " + e.getMessage());
        }
    }

    // The parser stands on a start tag; reads the element to its end tag and adds it to parent.
    private static void addElement(XmlPullParser parser, JSONObject parent) throws XmlPullParserException, IOException, JSONException {
        String name = parser.getName();
        JSONObject children = null;
        // Text is collected even when child elements follow, but is then dropped, so mixed content
        // keeps only its children.
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                if (children == null)
                    children = new JSONObject();
                addElement(parser, children);
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                // A document that ends inside an element is reported as malformed.
                throw new XmlPullParserException("unexpected end of document in <" + name + ">");
            }
        }
        // Text is trimmed, so <b> 1 </b> gives "1" and an empty element gives "".
        Object value = children != null ? children : text.toString().trim();
        Object existing = parent.opt(name);
        if (existing == null) {
            parent.put(name, value);
        } else if (existing instanceof JSONArray) {
            ((JSONArray) existing).put(value);
        } else {
            // A second sibling with the same name turns the single value into a two-item array,
            // and any further ones are appended to it.
            parent.put(name, new JSONArray().put(existing).put(value));
        }
    }
}
