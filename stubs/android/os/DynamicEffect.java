// Stand-in for the vendor framework class android.os.DynamicEffect: a haptic effect built from
// effect text of the form <effect><segment duration="ms" amplitude="0-255"/>...</effect>, kept as
// the timings and amplitudes of a Vibrator waveform. Text that cannot be parsed gives no segments.
package android.os;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DynamicEffect {
    final long[] timings;
    final int[] amplitudes;

    private DynamicEffect(long[] timings, int[] amplitudes) {
        this.timings = timings;
        this.amplitudes = amplitudes;
    }

    public static DynamicEffect create(String effectText) {
        ArrayList<long[]> segments = new ArrayList<>();
        try {
            Element effect = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(effectText))).getDocumentElement();
            NodeList nodes = effect.getElementsByTagName("segment");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element segment = (Element) nodes.item(i);
                long duration = Long.parseLong(segment.getAttribute("duration").trim());
                int amplitude = Integer.parseInt(segment.getAttribute("amplitude").trim());
                segments.add(new long[] {duration, Math.max(0, Math.min(255, amplitude))});
            }
        } catch (Exception ex) {
            segments.clear();
        }
        long[] timings = new long[segments.size()];
        int[] amplitudes = new int[segments.size()];
        for (int i = 0; i < segments.size(); i++) {
            timings[i] = segments.get(i)[0];
            amplitudes[i] = (int) segments.get(i)[1];
        }
        return new DynamicEffect(timings, amplitudes);
    }
}
