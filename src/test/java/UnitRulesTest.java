/*
 * Checks the player's static rules: points turn into levels, levels and heals change the hit
 * points, and damage starts a blink timer and freezes the player at zero. A path node's cost and
 * position test is checked too. Hit points sit in one packed int, with current in the low 16 bits
 * and maximum in the high 16, which the two helpers split apart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The player's points, levels and hit points, which scripts change through ops 17, 29 and 30. */
public class UnitRulesTest {

    @Before
    public void newPlayer() {
        // Unit's fields are static and shared by every test, so each test starts from this state
        // whatever ran before it.
        Unit.score = 0;
        Unit.level = 1;
        Unit.frozen = false;
        Unit.hurtTimer = 0;
        Unit.resetHealth();
    }

    private static int current() {
        return Unit.hpPacked & 0xffff;
    }

    private static int maximum() {
        return Unit.hpPacked >> 16 & 0xffff;
    }

    @Test
    public void pointsRaiseALevelPerHundredAndTheHitPointsWithIt() {
        Unit.damage(5, 100);
        Unit.addScore(250);
        assertEquals(3, Unit.level);
        assertEquals(16, maximum());
        assertEquals("each level refills the hit points", 16, current());

        Unit.addScore(-1000);
        assertEquals("the score floors at 0", 0, Unit.score);
        assertEquals("levels are kept", 3, Unit.level);
    }

    @Test
    public void healingIsAPercentageCappedAtTheMaximum() {
        // The asserts fit a reset maximum of 12 and a heal of the given percent of its amount: 12
        // - 7 = 5, then 5 + 5 = 10, then 10 + 10 is capped at 12.
        Unit.damage(7, 100);
        Unit.hurtTimer = 0;
        Unit.heal(10, 50);
        assertEquals(10, current());
        Unit.heal(20, 50);
        assertEquals(12, current());

        Unit.frozen = true;
        // Maximum 12 in the high half, current 1 in the low half.
        Unit.hpPacked = 12 << 16 | 1;
        Unit.heal(10, 100);
        assertEquals("a player who is down is not healed", 1, current());
    }

    @Test
    public void damageFloorsAtZeroFreezesAndThenWaitsOutItsTimer() {
        Unit.damage(10, 50);
        assertEquals(7, current());
        assertEquals(30, Unit.hurtTimer);
        Unit.damage(10, 50);
        assertEquals("no damage while the blink timer runs", 7, current());

        Unit.hurtTimer = 0;
        Unit.damage(0, 100);
        assertEquals("nothing to take leaves the timer alone", 0, Unit.hurtTimer);
        assertFalse(Unit.frozen);

        Unit.damage(100, 100);
        assertEquals(0, current());
        assertTrue(Unit.frozen);
    }

    @Test
    public void aPathNodeCostsItsPathPlusTheDistanceLeft() {
        PathNode node = new PathNode(null, 3, 4, 5, 6, 1);
        assertEquals(11, node.totalCost);
        assertTrue(node.isAt(3, 4));
        assertFalse(node.isAt(4, 3));
    }
}
