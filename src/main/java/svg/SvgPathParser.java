/*
 * Turns an SVG path string into an android.graphics.Path in one left-to-right pass. parse makes
 * one parser per string, and build walks the commands while tracking the current point, the
 * subpath start and the last control point. nextNumber and nextFlag advance the shared pos cursor
 * through the text, and arcTo turns elliptical arcs into cubic curves. Malformed input throws
 * inside build, and parse turns that into a logged warning and a null result, so callers get
 * either a whole Path or nothing.
 */
package svg;

import android.graphics.Path;

import util.EffectEngineLog;

/**
 * Builds a Path from SVG path data ("M10 10 L20 20 Q30 0 40 10 Z"). All commands are read, upper
 * case absolute and lower case relative: M L H V C S Q T A Z. Numbers may be separated by spaces
 * or commas, or run together ("1-2", "0.5.5"); a command letter may be left out when it repeats.
 */
public final class SvgPathParser {
    private static final String TAG = "SvgPathParser";

    /**
     * build never resets pos, and parse creates a fresh instance for each string.
     */
    private final String data;
    private int pos;

    private SvgPathParser(String data) {
        this.data = data;
    }

    /**
     * Returns null for data that cannot be read.
     */
    public static Path parse(String data) {
        if (data == null) {
            return null;
        }
        // NumberFormatException from Float.parseFloat and the IllegalArgumentExceptions thrown
        // below are all RuntimeExceptions, so any malformed input ends here.
        try {
            return new SvgPathParser(data).build();
        } catch (RuntimeException e) {
            EffectEngineLog.logWarning(TAG, "parse error : " + e + " in " + data);
            return null;
        }
    }

    private Path build() {
        Path path = new Path();
        // Current point, start of the subpath, and the last control point for S and T.
        float x = 0, y = 0, startX = 0, startY = 0, ctrlX = 0, ctrlY = 0;
        // command stays set after its letter, so a run of numbers repeats it; previous is the
        // command of the last finished segment, which S and T check.
        char command = 0;
        char previous = 0;
        skipSeparators();
        while (pos < data.length()) {
            char c = data.charAt(pos);
            // Any letter is taken as a command; letters that are not path commands are rejected by
            // the default case.
            if (Character.isLetter(c)) {
                command = c;
                pos++;
            } else if (command == 0) {
                throw new IllegalArgumentException("path data must start with a command");
            } else if (command == 'M') {
                // Coordinates after a moveto are implicit linetos.
                command = 'L';
            } else if (command == 'm') {
                command = 'l';
            } else if (command == 'Z' || command == 'z') {
                throw new IllegalArgumentException("command expected at " + pos);
            }
            boolean relative = Character.isLowerCase(command);
            // Offset added to each coordinate: the current point for lower-case commands, zero for
            // upper-case, e.g. "l5 0" from (10,10) ends at (15,10).
            float ox = relative ? x : 0;
            float oy = relative ? y : 0;
            switch (Character.toUpperCase(command)) {
                case 'M':
                    x = ox + nextNumber();
                    y = oy + nextNumber();
                    path.moveTo(x, y);
                    // Z returns the pen to this point.
                    startX = x;
                    startY = y;
                    break;
                case 'L':
                    x = ox + nextNumber();
                    y = oy + nextNumber();
                    path.lineTo(x, y);
                    break;
                case 'H':
                    x = ox + nextNumber();
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = oy + nextNumber();
                    path.lineTo(x, y);
                    break;
                case 'C': {
                    float x1 = ox + nextNumber();
                    float y1 = oy + nextNumber();
                    // The second control point is kept so that a following S can mirror it.
                    ctrlX = ox + nextNumber();
                    ctrlY = oy + nextNumber();
                    x = ox + nextNumber();
                    y = oy + nextNumber();
                    path.cubicTo(x1, y1, ctrlX, ctrlY, x, y);
                    break;
                }
                case 'S': {
                    // The first control point mirrors the previous curve's second one.
                    boolean follows = "CcSs".indexOf(previous) >= 0;
                    // Mirror through the current point: with x=10 and ctrlX=6 the new first
                    // control point is at 14; without a preceding C or S it is the current point
                    // itself.
                    float x1 = follows ? 2 * x - ctrlX : x;
                    float y1 = follows ? 2 * y - ctrlY : y;
                    ctrlX = ox + nextNumber();
                    ctrlY = oy + nextNumber();
                    x = ox + nextNumber();
                    y = oy + nextNumber();
                    path.cubicTo(x1, y1, ctrlX, ctrlY, x, y);
                    break;
                }
                case 'Q':
                    ctrlX = ox + nextNumber();
                    ctrlY = oy + nextNumber();
                    x = ox + nextNumber();
                    y = oy + nextNumber();
                    path.quadTo(ctrlX, ctrlY, x, y);
                    break;
                case 'T': {
                    boolean follows = "QqTt".indexOf(previous) >= 0;
                    // The mirrored point is stored back, so a chain of T segments keeps
                    // reflecting, e.g. a Q with control 6 ending at x=10 gives T the control 14.
                    ctrlX = follows ? 2 * x - ctrlX : x;
                    ctrlY = follows ? 2 * y - ctrlY : y;
                    x = ox + nextNumber();
                    y = oy + nextNumber();
                    path.quadTo(ctrlX, ctrlY, x, y);
                    break;
                }
                case 'A': {
                    // Radii and rotation never get the relative offset; only the end point does.
                    float rx = nextNumber();
                    float ry = nextNumber();
                    float angle = nextNumber();
                    boolean largeArc = nextFlag();
                    boolean sweep = nextFlag();
                    float x2 = ox + nextNumber();
                    float y2 = oy + nextNumber();
                    arcTo(path, x, y, x2, y2, rx, ry, angle, largeArc, sweep);
                    // arcTo needs the old point, so the current point moves only afterwards.
                    x = x2;
                    y = y2;
                    break;
                }
                case 'Z':
                    path.close();
                    // After closing, later relative commands count from the subpath start.
                    x = startX;
                    y = startY;
                    break;
                default:
                    throw new IllegalArgumentException("unknown command " + command);
            }
            // Set after the segment, so the next S or T can tell whether to mirror.
            previous = command;
            skipSeparators();
        }
        return path;
    }

    private void skipSeparators() {
        while (pos < data.length()) {
            char c = data.charAt(pos);
            if (c != ',' && !Character.isWhitespace(c)) {
                break;
            }
            pos++;
        }
    }

    private float nextNumber() {
        skipSeparators();
        int start = pos;
        int length = data.length();
        // Only one leading sign is taken; a later sign stops the loop, which is how "1-2" splits
        // into 1 and -2.
        if (pos < length && (data.charAt(pos) == '-' || data.charAt(pos) == '+')) {
            pos++;
        }
        boolean dot = false;
        while (pos < length) {
            char c = data.charAt(pos);
            if (Character.isDigit(c)) {
                pos++;
            } else if (c == '.' && !dot) {
                dot = true;
                pos++;
            } else if ((c == 'e' || c == 'E') && pos + 1 < length) {
                // An exponent, possibly signed: "1e-3".
                pos++;
                if (data.charAt(pos) == '-' || data.charAt(pos) == '+') {
                    pos++;
                }
            } else {
                break;
            }
        }
        // Nothing read, such as a letter where a number belongs, is an error rather than zero.
        if (start == pos) {
            throw new IllegalArgumentException("number expected at " + start);
        }
        float value = Float.parseFloat(data.substring(start, pos));
        skipSeparators();
        return value;
    }

    /**
     * Arc flags are a single 0 or 1 and may be written without separators ("a1 1 0 00 10 10").
     */
    private boolean nextFlag() {
        skipSeparators();
        if (pos >= data.length()) {
            throw new IllegalArgumentException("flag expected");
        }
        // Exactly one character is taken, so "00" reads as two flags.
        char c = data.charAt(pos++);
        if (c != '0' && c != '1') {
            throw new IllegalArgumentException("flag expected at " + (pos - 1));
        }
        skipSeparators();
        return c == '1';
    }

    /**
     * Adds an SVG elliptical arc from (x1, y1) to (x2, y2) as cubic curves of at most 90 degrees
     * each, by the centre parameterisation of the SVG specification.
     */
    private static void arcTo(Path path, float x1, float y1, float x2, float y2, float rx, float ry,
                              float angle, boolean largeArc, boolean sweep) {
        // Identical end points draw nothing.
        if (x1 == x2 && y1 == y2) {
            return;
        }
        // A zero radius turns the arc into a straight line to the end point.
        if (rx == 0 || ry == 0) {
            path.lineTo(x2, y2);
            return;
        }
        double phi = Math.toRadians(angle);
        double cos = Math.cos(phi);
        double sin = Math.sin(phi);
        double rxa = Math.abs(rx);
        double rya = Math.abs(ry);
        // The end points in the ellipse's own axes, relative to their midpoint.
        double dx = (x1 - x2) / 2.0;
        double dy = (y1 - y2) / 2.0;
        double px = cos * dx + sin * dy;
        double py = -sin * dx + cos * dy;
        // Radii too small to reach are scaled up just enough.
        double lambda = (px * px) / (rxa * rxa) + (py * py) / (rya * rya);
        // lambda above 1 means the ellipse cannot span the chord; scaling both radii by its square
        // root makes it just fit, e.g. rx=ry=1 with end points 4 apart horizontally gives px=2,
        // lambda=4 and radii of 2.
        if (lambda > 1) {
            double s = Math.sqrt(lambda);
            rxa *= s;
            rya *= s;
        }
        double num = rxa * rxa * rya * rya - rxa * rxa * py * py - rya * rya * px * px;
        double den = rxa * rxa * py * py + rya * rya * px * px;
        // Clamping at zero absorbs small negative rounding after the radii were scaled to fit
        // exactly.
        double coef = Math.sqrt(Math.max(0, num / den));
        // Picks one of the two possible centres: the sign flips when the large-arc and sweep flags
        // agree.
        if (largeArc == sweep) {
            coef = -coef;
        }
        double cxp = coef * rxa * py / rya;
        double cyp = -coef * rya * px / rxa;
        double cx = cos * cxp - sin * cyp + (x1 + x2) / 2.0;
        double cy = sin * cxp + cos * cyp + (y1 + y2) / 2.0;
        double theta = Math.atan2((py - cyp) / rya, (px - cxp) / rxa);
        double end = Math.atan2((-py - cyp) / rya, (-px - cxp) / rxa);
        double delta = end - theta;
        // delta is made to run in the sweep direction: positive for sweep, negative otherwise.
        if (sweep && delta < 0) {
            delta += 2 * Math.PI;
        } else if (!sweep && delta > 0) {
            delta -= 2 * Math.PI;
        }
        // At most 90 degrees per cubic; the small epsilon keeps an exact 180 degrees at 2 segments
        // instead of 3.
        int segments = (int) Math.ceil(Math.abs(delta) / (Math.PI / 2) - 1e-6);
        double step = delta / segments;
        // Control point distance for a circular arc of this step, on the unit circle.
        double k = 4.0 / 3.0 * Math.tan(step / 4);
        for (int i = 0; i < segments; i++) {
            double a1 = theta + i * step;
            double a2 = a1 + step;
            // Control points on the unit circle, tangent at a1 and a2, which are then scaled by
            // the radii, rotated by phi and moved to the centre.
            double c1x = Math.cos(a1) - k * Math.sin(a1);
            double c1y = Math.sin(a1) + k * Math.cos(a1);
            double c2x = Math.cos(a2) + k * Math.sin(a2);
            double c2y = Math.sin(a2) - k * Math.cos(a2);
            double ex = Math.cos(a2);
            double ey = Math.sin(a2);
            path.cubicTo(
                    (float) (cx + rxa * c1x * cos - rya * c1y * sin), (float) (cy + rxa * c1x * sin + rya * c1y * cos),
                    (float) (cx + rxa * c2x * cos - rya * c2y * sin), (float) (cy + rxa * c2x * sin + rya * c2y * cos),
                    (float) (cx + rxa * ex * cos - rya * ey * sin), (float) (cy + rxa * ex * sin + rya * ey * cos));
        }
    }
}
