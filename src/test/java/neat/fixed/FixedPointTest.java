/*
 * Checks FixedPoint decimal parsing and printing, chained arithmetic with comparisons, and sine,
 * cosine and hypot. The parse helper takes a fresh pooled point from obtain.
 */
package neat.fixed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import neat.util.PooledText;

class FixedPointTest {

    static FixedPoint parse(String text) {
        return FixedPoint.obtain().parse(PooledText.of(text));
    }

    @Test
    void parsesAndPrintsDecimals() {
        assertEquals("-2.25", parse("-2.25").toString());
        // Parsing overwrites the 7 that the point already held.
        assertEquals("1.5", FixedPoint.fromInt(7).parse(PooledText.of("1.5")).toString());
        assertEquals("3.14", FixedPoint.PI.toText(2).toString());
    }

    @Test
    void computesAndCompares() {
        // 3 × 0.5 + 1 = 2.5; integerValue truncates this to 2, and the reciprocal 0.4 prints
        // without trailing zeros even when 3 digits are allowed.
        FixedPoint x = FixedPoint.fromInt(3).multiply(parse("0.5")).addLong(1);
        assertEquals("2.5", x.toString());
        assertTrue(x.isGreaterThan(2L));
        assertTrue(x.isLessThan(FixedPoint.fromInt(3)));
        assertEquals(2L, x.integerValue());
        assertEquals("0.4", FixedPoint.copyOf(x).reciprocal().toText(3).toString());
    }

    @Test
    void computesTrigAndHypot() {
        assertEquals(1.0, FixedPoint.copyOf(FixedPoint.HALF_PI).sin().toDouble(), 1e-4);
        assertEquals(-1.0, FixedPoint.copyOf(FixedPoint.PI).cos().toDouble(), 1e-4);
        // A 3-4-5 triangle, so the result prints as the bare integer 5.
        assertEquals("5", FixedPoint.obtain().hypot(FixedPoint.fromInt(3), FixedPoint.fromInt(4)).toText(3).toString());
    }
}
