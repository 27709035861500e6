/*
 * Checks that Cuboid orders its corners, parses block points from text, tests containment with
 * headroom above the top, and measures horizontal distance, centre and volume.
 */
package net.beltaza.koth;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CuboidTest {

    @Test
    void cornersPointsHeadroomDistanceAndSize() {
        Cuboid c = Cuboid.of("w", 4, 70, 0, 0, 64, -5);
        assertEquals(new Cuboid("w", 0, 64, -5, 4, 70, 0), c);
        // Spaces, commas and semicolons all separate; fractions floor, so 64.7 gives 64 and -0.5
        // gives -1.
        assertArrayEquals(new int[]{10, 64, -1}, Cuboid.point(" 10, 64.7;-0.5 "));
        for (String bad : new String[]{null, "", "1 2", "1 2 3 4", "1 a 3"}) assertNull(Cuboid.point(bad));
        // With y 64 to 70, STANDING accepts y below 72 and JUMPING accepts y below 73; x is
        // accepted below 5 (max 4 plus 1).
        assertTrue(c.contains("w", 4.9, 71.9, -5, Cuboid.STANDING));
        assertFalse(c.contains("w", 4.9, 72, -5, Cuboid.STANDING));
        assertTrue(c.contains("w", 0, 72.9, 0, Cuboid.JUMPING));
        assertFalse(c.contains("w", 0, 73, 0, Cuboid.JUMPING));
        assertFalse(c.contains("w", 5, 65, 0, Cuboid.JUMPING));
        assertFalse(c.contains("w", 0, 63.9, 0, Cuboid.JUMPING));
        assertFalse(c.contains("x", 1, 65, -1, Cuboid.STANDING));
        assertEquals(0, c.distance(4.9, -5));
        // Distance uses the box edge at max+1: x 6.5 is 1.5 past 5, z 0.5 is inside, so the result
        // is 1.5. For (-3, 5) it is 3 and 4, giving 5.
        assertEquals(1.5, c.distance(6.5, 0.5));
        assertEquals(5, c.distance(-3, 5));
        // The z range -5 to 0 has a centre of -2.5, which gives -3.
        assertEquals(-3, c.centreZ());
        // 100000 × 1 × 100000 is too big for an int, so volume is a long.
        assertEquals(10_000_000_000L, Cuboid.of("w", 0, 0, 0, 99_999, 0, 99_999).volume());
    }
}
