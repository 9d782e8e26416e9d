/*
 * Checks ShowText.parse, which turns & and § formatting codes and hex colours into a component
 * whose siblings are styled runs, and ShowText.melvoroGradient, which colours a text code point by
 * code point. Each test reads the siblings and compares their text, their RGB colour through
 * color() and their bold flag.
 */
package de.melvoro.startshow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.junit.jupiter.api.Test;

class ShowTextTest {
    /**
     * The part must carry a colour, because getColor() is dereferenced without a check; the
     * uncoloured case is tested with assertNull instead.
     */
    private static int color(Component part) {
        return part.getStyle().getColor().value();
    }

    @Test
    void legacyCodesSetColourAndFormatUntilReset() {
        // Upper-case §L acts like &l, and each code starts a new run, which gives the four runs
        // "Grün ", "fett", "gold" and " normal".
        List<Component> parts = ShowText.parse("&aGrün §Lfett&6gold&r normal").getSiblings();
        assertEquals(4, parts.size());
        assertEquals("Grün ", parts.get(0).getString());
        assertEquals(0x55FF55, color(parts.get(0)));
        assertFalse(parts.get(0).getStyle().isBold());
        assertEquals(0x55FF55, color(parts.get(1)));
        assertTrue(parts.get(1).getStyle().isBold());
        // A colour after a format keeps the format.
        assertEquals(0xFFAA00, color(parts.get(2)));
        assertTrue(parts.get(2).getStyle().isBold());
        // After &r the run has neither a colour nor bold left.
        assertEquals(Style.EMPTY, parts.get(3).getStyle());
    }

    @Test
    void hexColoursInBothForms() {
        // Both hex forms are used: &#RRGGBB, and §x followed by six &-prefixed digits, whose
        // letters may be upper or lower case. The &l in front makes the first hex run bold.
        List<Component> parts = ShowText.parse("&l&#FF00AAeins§x&0&0&f&F&0&0zwei").getSiblings();
        assertEquals("eins", parts.get(0).getString());
        assertEquals(0xFF00AA, color(parts.get(0)));
        assertTrue(parts.get(0).getStyle().isBold());
        assertEquals("zwei", parts.get(1).getString());
        assertEquals(0x00FF00, color(parts.get(1)));
    }

    @Test
    void unknownIncompleteAndTrailingCodesStayText() {
        // Every code here fails: z is no code letter, #12345 has only five digits, the §x sequence
        // breaks at g, and the final & has no code after it. The whole text therefore survives
        // unchanged.
        String text = "&zText &#12345 &x&g Ende &";
        assertEquals(text, ShowText.parse(text).getString());
        assertNull(ShowText.parse(text).getSiblings().get(0).getStyle().getColor());
    }

    @Test
    void gradientRunsThroughTheStopsPerCodePoint() {
        // The emoji takes two chars but counts as one code point, so three siblings come out for
        // the three glyphs.
        List<Component> glyphs = ShowText.melvoroGradient("A😀C", true).getSiblings();
        assertEquals(3, glyphs.size());
        assertEquals("😀", glyphs.get(1).getString());
        assertEquals(0x6BFC5C, color(glyphs.get(0)));
        assertEquals(0x44FD8C, color(glyphs.get(1)));
        assertEquals(0x2BFEE4, color(glyphs.get(2)));
        assertTrue(glyphs.get(2).getStyle().isBold());
    }
}
