package game;

/**
 * The built-in song tables and the colours of the fretboard lines. Song slot i has the song id
 * songIds[i], its chart in resource chartIds[i] and its audio in resource audioIds[i] (type bits
 * 0x0B000000: MIDI); builtIn[i] is nonzero when the song ships with the game. textIds are the
 * loading tips, each of the first six counted three times.
 */
public final class ColorPalette
{
    /**
     * The four song arrays are parallel: a song needs an entry at the same index in each.
     */
    static final int[] songIds = {1, 2};
    static final int[] builtIn = {1, 1};
    static final int[] chartIds = {0x03000510, 0x03000511};
    static final int[] audioIds = {0x0B000500, 0x0B000501};
    static final int[] textIds = {0x21FF01AC, 0x21FF01AD, 0x21FF01B2, 0x21FF0520, 0x21FF0521};
    // Beat lines, thickest (4 lines) to thinnest (1 line), each from its outer edge inwards.
    static final int[] beatLineColors0 = {0x404040, 0x808080, 0x808080, 0x404040};
    static final int[] beatLineColors1 = {0x404040, 0x909090, 0x404040};
    static final int[] beatLineColors2 = {0x505050, 0x505050};
    static final int[] beatLineColors3 = {0x606060};
    // Hold bars, from the far end of the board (8 lines) to the near end (4 lines).
    static final int[] barColors0 = {0x202020, 0x606060, 0xA0A0A0, 0xE0E0E0, 0xE0E0E0, 0xA0A0A0, 0x606060, 0x202020};
    static final int[] barColors1 = {0x202020, 0x808080, 0xE0E0E0, 0xFFFFFF, 0xE0E0E0, 0x808080, 0x202020};
    static final int[] barColors2 = {0x404040, 0xA0A0A0, 0xFFFFFF, 0xFFFFFF, 0xA0A0A0, 0x404040};
    static final int[] barColors3 = {0x404040, 0xC0C0C0, 0xFFFFFF, 0xC0C0C0, 0x404040};
    static final int[] barColors4 = {0x606060, 0xFFFFFF, 0xFFFFFF, 0x606060};
    // The same in star power blue.
    static final int[] starBarColors0 = {0x001830, 0x003060, 0x0060C0, 0x40A0FF, 0x40A0FF, 0x0060C0, 0x003060, 0x001830};
    static final int[] starBarColors1 = {0x001830, 0x0050A0, 0x40A0FF, 0xA0D0FF, 0x40A0FF, 0x0050A0, 0x001830};
    static final int[] starBarColors2 = {0x003060, 0x0080E0, 0xA0D0FF, 0xA0D0FF, 0x0080E0, 0x003060};
    static final int[] starBarColors3 = {0x003060, 0x40A0FF, 0xE0F0FF, 0x40A0FF, 0x003060};
    static final int[] starBarColors4 = {0x0050A0, 0xA0D0FF, 0xA0D0FF, 0x0050A0};
}
