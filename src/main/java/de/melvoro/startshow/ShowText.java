/*
 * Builds chat components from plain strings. It can add a bracketed prefix, color each character
 * along a five-stop gradient, or parse & and § codes into styles. melvoroMessage runs its text
 * through parse() before adding the prefix. parse() scans the string once, buffering text and
 * flushing it as a styled literal each time a code changes the style.
 */
package de.melvoro.startshow;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

public final class ShowText {

    private ShowText() {
    }

    public static MutableComponent melvoroMessage(String message) {
        // Gold is set on the parent component that parse() returns, so it colors only the parts
        // that carry no color code of their own.
        return Component.empty()
                .append(Component.literal("[").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal("Melvoro").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD))
                .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY))
                .append(parse(message).withStyle(ChatFormatting.GOLD));
    }

    /**
     * Color stops that gradientColor() blends between, from the first glyph to the last.
     */
    private static final int[] MELVORO_GRADIENT = new int[]{
            0x6BFC5C,
            0x50FC6A,
            0x44FD8C,
            0x37FDB5,
            0x2BFEE4
    };

    public static MutableComponent melvoroGradient(String text, boolean bold) {
        MutableComponent result = Component.empty();
        if (text == null || text.isEmpty()) {
            return result;
        }
        // Counts code points, so a surrogate pair is one glyph and one gradient step.
        int visible = Math.max(1, text.codePointCount(0, text.length()));
        int position = 0;
        for (int offset = 0; offset < text.length(); ) {
            int codePoint = text.codePointAt(offset);
            String glyph = new String(Character.toChars(codePoint));
            // t runs from 0 at the first glyph to 1 at the last; for "ABC" it is 0, 0.5 and 1, and
            // a single glyph gets 0.
            double t = visible <= 1 ? 0.0D : (double) position / (double) (visible - 1);
            int rgb = gradientColor(t);
            Style style = Style.EMPTY.withColor(TextColor.fromRgb(rgb)).withBold(bold);
            result.append(Component.literal(glyph).withStyle(style));
            offset += Character.charCount(codePoint);
            position++;
        }
        return result;
    }

    private static int gradientColor(double t) {
        double clamped = Math.max(0.0D, Math.min(1.0D, t));
        // Maps t onto the gaps between stops. For example, t 0.5 gives scaled 2.0, so left is 2,
        // right is 3 and f is 0, which yields exactly the third stop. At t 1 both left and right
        // are 4.
        double scaled = clamped * (MELVORO_GRADIENT.length - 1);
        int left = Math.min(MELVORO_GRADIENT.length - 1, (int) Math.floor(scaled));
        int right = Math.min(MELVORO_GRADIENT.length - 1, left + 1);
        double f = scaled - left;
        int a = MELVORO_GRADIENT[left];
        int b = MELVORO_GRADIENT[right];
        // Each channel is blended on its own and rounded, then packed back into 0xRRGGBB.
        int r = (int) Math.round(((a >> 16) & 0xFF) * (1.0D - f) + ((b >> 16) & 0xFF) * f);
        int g = (int) Math.round(((a >> 8) & 0xFF) * (1.0D - f) + ((b >> 8) & 0xFF) * f);
        int bl = (int) Math.round((a & 0xFF) * (1.0D - f) + (b & 0xFF) * f);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Übersetzt klassische &-Farbcodes in echte Component-Stile.
     * Zusätzlich werden §-Codes und Hex-Farben unterstützt:
     * §#FF00AA Text, &#FF00AA Text oder &x&F&F&0&0&A&A Text.
     */
    public static MutableComponent parse(String input) {
        MutableComponent result = Component.empty();
        if (input == null || input.isEmpty()) {
            return result;
        }

        StringBuilder current = new StringBuilder();
        Style style = Style.EMPTY;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // A code character in last position has nothing after it and stays as text.
            if ((c == '&' || c == '§') && i + 1 < input.length()) {
                if (input.charAt(i + 1) == '#' && i + 7 < input.length()) {
                    String hex = input.substring(i + 2, i + 8);
                    if (isHex(hex)) {
                        append(result, current, style);
                        style = style.withColor(TextColor.fromRgb(Integer.parseInt(hex, 16)));
                        // Together with the loop increment, this skips all eight characters of
                        // &#RRGGBB.
                        i += 7;
                        continue;
                    }
                }

                if (input.charAt(i + 1) == 'x' || input.charAt(i + 1) == 'X') {
                    String hex = readLegacyHex(input, i);
                    if (hex != null) {
                        append(result, current, style);
                        style = style.withColor(TextColor.fromRgb(Integer.parseInt(hex, 16)));
                        // &x plus six marker-digit pairs is 14 characters, consumed by this 13 and
                        // the loop increment.
                        i += 13;
                        continue;
                    }
                }

                // Lowercased so upper-case codes work too. For an unknown code, the & stays as
                // text and the next character is read normally.
                ChatFormatting formatting = ChatFormatting.getByCode(Character.toLowerCase(input.charAt(i + 1)));
                if (formatting != null) {
                    append(result, current, style);
                    if (formatting == ChatFormatting.RESET) {
                        style = Style.EMPTY;
                    } else if (formatting.isColor()) {
                        // Only the color is replaced, so bold or italic set earlier stay on until
                        // &r resets to an empty style.
                        style = style.withColor(formatting);
                    } else {
                        style = style.applyFormat(formatting);
                    }
                    i++;
                    continue;
                }
            }
            current.append(c);
        }

        append(result, current, style);
        return result;
    }

    /**
     * Skips empty runs, so adjacent codes add no empty components, and clears the buffer for the
     * next run.
     */
    private static void append(MutableComponent result, StringBuilder current, Style style) {
        if (!current.isEmpty()) {
            result.append(Component.literal(current.toString()).withStyle(style));
            current.setLength(0);
        }
    }

    // Liest das Format &x&R&R&G&G&B&B ab der Position start.
    private static String readLegacyHex(String input, int start) {
        // Markers sit at start+2 through start+12 and digits at start+3 through start+13, so the
        // last digit's index must be inside the string.
        if (start + 13 >= input.length()) {
            return null;
        }
        StringBuilder hex = new StringBuilder(6);
        for (int n = 0; n < 6; n++) {
            int marker = start + 2 + n * 2;
            int digit = marker + 1;
            char markerChar = input.charAt(marker);
            // Each marker may be & or §, and both kinds can be mixed in one code.
            if (markerChar != '&' && markerChar != '§') {
                return null;
            }
            char digitChar = input.charAt(digit);
            if (Character.digit(digitChar, 16) == -1) {
                return null;
            }
            hex.append(digitChar);
        }
        return hex.toString();
    }

    private static boolean isHex(String value) {
        // Needs exactly six characters that Character.digit accepts in base 16, in either case, so
        // Integer.parseInt can read them.
        if (value == null || value.length() != 6) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (Character.digit(value.charAt(i), 16) == -1) {
                return false;
            }
        }
        return true;
    }
}
