/*
 * Serializes a TextValue's text into a small XML document: a Background element that wraps one
 * Wallpaper element, whose src attribute holds the text.
 */
package util;

import android.util.Xml;

import app.engine.data.TextValue;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public abstract class WallpaperXmlWriter {
	public static String toXml(TextValue textValue) {
		StringWriter stringWriter = new StringWriter();
		XmlSerializer serializer = Xml.newSerializer();

		try {
			serializer.setOutput(stringWriter);
			serializer.startDocument(null, null);

			serializer.startTag(null, "Background");

			serializer.startTag(null, "Wallpaper");
			serializer.attribute(null, "src", textValue.text);
			serializer.endTag(null, "Wallpaper");

			serializer.endTag(null, "Background");

			serializer.endDocument();
		} catch (Exception e) {
			EffectEngineLog.logError("XmlUtils",
					"convertObjectToXml error: " + e.getMessage());
		}

		// If serialization fails partway, the output written so far is returned, not null.
		return stringWriter.toString();
	}
}
