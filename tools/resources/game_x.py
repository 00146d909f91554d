"""Writes game x's resources (package game) into src/main/resources/x/, as "/" + hex files
(unnamed.Launcher.getResourceAsStream maps the game's "/<hex>" to "/x/<hex>").

Placeholders only: images are one plain colour at the sizes the game lays out on a 240x320 screen,
strings are short labels, sounds a few MIDI notes, fonts plain boxes, animations coloured boxes.
Run from anywhere: python3 tools/resources/game_x.py

Formats as GameEngine reads them (besides those in common.py):
- layout (game.Layout): s16 width, s16 height, int duration, s16 layer count, per layer a type byte,
  one header byte (SpriteBase), the layer's data; Bounds (6): s16 count, per keyframe int time,
  s16 x, s16 y, u8 flags, pad, s16 w, s16 h, u8 enabled, pad; FrameTimeTable (5): s16 n, n ints.
- /25a (loadTables) and /25b + bank (ensureBlock): the animation tables AnimatedSprite plays, see below.
- chart (readHeader, loadChart): u8 difficulties, u8 rows, (rows * difficulties + 1) ints = section
  sizes; section 0 = u16le ticks per beat, u16le beats, u16le tempo count, u24le tempos
  (microseconds per beat), u16le tempo index per beat; section 1 + game * 3 + level = notes:
  u24le tick, s8 lane (0-3, 7 = star phrase), u16le length in ticks, ended by u24le 0xFFFFFF.
"""

import os
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from common import (LOCALE_BANK, PACKED, T_FONT, T_IMAGE, T_LIST, T_MIDI, T_STRING, _vlq, bank,
                    file_name, font, i32, index, int_list, midi, png, rid, u8, utf8, write)

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "src", "main",
                   "resources", "x")

T_DATA = T_FONT   # type 3: layouts, animation tables, font metrics, charts (plain files)
T_WAV = 0xE    # audio/x-wav, only the server stand-in reads it
LIST_BANK = 0x18
LOCALES = [("en", "English", 0x19), ("de", "Deutsch", 0x1A)]   # (name, label, string bank)
ITEM_BANK = 0x07   # itemKey: image code c is entry 0x26D + c of bank /7 (tableA[0] covers all)
ITEM_BASE = 0x26D


def s8(v):
    return struct.pack(">b", v)


def s16(v):
    return struct.pack(">h", v)


def le(v, n):
    return v.to_bytes(n, "little")


def text(entry):
    return rid(T_STRING, entry, LOCALE_BANK)


# ---------------------------------------------------------------- strings of the locale banks
# entry: (English, German or None = English) -- reader and meaning in the comment
STRINGS = {
    0x101: ("Easy", "Leicht"),         # columnIndex 0 (46 menu, chart row), results hpLabel
    0x102: ("Medium", "Mittel"),       # columnIndex 1; also the 60% item of the volume list (54)
    0x103: ("Hard", "Schwer"),         # columnIndex 2
    0x104: ("Lead", "Lead"),           # activeTrack 0 (song list choice, results expLabel)
    0x105: ("Rhythm", "Rhythmus"),     # activeTrack 1 (four lanes)
    0x106: ("Bass", "Bass"),           # activeTrack 2 (four lanes)
    0x110: ("Award!", "Preis!"),       # state 106 title
    0x15A: ("Style A", "Stil A"), 0x160: ("Style B", "Stil B"),  # state 51 labels (cursorA)
    0x15B: ("New look 1", None), 0x15C: ("New look 2", None),   # states 52, 108 (config slot)
    0x15D: ("New look 3", None), 0x15E: ("New look 4", None),
    0x161: ("New stage 1", None), 0x162: ("New stage 2", None),  # states 53, 109
    0x163: ("New stage 3", None), 0x164: ("New stage 4", None),
    0x177: ("About", "Info"),          # help menu (61) -> 27
    0x17A: ("Off", "Aus"),             # toggles; volume list: mute
    0x17B: ("Main menu", "Hauptmenue"),   # pause menu (29): asks, then the main menu (18)
    0x17C: ("%0 note streak!", "%0 Noten am Stueck!"),  # in-game messages 0..8 (buttonLabels2)
    0x203: ("Star power ready", "Sternkraft bereit"),
    0x192: ("Press 0 to use", "0 zum Einsetzen"),
    0x1AA: ("Star power full", "Sternkraft voll"),
    0x1D7: ("Not enough power", "Zu wenig Kraft"),
    0x184: ("Star power!", "Sternkraft!"),
    0x1EE: ("Song complete", "Song geschafft"),
    0x1C0: ("Hold lost", "Halten verloren"),
    0x1CF: ("Miss", "Daneben"),
    0x17D: ("Volume", "Lautstaerke"),  # pause menu / options -> 54
    0x17E: ("Loading", "Lade"),        # loading pages and dots
    0x185: ("The demo plays are used up.", None),       # creditsText2 (33)
    0x187: ("by", "von"),              # state 104: title, by, artist
    0x188: ("Restart", "Neustart"),    # pause menu: the song again from its start (100)
    0x189: ("Download it now?", None),  # song prompts (103)
    0x18A: ("Resume in %0", "Weiter in %0"),   # state 111 countdown
    0x18B: ("Leaderboards", "Bestenlisten"),   # main menu -> 19
    0x18F: ("Getting the song", None),  # download page texts
    0x1E5: ("Getting the full song", None),
    0x193: ("Song list", "Songliste"),   # pause menu: asks, then the song list (47)
    0x195: ("Low", "Leise"),           # volume 40
    0x19A: ("HQ audio is not supported here.", None),   # options: HQ cache prompt (cache off)
    0x204: ("Empty the HQ audio cache?", None),   # (cache on) -> 24, which empties it
    0x19D: ("Vibration", "Vibration"),  # options toggle
    0x19F: ("How to play", "Spielhilfe"),   # pause menu, help menu -> 25
    0x1A3: ("Please turn your phone.", None),   # orientation notice
    0x1AB: ("Local", "Lokal"),         # leaderboard of no table number
    0x1AC: ("Hit %0s, %1s and %2s as the notes pass.", None),   # tips (ColorPalette.textIds)
    0x1AD: ("Hold %0s, %1s or %2s for long notes.", None),
    0x1B2: ("Four lanes: also %0s, %1s and %2s.", None),
    0x520: ("Star notes fill your star power.", None),
    0x521: ("Keep a streak for a bigger multiplier.", None),
    0x1B7: ("This song is not available.", None),   # song prompts
    0x24D: ("Get the HQ version", None),
    0x1BA: ("OK", "OK"),               # soft key labels
    0x257: ("Back", "Zurueck"),
    0x1C9: ("Menu", "Menue"),
    0x1BB: ("Progress: ", "Fortschritt: "),   # results labels (setTitle)
    0x1BC: ("Notes: ", "Noten: "),
    0x1CC: ("Score: ", "Punkte: "),
    0x1FF: ("Streak: ", "Serie: "),
    0x1C2: ("Download this song?", None),   # state 63 prompt
    0x1C6: ("Download", "Download"),   # download page title
    0x1CB: ("Demo", "Demo"),           # demo prompt title
    0x1CD: ("Upload scores", "Punkte senden"),   # main menu -> 50
    0x1CE: ("Connect to the network?", None),    # network prompt
    0x20E: ("Online", "Online"),
    0x1D0: ("Results", "Ergebnis"),    # state 103 title
    0x245: ("Song failed", "Nicht geschafft"),   # state 102 title
    0x1DB: ("New look", "Neuer Look"),  # state 108 title
    0x1D4: ("New stage", "Neue Buehne"),  # state 109 title
    0x1DD: ("Cheats", "Cheats"),       # main/pause menu -> 56
    0x1E3: ("Buy the full game for all songs.", None),   # footerText3 (34)
    0x1E9: ("HQ audio cache", "HQ-Speicher"),   # options -> 24
    0x1EF: ("Song", "Song"),           # song prompt title
    0x1F0: ("Reset progress", "Zuruecksetzen"),   # options -> 62
    0x224: ("Erase all progress?", None),
    0x1F3: ("Get more songs", "Mehr Songs"),   # levelName: main menu (upsell) -> 35
    0x1F4: ("Sync", "Sync"),           # main menu -> 57
    0x1F5: ("Customize", "Anpassen"),  # main menu -> 51
    0x1F9: ("Sound", "Ton"),           # options toggle (startsWith)
    0x1FA: ("Press OK to start", "OK zum Start"),   # state 100 footer
    0x200: ("High", "Laut"),           # volume 80
    0x202: ("Play demo", "Demo spielen"),   # demo main menu -> 55
    0x211: ("Tips", "Tipps"),          # read by loadStrings
    0x21A: ("Locked", "Gesperrt"),     # song list / leaderboard of a locked song
    0x21D: ("My scores", "Meine Punkte"),   # readEntries: the player's own table
    0x21E: ("Demo over", "Demo vorbei"),   # state 33 title
    0x21F: ("Help & About", "Hilfe & Info"),   # main menu -> 61
    0x221: ("Demo: %0s plays.|%1s seconds per song.", None),   # creditsText (31)
    0x222: ("Max", "Max"),             # volume 100
    0x22A: ("The demo time is up.", None),   # legalText
    0x22B: ("Options", "Optionen"),    # main/pause menu -> 22
    0x22E: ("No scores yet", "Noch keine Punkte"),   # leaderboard
    0x230: ("On", "An"),
    0x231: ("Get the full game", None),   # scoreText (Glu-Wap-Type 2)
    0x232: ("No", "Nein"),             # dialog buttons (30, 63)
    0x23F: ("Yes", "Ja"),
    0x233: ("Quit the game?", "Spiel beenden?"),   # exit prompt
    0x234: ("Quit this song?", "Song beenden?"),
    0x23A: ("Your name", "Dein Name"),   # name entry (48)
    0x23B: ("Exit", "Ende"),           # main menu: last row
    0x23C: ("4", None), 0x207: ("5", None), 0x246: ("6", None),   # controlTable 0-5 (lane keys)
    0x20D: ("1", None), 0x20C: ("2", None), 0x20A: ("3", None),   # controlTable 6-8
    0x1A1: ("*", None), 0x1E8: ("#", None),                       # controlTable 9-10
    0x242: ("Career", "Karriere"),     # main menu -> 46
    0x250: ("Buy full game", "Vollversion"),   # demo main menu (menuMessages[3]) -> 32
    0x252: ("Quickplay", "Schnellspiel"),   # main menu -> 46
    0x24C: ("Min", "Min"),             # volume 20
    0x243: ("Debug info: ", None),     # cheat list (56), each + "On"/"Off"
    0x1EC: ("Frame rate: ", None),
    0x21B: ("Option 2: ", None),
    0x23D: ("Lock: ", None),
    0x256: ("Bonus x4: ", None),
    0x1BE: ("Chords: ", None),
    0x1C3: ("Unlock all: ", None),
    0x22D: ("Use bonus: ", None),
    # help topics (25) and their texts (26)
    0x1D1: ("Controls", "Steuerung"), 0x18D: ("Hit the lanes with %0s, %1s and %2s.", None),
    0x151: ("Notes", "Noten"), 0x152: ("Hit each note as it reaches the buttons.", None),
    0x158: ("Sustains", "Lange Noten"), 0x159: ("Keep the key down to the end.", None),
    0x196: ("Star power", "Sternkraft"), 0x1CA: ("Star notes fill the meter. Press 0.", None),
    0x212: ("Multiplier", "Faktor"), 0x225: ("Every ten notes in a row add one.", None),
    0x1B5: ("Stars", "Sterne"), 0x1D2: ("Score more for more stars.", None),
}
AWARDS = ["Lead", "Rhythm", "Bass", "Both styles", "All-rounder", "Tier 1 pair", "Tier 2 pair",
          "Tier 3 pair", "50 misses", "100 misses", "200 misses", "Three boosts", "Easy stars",
          "Medium stars", "Hard stars", "Tier 1 done", "Tier 2 done", "Tier 3 done", "Five stars",
          "Four songs", "Hard lead", "Four hard lead", "Hard rhythm", "Four hard rhythm",
          "Hard bass", "Four hard bass", "Perfect lead", "Perfect rhythm", "Perfect bass",
          "Perfect hard", "All awards"]
for n, name in enumerate(AWARDS):   # state 106: award n's label (setupGrid 0x111 + n)
    STRINGS[0x111 + n] = (name, None)

# ---------------------------------------------------------------- plain images
SPLASH = rid(T_IMAGE, 0x1D8)
LOGO = rid(T_IMAGE, 0x530)        # list 0x170: frames (state 9 slides it in)
PUBLISHER = rid(T_IMAGE, 0x531)   # list 0x171: extraVisualizer (14/15, demo boxes 31/33)
IMAGES = {   # id: (width, height, colour)
    rid(T_IMAGE, 0x17F): (120, 16, 0x406080),   # loadSettings: soft-key strip of 3 cells
    SPLASH: (240, 320, 0x302050),               # loadStage 1: splash (states 12, 13)
    LOGO: (120, 60, 0xC08030),
    PUBLISHER: (160, 120, 0x3080C0),
    rid(T_IMAGE, 0x214): (12, 14, 0xC0C0C0),    # initSprites: scroll bar up arrow
    rid(T_IMAGE, 0x22C): (8, 14, 0x606060),     # scroll bar track tile (14 px steps)
    rid(T_IMAGE, 0x248): (12, 14, 0xC0C0C0),    # scroll bar down arrow
    rid(T_IMAGE, 0x181): (10, 13, 0xFFFFFF),    # scroll bar thumb
    rid(T_IMAGE, 0x14F): (48, 48, 0x404040),    # setupGrid: empty cell
    rid(T_IMAGE, 0x150): (56, 56, 0xE0E0E0),    # setupGrid: selected cell
    rid(T_IMAGE, 0x1ED): (12, 12, 0x40C0FF),    # showList: HQ preview icon
}
for n in range(31):   # state 106: award n's picture (setupGrid 0x130 + n)
    IMAGES[rid(T_IMAGE, 0x130 + n)] = (48, 48, 0x806020 + n * 0x000402)
for n in range(5):    # states 51 (n = 0: style A, B), 52 and 108 (looks), 53 and 109 (stages)
    IMAGES[rid(T_IMAGE, 0x165 + n)] = (64, 64, 0x8040A0 + n * 0x200000)
    IMAGES[rid(T_IMAGE, 0x16A + n)] = (64, 64, 0x408060 + n * 0x002020)

# ---------------------------------------------------------------- fonts: (sheet, metrics) ids
FONTS = [   # (sheet, metrics, box w, box h, advance, height, baseline, colour) -- user
    (0x1B8, 0x24F, 6, 9, 7, 12, 10, 0xFFFFFF),   # fontRenderer: text
    (0x22F, 0x217, 7, 10, 8, 14, 11, 0xFFD040),  # labelFont: titles, labels
    (0x226, 0x223, 6, 9, 7, 12, 10, 0x60E0FF),   # valueFont: values
    (0x228, 0x206, 9, 13, 10, 16, 14, 0xFFFFFF),  # fontLarge: score
    (0x229, 0x205, 5, 7, 6, 9, 8, 0xFFA040),     # fontSmall: combo
]

# ---------------------------------------------------------------- sounds (plain MIDI files)
SOUNDS = {
    rid(T_MIDI, 0x1E0): midi([(72, 48), (76, 48)]),              # sound on / volume preview
    rid(T_MIDI, 0x220): midi([(60, 96), (64, 96), (67, 192)]),   # state 105: song intro
    rid(T_MIDI, 0x18E): midi([(67, 96), (72, 96), (76, 192)]),   # state 110: results
    rid(T_MIDI, 0x1E7): midi([(64, 96), (60, 96), (55, 192)]),   # state 102: song failed
    rid(T_MIDI, 0x227): midi([(72, 96), (79, 192)]),             # state 103: after the results
    rid(T_MIDI, 0x235): midi([(84, 48), (88, 48), (91, 96)]),    # cheat key sequence
}


# ---------------------------------------------------------------- layouts (game.Layout)
def layout(rects):
    """Layers 0-22 are Bounds (absolute coordinates of a 240x320 screen, flags 0xF0 scale them
    to the real screen), 23 a FrameTimeTable of seven 150 ms sequences (intro, exit, slides)."""
    default = (20, 60, 200, 200)
    out = s16(240) + s16(320) + i32(1050) + s16(24)
    for n in range(23):
        x, y, w, h = rects.get(n, default)
        out += u8(6) + u8(0) + s16(1) + i32(0) + s16(x) + s16(y) + u8(0xF0) + u8(0)
        out += s16(w) + s16(h) + u8(1) + u8(0)
    times = [150, 300, 450, 600, 750, 900]
    return out + u8(5) + u8(0) + s16(len(times)) + b"".join(i32(t) for t in times)


TITLE = (0, 8, 240, 20)
KEYS = (0, 290, 240, 30)
LAYOUTS = {   # id: {layer: (x, y, w, h)} -- selectLayer's anchor layers per layout
    0x107: {1: TITLE, 11: (20, 50, 200, 220), 12: KEYS},
    0x108: {5: (20, 50, 200, 230), 6: TITLE, 7: (20, 50, 200, 230)},   # lists, text boxes
    0x109: {8: TITLE, 9: (10, 36, 210, 250), 10: (226, 50, 10, 220),   # song list
            11: (10, 36, 210, 250)},
    0x10B: {5: (20, 268, 200, 12), 6: (0, 8, 240, 24), 9: (20, 50, 200, 200),   # page, bar
            10: KEYS},
    0x10C: {3: TITLE, 8: (20, 112, 200, 120), 9: (0, 84, 120, 14), 10: (120, 84, 120, 14),
            14: (0, 40, 240, 36), 15: KEYS},                           # results
    0x10D: {3: (20, 176, 200, 100), 4: (72, 48, 96, 96), 5: TITLE, 6: (14, 72, 48, 48),
            7: (178, 72, 48, 48), 8: (0, 84, 24, 24), 9: (216, 84, 24, 24),   # awards
            15: (0, 152, 240, 14), 18: (2, 150, 16, 16), 19: (222, 150, 16, 16), 20: KEYS,
            21: (72, 48, 96, 96), 22: (72, 48, 96, 96)},
    0x10E: {8: TITLE, 9: (20, 36, 200, 16), 10: (20, 110, 200, 160), 11: (226, 110, 10, 160),
            13: (20, 56, 20, 20), 14: (200, 56, 20, 20), 15: (20, 92, 200, 14),   # leaderboard
            17: (20, 274, 200, 14), 19: KEYS},
    0x10F: {5: (40, 40, 160, 200), 6: TITLE, 7: KEYS, 10: (40, 40, 160, 200),     # items
            11: (4, 130, 20, 20), 12: (216, 130, 20, 20)},
}
LAYOUT_IDS = [rid(T_DATA, e) for e in sorted(LAYOUTS)]


# ---------------------------------------------------------------- animation tables for AnimatedSprite
class Modules:
    """The modules of /25a: images (items 0-934, item i = image i = code i) and rows 935-965
    (a colour or -1, a size and an attribute for dispatchCommand); and the module maps."""

    def __init__(self):
        self.images, self.rows, self.maps = [], [], []

    def image(self, w, h, rgb):
        if (w, h, rgb) not in self.images:
            self.images.append((w, h, rgb))
        return self.images.index((w, h, rgb))

    def row(self, w, h, rgb, attr=0):
        self.rows.append((rgb, w, h, attr))
        return 935 + len(self.rows) - 1

    def size(self, module):
        return self.images[module][:2] if module < 935 else self.rows[module - 935][1:3]

    def map(self, pairs):
        """A module map: {module: replacement}; returns its index."""
        self.maps.append(dict(pairs))
        return len(self.maps) - 1

    def table(self):
        assert len(self.images) <= 587 and len(self.rows) <= 31 and len(self.maps) <= 17
        out = s16(0) * 14 + s16(587) + s16(0) * 16     # palettes (none), image codes per bank file
        for j in range(754):
            out += s16(j if j < len(self.images) else 0) + s8(-1)   # image code, no palette
        for i in range(935):
            out += s16(i if i < len(self.images) else 0) + s8(0) + s8(0)   # image, transform, attr
        for rgb, w, h, attr in self.rows + [(-1, 0, 0, 0)] * (31 - len(self.rows)):
            out += i32(rgb) + s16(w) + s16(h) + s8(attr)
        for m in self.maps + [{}] * (17 - len(self.maps)):
            out += s16(len(m))
            for key in sorted(m):
                out += s16(key) + s16(m[key]) + s8(0) + s16(0) + s16(0)
        return out


class Bank:
    """One bank file /25b + n: parts (modules at offsets), frames (parts at offsets), animations
    (frames with durations), and per block (= variant) the items to load and the module map."""

    def __init__(self, mods, maps):
        self.mods, self.maps = mods, maps   # maps: per block the module map index or -1
        self.parts, self.frames, self.anims = [], [], []

    @staticmethod
    def _add(table, entry):
        if entry not in table:
            table.append(entry)
        return table.index(entry)

    def part(self, *modules):   # (module, x, y) ...
        return self._add(self.parts, modules)

    def centred(self, *modules):   # modules centred on the sprite position
        return self.part(*[(m, -(self.mods.size(m)[0] // 2), -(self.mods.size(m)[1] // 2))
                           for m in modules])

    def frame(self, *parts):
        return self._add(self.frames, tuple((p, 0, 0) for p in parts))

    def anim(self, *frames):   # (frame, ms) ...
        self.anims.append(frames)

    def still(self, *parts):   # one frame of these parts
        self.anim((self.frame(*parts), 100))

    def flicker(self, ms, *parts):   # one frame per part
        self.anim(*[(self.frame(p), ms) for p in parts])

    def data(self):
        items = set(m for p in self.parts for m, _, _ in p if m < 935)
        for b in self.maps:
            if b >= 0:
                items |= set(v for v in self.mods.maps[b].values() if v < 935)
        mask = bytearray(117)
        for i in items:
            mask[i // 8] |= 1 << i % 8
        out = s16(len(self.parts))
        for p in self.parts:
            out += s8(len(p)) + b"".join(s16(m) + s16(x) + s16(y) for m, x, y in p)
        out += s16(len(self.frames))
        for f in self.frames:
            out += s8(len(f)) + b"".join(s16(p) + s16(x) + s16(y) for p, x, y in f)
        out += s16(len(self.anims))
        for a in self.anims:
            assert all(ms >= 60 for _, ms in a)
            out += s8(len(a)) + b"".join(s16(f) + s16(ms // 10) for f, ms in a)
        out += s8(len(self.maps))
        for b in self.maps:
            out += struct.pack(">HH", 935, len(items)) + bytes(mask) + s8(b)
        return out


YELLOW, RED, GREEN, BLUE = 0xF2D307, 0xF00605, 0x01C701, 0x0C85FF


def sprite_banks():
    """Banks 0-17 as the game uses them (new AnimatedSprite(bank, variant), ensureBlock); coordinates
    are relative to the sprite position, which for the play screen is the bottom centre."""
    mods = Modules()
    img, row = mods.image, mods.row
    banks = {}
    # 0: note gems, 4 depth sizes (anim 0 frame = depth); anims 1-4 star-phrase gems of one size.
    # Variant 0 yellow, 1-3 recoloured by maps 0-2 (red, green, blue = star power set).
    sizes = [(14, 7), (18, 9), (22, 11), (26, 13)]
    gem = [img(w, h, YELLOW) for w, h in sizes]
    maps = [mods.map((g, img(w, h, c)) for g, (w, h) in zip(gem, sizes))
            for c in (RED, GREEN, BLUE)]
    b = banks[0] = Bank(mods, [-1] + maps)
    b.flicker(100, *[b.centred(g) for g in gem])
    for g, (w, h) in zip(gem, sizes):
        b.still(b.centred(g, img(w + 4, h + 4, 0xFFFFFF)))
    # 1: fret buttons at the lane markers: 0 idle, 1 pressed, 2 hit, 9 hold; 7, 8 the fourth
    # lane's bar. Variant 0 yellow, 1 red (map 3), 2 green (map 4).
    button = [(img(30, 12, 0x837101), 0x840202, 0x006300), (img(30, 12, YELLOW), RED, GREEN),
              (img(36, 16, 0xFFFF90), 0xFF9090, 0x90FF90)]
    maps = [mods.map((m, img(*mods.size(m), c[k])) for m, *c in button) for k in (0, 1)]
    b = banks[1] = Bank(mods, [-1] + maps)
    idle, pressed, flash = (b.centred(m) for m, _, _ in button)
    bar, bar_hit = b.centred(img(200, 6, 0x8040C0)), b.centred(img(200, 8, 0xFFFFFF))
    for a in range(10):
        b.flicker(*{1: (100, pressed), 2: (60, flash, pressed), 7: (100, bar),
                    8: (60, bar_hit, bar), 9: (80, flash, pressed)}.get(a, (100, idle)))
    # 2: play-screen panels (enterLevel; variants 0-10 alike): 0, 1 the rock meter at the right
    # edge, 2 its needle, 3 the multiplier panel (top left), 5 its flash, 6 the star power bar's
    # back, 7 the bar (its size sets barWidth/barHeight), 8 the bar when ready, 9 combo, 10 its
    # edge, 11 the song title panel.
    b = banks[2] = Bank(mods, [-1] * 11)
    panel, lit = (b.part((img(28, 28, c), 0, 0)) for c in (0x404060, 0xFFFFFF))
    shapes = {0: (12, 70, 0x404040), 1: (12, 70, 0x707070), 2: (12, 4, 0xFFFFFF),
              4: (8, 8, 0x808080), 6: (20, 8, 0x303030), 7: (20, 6, BLUE), 9: (12, 12, 0xFFA040),
              10: (20, 2, 0x909090), 11: (100, 16, 0x283848)}
    ready, bar = b.centred(img(20, 6, 0x00FFFF)), b.centred(img(*shapes[7]))
    # 0 and 4-10 are also the multiplier's (backgroundSprite2: x1-x4 = 0, 4, 6, 7, in star power
    # 5, 8, 9, 10), 11 frames each for the streak progress (selectFrame); 0's first 3 = meter zones.
    for a in range(12):
        if a in (0, 4, 5, 6, 7, 8, 9, 10):
            m = b.centred(img(*shapes.get(a, (12, 12, 0x808080))))
            b.anim(*[(b.frame(m), 100) for f in range(11)])
        elif a in shapes:
            b.still(b.centred(img(*shapes[a])))
        else:
            b.flicker(*{3: (100, panel), 8: (150, ready, bar)}[a])
    # 3: menu icons (loadStage 9): 7 list cursor, 8/9 up/down arrows, 10/11 leaderboard marks,
    # 12 check, 13 lock, 14 box, 15 star, 17-19 highlight rule, 21-23 title bar, 28/29 arrows,
    # 30-32 the three choices, 33-35 them locked, 36 choice highlight, 37-40 award grid marks.
    b = banks[3] = Bank(mods, [-1])
    placed = {7: (10, 10, YELLOW, 2, -5), 8: (12, 7, 0xFFFFFF, -6, -7), 9: (12, 7, 0xFFFFFF, -6, 0),
              17: (8, 2, 0x40C0E0, 0, -1), 18: (2, 6, 0x40C0E0, -2, -3),
              19: (2, 6, 0x40C0E0, 0, -3), 21: (8, 18, 0x304860, 0, 0),
              22: (4, 18, 0x5080A0, -4, 0), 23: (4, 18, 0x5080A0, 0, 0)}
    centred = {10: (10, 10, GREEN), 11: (10, 10, RED), 12: (10, 10, 0x40E040),
               13: (10, 12, 0x909090), 14: (10, 10, 0xFFFFFF), 15: (10, 10, YELLOW),
               28: (14, 8, 0xFFFFFF), 29: (14, 8, 0xFFFFFF), 30: (20, 20, GREEN),
               31: (20, 20, YELLOW), 32: (20, 20, RED), 33: (20, 20, 0x406040),
               34: (20, 20, 0x606040), 35: (20, 20, 0x604040), 36: (26, 26, 0xFFFFFF),
               37: (16, 16, 0x40E040), 38: (16, 16, 0x208020), 39: (16, 16, 0xE04040),
               40: (16, 16, 0x802020)}
    for a in range(41):
        if a in placed:
            w, h, c, x, y = placed[a]
            b.still(b.part((img(w, h, c), x, y)))
        else:
            b.still(b.centred(img(*centred.get(a, (8, 8, 0x808080)))))
    # 4: play-screen pieces: 0 the board's layout points (frameSprite; layout() measures it
    # before it reads them), 5 the same in star power, 1 and 6 the frame over the board
    # (headerSprite), 2 footer, 3 score and 4 gauge pieces. Rows with attributes 3-17 are the
    # points dispatchCommand 2 stores, relative to the bottom centre of a 240x320 screen;
    # 6, 7 and 17 sit at (v, v) so that x or y gives v.
    b = banks[4] = Bank(mods, [-1])
    anchors = {3: (-40, -230), 4: (0, -230), 5: (-110, 0), 6: (-10, -10), 7: (40, 40),
               8: (110, 0), 9: (95, -22), 10: (-95, -22), 11: (0, -22), 12: (0, 0),
               13: (-290, 42), 16: (109, -120), 17: (40, 40)}
    points = b.part(*[(row(1, 1, -1, attr), x, y) for attr, (x, y) in sorted(anchors.items())])
    pieces = [b.centred(img(16, 16, c)) for c in (0xA0A0A0, 0x506070, 0x607080, 0x708090)]
    b.still(points)
    for p in pieces:
        b.still(p)
    b.still(points)
    b.flicker(150, b.centred(img(16, 16, 0xFFFFFF)), pieces[0])
    # 5: loading bar (openPage), drawn at the right screen edge: 0 back, 1 the part revealed
    b = banks[5] = Bank(mods, [-1])
    for c in (0x3060A0, 0x60C0FF):
        b.still(b.part((img(200, 10, c), -220, -5)))
    # 6: flame over a lane marker when a star phrase ends (plays once)
    b = banks[6] = Bank(mods, [-1])
    b.flicker(80, b.centred(img(20, 20, 0xFF8020)), b.centred(img(14, 14, YELLOW)))
    # 7: star power marker, variants 0-2 = tier; 1 blinks
    b = banks[7] = Bank(mods, [-1] * 3)
    mark = b.centred(img(8, 8, 0xFFFFFF))
    b.still(mark)
    b.flicker(150, mark, b.centred(img(8, 8, BLUE)))
    # 8, 9: star power needle (two looks)
    for n, c in ((8, 0xFFFFFF), (9, 0xFFFF80)):
        b = banks[n] = Bank(mods, [-1])
        b.still(b.centred(img(6, 10, c)))
    # 10: multiplier (titleSprite): anims 0, 4, 6, 7 = x1-x4, 5, 8, 9, 10 = the same in star
    # power, 11 frames each for the streak progress (selectFrame); 1 = results badge
    # (buttonSprite2).
    b = banks[10] = Bank(mods, [-1])
    steps = [b.part((img(2 + 4 * f, 4, 0xFFFFFF), -110, -32)) for f in range(11)]
    badge = {0: 0x406080, 4: 0x40A040, 6: 0xC0C040, 7: 0xE08030,
             5: 0x40C0E0, 8: 0x40E0E0, 9: 0x80E0FF, 10: 0xC0F0FF}
    for a in range(11):
        if a == 1:
            b.flicker(200, b.centred(img(40, 40, YELLOW)), b.centred(img(36, 36, 0xFFFFFF)))
        else:
            face = b.part((img(24, 24, badge.get(a, 0x406080)), -110, -60))
            b.anim(*[(b.frame(face, s), 100) for s in steps])
    # 11-14: the board under the notes (noteSprite; variant = columnOffsetA/B 0-3), anims 0-2 =
    # rock meter low/middle/high; with the score (attribute 2) and streak (1) counters that
    # dispatchCommand 0 draws.
    board = [(row(1, 1, -1, 2), -60, -270), (row(1, 1, -1, 1), -60, -252),
             (row(220, 230, 0x202028), -110, -230)]   # listed last, so drawn first
    meters = [(row(8, 40, c), -118, -250) for c in (0xC02020, 0xC0C020, 0x20C020)]
    for n in range(11, 15):
        b = banks[n] = Bank(mods, [-1] * 4)
        t = b.part(*board)
        for m in meters:
            b.still(b.part(m), t)
    # 15-17: the stage behind the track, one colour per tier
    for n, c in ((15, 0x102018), (16, 0x101828), (17, 0x201018)):
        b = banks[n] = Bank(mods, [-1])
        b.still(b.part((row(240, 320, c), -120, -320)))
    return mods, banks


# ---------------------------------------------------------------- songs: charts and audio
TICKS = 480   # ticks per beat
SONGS = [   # (song id, chart, MIDI, beats, [(from beat, microseconds per beat)])
    (1, 0x510, 0x500, 16, [(0, 500000)]),
    (2, 0x511, 0x501, 20, [(0, 500000), (10, 400000)]),
    (3, 0x512, 0x503, 12, [(0, 600000)]),   # download only: the server stand-in serves it
]
WAV = 0x502   # the server stand-in's audio for formats 0 and 2


def notes(beats, game, level):
    """Note list `game * 3 + level` of readHeader (difficulty5 and columnIndex, Easy/Medium/Hard):
    the same for (a, b) and (b, a), as dense as max(game, level): from beat 2 to beats - 2,
    lanes 0-2 in turn, sustains, chords when Hard, some lane 3 notes, two star phrases."""
    row = max(game, level)
    step = TICKS if row == 0 else TICKS // 2
    out = []
    t, k = 2 * TICKS, 0
    while t < (beats - 2) * TICKS:
        out.append((t, k % 3, TICKS if k % 7 == 3 else 0))
        if row == 2 and k % 4 == 0:
            out.append((t, (k + 1) % 3, 0))
        if row and k % 8 == 5:
            out.append((t, 3, 0))
        t, k = t + step, k + 1
    out += [(3 * TICKS, 7, 2 * TICKS), ((beats // 2) * TICKS, 7, 2 * TICKS)]
    return sorted(out)


def note_list(ns):
    return b"".join(le(t, 3) + s8(lane) + le(n, 2) for t, lane, n in ns) + le(0xFFFFFF, 3)


def chart(beats, tempos):
    index_of = [max(n for n, (b, _) in enumerate(tempos) if b <= beat) for beat in range(beats)]
    timing = le(TICKS, 2) + le(beats, 2) + le(len(tempos), 2)
    timing += b"".join(le(us, 3) for _, us in tempos) + b"".join(le(n, 2) for n in index_of)
    lists = [note_list(notes(beats, game, level)) for game in range(3) for level in range(3)]
    sizes = [len(timing)] + [len(n) for n in lists]
    return bytes([3, 3]) + b"".join(i32(s) for s in sizes) + timing + b"".join(lists)


def song_midi(beats, tempos):
    """Format-0 MIDI at TICKS per beat with the chart's tempos, playing the Easy notes."""
    events = [(b * TICKS, 0, b"\xff\x51\x03" + us.to_bytes(3, "big")) for b, us in tempos]
    for t, lane, n in notes(beats, 0, 0):
        if lane != 7:
            key = (60, 64, 67, 72)[lane]
            events += [(t, 2, bytes([0x90, key, 90])), (t + max(n, 120), 1, bytes([0x80, key, 0]))]
    track, now = b"", 0
    for t, _, e in sorted(events):
        track, now = track + _vlq(t - now) + e, t
    track += _vlq(TICKS) + b"\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, TICKS)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def wav(ms=250, rate=8000, tone=440):
    """8-bit mono PCM square tone."""
    data = bytes(0xC0 if i * tone * 2 // rate % 2 else 0x40 for i in range(rate * ms // 1000))
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8)
            + b"data" + struct.pack("<I", len(data)) + data)


# ---------------------------------------------------------------- the lists of bank /18
def lst(entry):
    return rid(T_LIST, entry, LIST_BANK)


INDEX = rid(0, 0x176, LIST_BANK)   # loadIndex: layout ids (selectLayer builds each) and locales
FONT_IDS = [rid(T_IMAGE, f[0]) for f in FONTS] + [rid(T_DATA, f[1]) for f in FONTS]
LISTS = {
    lst(0x170): [LOGO],        # loadStrings: frames
    lst(0x171): [PUBLISHER],   # loadStrings: extraVisualizer
    lst(0x173): [SPLASH],      # loadStage 0: loaded ahead of loadStage 1
    lst(0x174): FONT_IDS,      # loadStrings: loaded ahead of loadStage 8
}


def build():
    files = {}
    banks = {}

    def put(id_, data):
        if id_ & PACKED:
            banks.setdefault(id_ >> 16 & 0xFF, {})[id_] = data
        else:
            assert file_name(id_) not in files, hex(id_)
            files[file_name(id_)] = data

    for id_, (w, h, c) in IMAGES.items():
        put(id_, png(w, h, c))
    for id_, data in SOUNDS.items():
        put(id_, data)
    for entry, rects in LAYOUTS.items():
        put(rid(T_DATA, entry), layout(rects))
    mods, sprite_bank = sprite_banks()
    for n, b in sprite_bank.items():
        put(rid(T_DATA, 0x25B + n), b.data())
    put(rid(T_DATA, 0x25A), mods.table())
    for code, (w, h, c) in enumerate(mods.images):
        put(rid(T_IMAGE, ITEM_BASE + code, ITEM_BANK), png(w, h, c))
    for _, chart_id, midi_id, beats, tempos in SONGS:
        put(rid(T_DATA, chart_id), chart(beats, tempos))
        put(rid(T_MIDI, midi_id), song_midi(beats, tempos))
    put(rid(T_WAV, WAV), wav())
    for id_, ids in LISTS.items():
        put(id_, int_list(ids))
    put(INDEX, index(LOCALES, LAYOUT_IDS))
    for n, (_, _, bank_id) in enumerate(LOCALES):
        banks[bank_id] = {text(e): utf8(s[n] or s[0]) for e, s in STRINGS.items()}
    chars = set(chr(c) for c in range(0x21, 0x7F)) | set("ÄÖÜäöüß")
    chars |= set("".join(s[0] + (s[1] or "") for s in STRINGS.values()))
    chars |= set("".join(label for _, label, _ in LOCALES))
    for sheet, metrics, w, h, advance, height, baseline, rgb in FONTS:
        image, data = font(chars, glyph_w=w, glyph_h=h, advance=advance, height=height,
                           baseline=baseline, top=height - h - 1, space_width=advance, rgb=rgb)
        put(rid(T_IMAGE, sheet), image)
        put(rid(T_DATA, metrics), data)
    for bank_id, entries in banks.items():
        files[file_name(bank_id)] = bank(entries)
    return files


if __name__ == "__main__":
    write(os.path.normpath(OUT), build())
