/*
 * Tests the script interpreter and the rules under it on the first map of one new game. The run
 * helper encodes commands as byte arrays, installs them as the greeter's first script and waits
 * until the canvas's own loop has taken the greeter off the script queue. Variables and flags are
 * named from 1, so variable n is stored at index n - 1. The other tests check path finding and the
 * order of the drawing list, and evaluate a standalone mover's rule comparisons directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the scripts, on the first map of a new game. */
public class ScriptRulesTest {

    /**
     * One game is shared by every test in the class, so variables, flags and object positions set
     * by one test stay for the next, whose order JUnit does not fix.
     */
    @BeforeClass
    public static void newGame() throws Exception {
        Emulator.newGame();
    }

    /** Runs commands as the greeter's script, through the canvas's own loop. */
    private static void run(int[]... commands) throws Exception {
        // Each int is narrowed to a byte, so values from 0x80 up become negative bytes, as the
        // canvas reads them.
        Object[] script = new Object[commands.length];
        for (int i = 0; i < commands.length; i++) {
            script[i] = new byte[commands[i].length];
            for (int j = 0; j < commands[i].length; j++) {
                ((byte[]) script[i])[j] = (byte) commands[i][j];
            }
        }
        final GridMover greeter = GameCanvas2.gridMovers[0];
        // Overwriting script 0 of object 0 gives the commands a real owner, which the
        // owner-relative operands read (its column is 2).
        greeter.scripts[0] = script;
        GameCanvas2.queueScript(greeter);
        // The queue no longer holding the greeter marks the end of the script; the loop polls
        // every 25 ms for up to 10 s.
        Emulator.waitFor("the script to end", new Emulator.Condition() {
            public boolean holds() {
                try {
                    return !((Vector) Emulator.field("scriptQueue")).contains(greeter);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
    }

    /**
     * Encodes "variable = value": opcode 0x96, operation 0x40 (assign), the variable number,
     * operand kind 0x80 (a literal), a sign byte of 0x80 for negatives and the magnitude in one
     * byte, so set(6, -5) gives {0x96, 0x40, 0, 6, 0x80, 0x80, 5}.
     */
    private static int[] set(int variable, int value) {
        return new int[] { 0x96, 0x40, 0, variable, 0x80, value < 0 ? 0x80 : 0, Math.abs(value) };
    }

    private static boolean flag(int bit) {
        // Flag n is bit n % 8 of byte n / 8; flag 9, for example, is bit 1 of bitFlags[1].
        return (GameCanvas2.bitFlags[bit / 8] >> bit % 8 & 1) != 0;
    }

    @Test
    public void pathsGoAroundWallsAndTheClosedGateLeavesNone() {
        // Column 12 is walled from row 13 to 18, so the path from (10,16) to (14,16) must leave
        // row 16. The shortest detour, by row 19, is 3 steps down, 4 across and 3 up, which is 10
        // steps.
        Enumeration path = GameCanvas2.findPath(10, 16, 14, 16, 0, false);
        int x = 10, y = 16, steps = 0;
        while (path.hasMoreElements()) {
            PathNode node = (PathNode) path.nextElement();
            assertEquals("one tile a step", 1, Math.abs(node.x - x) + Math.abs(node.y - y));
            assertFalse("not through the wall", node.x == 12 && node.y >= 13 && node.y <= 18);
            x = node.x;
            y = node.y;
            steps++;
        }
        assertEquals(14, x);
        assertEquals(16, y);
        assertTrue("the wall reaches down to row 18", steps >= 10);

        // The closed gate separates (4,4) from (4,20), so no path is returned at all.
        assertNull(GameCanvas2.findPath(4, 4, 4, 20, 0, false));
    }

    @Test
    public void variableOperations() throws Exception {
        // The operation bits, traced from 7: 0x04 adds 3 to give 10, 0x08 subtracts 2 to give 8,
        // 0x10 multiplies by 3 to give 24, 0x20 divides by 5 to give 4 in integer division, and no
        // bit takes 4 modulo 3 to give 1.
        run(set(5, 7), new int[] { 0x96, 0x04, 0, 5, 0x80, 0, 3 });
        assertEquals(10, GameCanvas2.variables[4]);
        run(new int[] { 0x96, 0x08, 0, 5, 0x80, 0, 2 });
        assertEquals(8, GameCanvas2.variables[4]);
        run(new int[] { 0x96, 0x10, 0, 5, 0x80, 0, 3 });
        assertEquals(24, GameCanvas2.variables[4]);
        run(new int[] { 0x96, 0x20, 0, 5, 0x80, 0, 5 });
        assertEquals(4, GameCanvas2.variables[4]);
        run(new int[] { 0x96, 0x00, 0, 5, 0x80, 0, 3 });
        assertEquals("no operation bit is modulo", 1, GameCanvas2.variables[4]);

        // Operand kind 0x10 reads another variable, here variable 6 (-5). Kind 0x04 with 0x81, 0
        // reads a property of the script's owner, here its column, 2.
        run(set(6, -5), new int[] { 0x96, 0x40, 0, 7, 0x10, 0, 6 }, new int[] { 0x96, 0x40, 0, 8, 0x04, 0x81, 0 });
        assertEquals(-5, GameCanvas2.variables[5]);
        assertEquals("from another variable", -5, GameCanvas2.variables[6]);
        assertEquals("the owner's column", 2, GameCanvas2.variables[7]);

        // Operation bit 0x01 makes the target indirect: variable 9 holds 10, so 3 lands in
        // variable 10, index 9.
        run(set(9, 10), new int[] { 0x96, 0x41, 0, 9, 0x80, 0, 3 });
        assertEquals("through variable 9, which holds the index", 3, GameCanvas2.variables[9]);

        // Bit 0x02 takes a range of two variable numbers, 11 to 13, and writes every variable
        // after the lower bound, so 12 and 13 get 4 and 11 stays 0.
        run(new int[] { 0x96, 0x42, 0, 11, 0, 13, 0x80, 0, 4 });
        assertEquals("the range leaves its lower bound", 0, GameCanvas2.variables[10]);
        assertEquals(4, GameCanvas2.variables[11]);
        assertEquals(4, GameCanvas2.variables[12]);
    }

    @Test
    public void flagModes() throws Exception {
        // Flag command 0x8C modes: 0x08 sets, 0x04 toggles, 0x00 clears; the third run toggles
        // flag 3 on again before clearing it.
        run(new int[] { 0x8C, 0x08, 0, 3 });
        assertTrue(flag(3));
        run(new int[] { 0x8C, 0x04, 0, 3 });
        assertFalse("toggled", flag(3));
        run(new int[] { 0x8C, 0x04, 0, 3 }, new int[] { 0x8C, 0x00, 0, 3 });
        assertFalse("cleared", flag(3));

        // The range bit 0x02 works as for variables: bounds 4 and 6 set flags 5, 6 and 7 and leave
        // 4.
        run(new int[] { 0x8C, 0x0A, 0, 4, 0, 6 });
        assertFalse(flag(4));
        assertTrue(flag(5) && flag(6) && flag(7));

        // The indirect bit 0x01 names the flag by variable 20's value, 9.
        run(set(20, 9), new int[] { 0x8C, 0x09, 0, 20 });
        assertTrue("the flag named by variable 20", flag(9));
    }

    /** Whether "if" falls through to the next command instead of jumping past it. */
    private static boolean holds(int... condition) throws Exception {
        // The command is 0xC8, the condition bytes, then 2, which is how far a false condition
        // jumps. The third command, setting variable 31 to 1, is therefore reached only when the
        // condition holds.
        int[] test = new int[condition.length + 2];
        test[0] = 0xC8;
        System.arraycopy(condition, 0, test, 1, condition.length);
        test[test.length - 1] = 2;
        run(set(31, 0), test, set(31, 1));
        return GameCanvas2.variables[30] == 1;
    }

    @Test
    public void conditionsOfIf() throws Exception {
        // Sets variables 30 and 32 to 5 and flag 2, the values the conditions below compare
        // against.
        run(set(30, 5), set(32, 5), new int[] { 0x8C, 0x08, 0, 2 });
        // Comparison codes, tested against variable 30 = 5: 0x80 is ==, 0x40 is >, 0x20 is <, 0x10
        // is >=, 0x08 is <=, and any other code is !=. Kind 0x81 compares with a variable instead
        // of a literal.
        assertTrue(holds(0x20, 0, 30, 0x80, 0, 5));
        assertFalse(holds(0x20, 0, 30, 0x80, 0, 4));
        assertTrue(holds(0x20, 0, 30, 0x40, 0, 4));
        assertFalse(holds(0x20, 0, 30, 0x40, 0, 5));
        assertTrue(holds(0x20, 0, 30, 0x20, 0, 6));
        assertFalse(holds(0x20, 0, 30, 0x20, 0, 5));
        assertTrue(holds(0x20, 0, 30, 0x10, 0, 5));
        assertFalse(holds(0x20, 0, 30, 0x10, 0, 6));
        assertTrue(holds(0x20, 0, 30, 0x08, 0, 5));
        assertFalse(holds(0x20, 0, 30, 0x08, 0, 4));
        assertTrue("any other code is !=", holds(0x20, 0, 30, 0x00, 0, 4));
        assertFalse(holds(0x20, 0, 30, 0x00, 0, 5));
        assertTrue("compared with variable 32", holds(0x20, 0, 30, 0x81, 0, 32));

        // Condition 0x40 tests a flag: a last byte of 0 needs the flag set, and 1 needs it clear.
        assertTrue(holds(0x40, 0, 2, 0));
        assertFalse(holds(0x40, 0, 2, 1));
        assertTrue("flag 15 must be clear", holds(0x40, 0, 15, 1));
    }

    @Test
    public void aMovedObjectKeepsTheDrawingOrder() throws Exception {
        // The nurse stands on the lower layer at the top of the map: last in the drawing list.
        final GridMover nurse = GameCanvas2.gridMovers[4];
        // The two commands move the nurse so that it ends at row 21, posY 21 << 4 = 336. Moving it
        // must re-sort the drawing list so that depths still descend.
        run(new int[] { 2, 0x21, 0, 4, 0, 20, 20 }, new int[] { 2, 0x05, 0, 4, 0, 0, 1 });
        Emulator.waitFor("the step down", new Emulator.Condition() {
            public boolean holds() {
                return nurse.posY == 21 << 4;
            }
        });
        Renderable[] order = (Renderable[]) Emulator.field("renderables");
        for (int i = 1; i < order.length; i++) {
            assertTrue("descending depths", order[i - 1].getDepth() >= order[i].getDepth());
        }
    }

    @Test
    public void comparisonsOfRules() throws Exception {
        // A standalone mover whose rule 0 has action bit 0x20, a comparison of variable 40 (index
        // 39) with 5. The cases are op, value and expected activity: op 0 is >, 1 <, 2 >=, 3 <=, 4
        // == and 5 !=.
        GridMover mover = new GridMover(1, 20, 20, (byte) 200);
        mover.spriteSheets[0] = -1;
        mover.actionMasks[0] = 0x20;
        mover.compareIndex[0] = 40;
        mover.compareValue[0] = 5;
        int[][] cases = { { 0, 6, 1 }, { 0, 5, 0 }, { 1, 4, 1 }, { 1, 5, 0 }, { 2, 5, 1 }, { 2, 4, 0 },
                { 3, 5, 1 }, { 3, 6, 0 }, { 4, 5, 1 }, { 4, 4, 0 }, { 5, 4, 1 }, { 5, 5, 0 } };
        for (int i = 0; i < cases.length; i++) {
            mover.compareOp[0] = (byte) cases[i][0];
            GameCanvas2.variables[39] = (short) cases[i][1];
            mover.evaluateRules();
            assertEquals("op " + cases[i][0] + " with " + cases[i][1], cases[i][2] == 1,
                    ((Boolean) Emulator.moverField(mover, "active")).booleanValue());
        }

        // Adding bit 0x80 also requires flag 12, which is clear, so the rule fails although 5 ==
        // 5.
        mover.actionMasks[0] = (byte) 0xA0;
        mover.bitIndexA[0] = 12;
        GameCanvas2.variables[39] = 5;
        mover.compareOp[0] = 4;
        mover.evaluateRules();
        assertFalse("flag 12 is also needed", ((Boolean) Emulator.moverField(mover, "active")).booleanValue());

        mover.actionMasks[0] = 0x20;
        // 300 does not fit a byte; the comparison must still match it, up to 13-bit values.
        mover.compareValue[0] = 300;
        GameCanvas2.variables[39] = 300;
        mover.evaluateRules();
        assertTrue("13-bit values", ((Boolean) Emulator.moverField(mover, "active")).booleanValue());
        // Takes the mover out of the canvas's drawing list, so the other tests in this JVM don't
        // meet it there.
        GameCanvas2.removeRenderable(mover);
    }
}
