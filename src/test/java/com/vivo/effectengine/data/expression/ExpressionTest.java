package com.vivo.effectengine.data.expression;

import android.os.SystemClock;

import com.vivo.effectengine.EngineTest;
import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.facade.BaseKeyguardFacade;

import org.junit.Test;

import java.io.File;

import app.engine.data.DoubleVariable;
import app.engine.data.NumberVariable;
import app.engine.data.StringVariable;
import app.engine.data.VariableStore;
import util.EngineUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The theme expression language and the Var element (J22). */
public class ExpressionTest extends EngineTest {
    private final VariableStore vars = new VariableStore();

    private double num(String text) {
        return Expression.build(text, null).evaluate(vars);
    }

    private String str(String text) {
        return Expression.build(text, null).evaluateStr(vars);
    }

    // Each kind of expression built from text and evaluated against a VariableStore.
    @Test
    public void buildsEachKind() {
        new DoubleVariable("w", vars).setValue(1080);
        new DoubleVariable("w", "old_value", vars).setValue(7);
        new StringVariable("s", vars).setValue("abc");
        new StringVariable("n", vars).setValue("42");
        vars.createArray("arr", 3, double.class);
        new NumberVariable("arr", vars).setValue(2, 9.0);

        assertEquals(12.5, num("12.5"), 0);
        assertEquals("3", str("3.0"));
        assertEquals(1080, num("#w"), 0);
        assertEquals(-1080, num("-#w"), 0);
        assertEquals(7, num("#w.old_value"), 0); // scope.name
        assertEquals(0, num("#missing"), 0);
        assertTrue(Expression.build("#missing", null).isNull(vars));
        assertFalse(Expression.build("#w", null).isNull(vars));
        assertEquals("abc", str("@s"));
        assertEquals(42, num("@n"), 0);
        assertEquals(9, num("#arr[1 + 1.5]"), 0); // the index is truncated
        assertEquals(0, num("#arr[0]"), 0);

        for (String bad : new String[] {"", "  ", "foo(1)", "1 +", "(1", "'abc", "#", "1 2", "#arr[1"}) {
            assertNull(bad, Expression.build(bad, null));
        }
    }

    // J22: binary operators from the weakest (||, &&, == !=, < <= > >=, + -, * / %) to unary - and !, left to right; functions.
    @Test
    public void operatorsPrecedenceAndFunctions() {
        new DoubleVariable("w", vars).setValue(1080);
        new StringVariable("s", vars).setValue("abc");
        String[][] cases = {{"1 + 2 * 3", "7"}, {"(1 + 2) * 3", "9"}, {"10 - 4 - 3", "3"}, {"8 / 2 / 2", "2"}, {"7 % 4", "3"},
                {"-2 * 3", "-6"}, {"2 + 3 == 5", "1"}, {"1 < 2 == 1", "1"}, {"1 + 2 >= 3", "1"}, {"3 <= 2", "0"}, {"1 != 1", "0"},
                {"1 < 2 && 2 > 3", "0"}, {"1 || 0 && 0", "1"}, {"!(1 == 1)", "0"}, {"!0", "1"},
                {"'Battery ' + #w / 13.5 + '%'", "Battery 80%"}, {"'a' + 1", "a1"}, {"1 + 2", "3"},
                {"@s == 'abc'", "1"}, {"@s != 'abd'", "1"}, {"@s == 'ab'", "0"},
                {"min(3, 1, 2)", "1"}, {"max(#w, 2000)", "2000"}, {"abs(-4)", "4"}, {"int(-2.7)", "-2"}, {"int(2.7)", "2"},
                {"min(1 + 1, 3) * 2", "4"}, {"ifelse(#w > 1000, 'big', 'small')", "big"}, {"ifelse(0, 1, 2)", "2"}};
        for (String[] c : cases) {
            assertEquals(c[0], c[1], str(c[0]));
        }
    }

    // J22: a Var follows its expression and fires its Trigger on a change of at least threshold, publishing
    // name.old_value; a Var with persist keeps what a command gave it across loads; VariableAnimation animates a Var.
    @Test
    public void varTriggerPersistAndAnimation() throws Exception {
        File zip = themeZip("manifest.xml", "<Lockscreen screenWidth=\"1080\" useVariableUpdater=\"none\">"
                + "<Var name=\"level\" expression=\"#input\" threshold=\"10\"><Trigger><VariableCommand name=\"fired\" expression=\"#fired + 1\"/>"
                + "<VariableCommand name=\"p\" expression=\"#level\"/><VariableCommand name=\"q\" expression=\"#level\"/></Trigger></Var>"
                + "<Var name=\"p\" expression=\"1\" persist=\"true\"/><Var name=\"q\" expression=\"1\"/>"
                + "<Var name=\"anim\"><VariableAnimation><Item time=\"0\" value=\"0\"/><Item time=\"1000\" value=\"100\"/></VariableAnimation></Var>"
                + "</Lockscreen>");
        BaseKeyguardFacade facade = facade();
        facade.getKeyguardView(zip.getAbsolutePath());
        EngineWidgetRoot root = root(facade);
        long start = SystemClock.elapsedRealtime();
        assertTrue(root.getVariables().isTracked("input"));
        assertFalse(root.getVariables().isTracked("anim"));
        // the render thread ticks the root too, holding the root's lock as this does
        synchronized (root) {
            for (int input : new int[] {5, 9, 25, 26}) {
                EngineUtils.setNumberValue("input", root.getVariables(), (double) input);
                root.tick(start + input);
            }
            assertEquals(26, root.getVariableNumber("level"), 0);
            assertEquals(25, EngineUtils.getNumberValue("level", "old_value", root.getVariables()), 0);
            assertEquals(1, root.getVariableNumber("fired"), 0); // only 9 -> 25 moved by 10 or more
            assertEquals(25, root.getVariableNumber("p"), 0);
            root.tick(start + 500);
            assertEquals(50, root.getVariableNumber("anim"), 0);
        }

        // loaded again, the Var with persist starts from its stored value, the other from its expression
        facade = facade();
        facade.getKeyguardView(zip.getAbsolutePath());
        root = root(facade);
        assertEquals(25, root.getVariableNumber("p"), 0);
        assertEquals(1, root.getVariableNumber("q"), 0);
    }
}
