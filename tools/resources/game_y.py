"""Writes game y's resources (package game2) into src/main/resources/y/, as "/" + hex files
(unnamed.Launcher.getResourceAsStream maps the game's "/<hex>" to "/y/<hex>").

Placeholders only: images are one plain colour at the sizes the game lays out on a 240x320 screen,
strings are short labels, fonts plain boxes. Run from anywhere: python3 tools/resources/game_y.py

Formats as game2 reads them (besides those in common.py):
- timeline (Timeline): s16 x origin, s16 y origin, int length, s16 track count, per track a type
  byte, one header byte (Track), then the keys: s16 count and per key
  0 AnimationTrack: int time, s16 x, s16 y, u8 unused, u8 bank, u8 variant, u8 animation,
    u8 looping, u8 shown, 3 unused ints;
  1 SpriteTrack: int time, s16 x, s16 y, u8 easing, s16 w, s16 h, u8 shown, u8 bank, u8 unused,
    u8 animation, u8 looping, unused int, int x shift, int y shift (16.16 of a tile);
  2 SpriteLayer: int time, u8 timeline (0x03000297 + n), u8 active;
  5 IntTable: int segment ends;
  6 PositionTrack: int time, s16 x, s16 y, u8 layer, s16 w, s16 h, u8 shown, pad;
  8 GradientBar: int time, s16 x, s16 y, u8 kind, s16 w, s16 h, u8 shown, top r g b, bottom r g b.
- module table (Engine.loadModules): u16 image modules (int image id, u8 flags, u8 type), u16 colour
  modules from id 657 (int colour, s16 w, s16 h, u8 type), u8 module maps (u16 count of s16 module,
  s16 replacement, s16 dx, s16 dy, sorted by module), u8 animation bank count.
- animation bank n (Engine.loadBank, 0x030002BB + n): u8 variants + a module map byte each (-1 none);
  parts: u16 count of (u8 count of (s16 module, int x << 16 | y & 0xFFFF)); frames: the same of
  (s16 part, int offset); animations: u16 count of (u8 count of (s16 frame, u16 ms)).
- game tables (GameData.load): see game_data(); string fields are int offsets from 0x21FF01E9.
"""

import os
import struct
import sys

sys.dont_write_bytecode = True  # no __pycache__ in the repo
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from common import (PACKED, T_FONT, T_IMAGE, bank, file_name, font, i32, index, png, rid, u16,
                    u8, utf8, write)

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "src", "main",
                   "resources", "y")

T_DATA = T_FONT   # type 3: timelines, tables, index, modules, banks, font metrics (plain files)
TIMELINE = 0x297  # Timeline(n) reads 0x03000297 + n
GAME_DATA = rid(T_DATA, 0x2B8)      # GameData.load
INDEX = rid(T_DATA, 0x2B9)          # Engine.loadIndex
MODULES = rid(T_DATA, 0x2BA)        # Engine.loadModules
BANK = 0x2BB                        # Engine.loadBank(n, v) reads 0x030002BB + n
FONT = (rid(T_IMAGE, 0x2C0), rid(T_DATA, 0x2C1))        # Engine.initGame: font
TITLE_FONT = (rid(T_IMAGE, 0x2C2), rid(T_DATA, 0x2C3))  # Engine.initGame: titleFont
LOCALES = [("en", "English", 0x2C4), ("de", "Deutsch", 0x2C5)]  # (name, label, string bank)
STRING_BASE = 0x1E9                 # 570360297 = 0x21FF01E9: strings are base + offset
COLOUR_BASE = 657                   # Layout: colour modules start at id 657


def s8(v):
    return struct.pack(">b", v)


def s16(v):
    return struct.pack(">h", v)


def xy(x, y):
    """Packed offset: x in the high 16 bits, y in the low 16 (read back as a short)."""
    return i32((x << 16 | y & 0xFFFF) & 0xFFFFFFFF)


# ---------------------------------------------------------------- strings of the locale banks
# Engine.strings 0..23 (Engine.initGame reads 0x21FF01E9 + n): (English, German)
UI = [
    ("Main menu", "Hauptmenü"),       # 0 menu title
    ("Play", "Spielen"),              # 1 menu: the table
    ("Options", "Optionen"),          # 2 menu: options, its title
    ("Credits", "Mitwirkende"),       # 3 menu: credits, its title
    ("Save slots", "Spielstände"),    # 4 menu: save slots, its title
    ("More games", "Mehr Spiele"),    # 5 menu: upsell URL
    ("Exit", "Beenden"),              # 6 menu: exit
    ("Speed", "Tempo"),               # 7 options: speed of the other seats
    ("Game Y\n\nA card table.\n\nCode: the team\nPictures: plain boxes\nTexts: plain labels\n"
     "\nKeys:\nUp/Down: move\nFire: select\nRight soft key: back\n\nThanks for playing!",
     "Spiel Y\n\nEin Kartentisch.\n\nCode: das Team\nBilder: einfache Kästen\n"
     "Texte: einfache Wörter\n\nTasten:\nHoch/Runter: wählen\nFeuer: bestätigen\n"
     "Rechte Taste: zurück\n\nDanke fürs Spielen!"),  # 8 credits text, wrapped and scrolled
    ("empty", "leer"),                # 9 save slots: an empty slot
    ("Left soft key: save. Fire: load.", "Links: sichern. Feuer: laden."),  # 10 hint
    ("You", "Du"),                    # 11 the player's seat
    ("Fold", "Passen"),               # 12 table: action, folded seat
    ("Call", "Mitgehen"),             # 13 table: action (+ the amount)
    ("Raise", "Erhöhen"),             # 14 table: action
    ("All in", "Alles"),              # 15 table: action, all-in seat
    ("Pot", "Pot"),                   # 16 table: pot line
    ("wins", "gewinnt"),              # 17 results: "<name> wins <pot>"
    ("Chips", "Chips"),               # 18 results: the player's chips
    ("Score", "Punkte"),              # 19 results: score (rate)
    ("Continue", "Weiter"),           # 20 results: the one entry
    ("Table won!", "Tisch gewonnen!"),    # 21 results: the player is left alone
    ("Out of chips", "Keine Chips mehr"),  # 22 results: the player is busted
    ("The demo is over.", "Die Demo ist vorbei."),  # 23 demo limit reached
]

STRINGS = list(UI)   # offset -> (English, German); GameData's strings follow Engine's 24


def string(en, de=None):
    """Offset of a locale string for GameData's int fields; a repeated text is written once."""
    pair = (en, de if de is not None else en)
    if pair not in STRINGS[len(UI):]:
        STRINGS.append(pair)
    return STRINGS.index(pair, len(UI))


# ---------------------------------------------------------------- game tables (GameData.load)
NAMES = ["Anna", "Ben", "Cleo", "Dan", "Eva", "Finn", "Gina", "Hugo", "Ida", "Jon",
         "Kim", "Leo", "Mia", "Nils", "Olga", "Paul", "Quinn", "Rita", "Sam", "Tina",
         "Udo", "Vera", "Walt", "Xena", "Yuri", "Zoe", "Ace", "Max", "Lou", "Kay"]
LOCKED = (27, 28, 29)     # seated only by a stage's fixed list (cellMask)
CIRCUIT_TABLES = [4, 4, 4, 3, 3]   # labels' kindCode: tables (units) per circuit, 18 in all
CIRCUIT_PRIZES = [3, 3, 3, 3, 3]   # labels' flagCode: prizes (items) per circuit, 15 in all
SEATS = [(120, 60), (200, 110), (200, 210), (120, 260), (40, 210), (40, 110)]  # a ring of 6


def game_data():
    out = b""
    # 30 players: name, s16 power, u8 personality level (buildLineup's per-level counts index it),
    # bool starter, bool locked (findAvailablePlayer skips locked players)
    for i, name in enumerate(NAMES):
        out += i32(string(name)) + s16(100 + i) + u8(i % 3) + u8(i < 15) + u8(i in LOCKED)
    # 5 labels (circuits): title, subtitle, caption, u8 tables, u8 prizes
    for c in range(5):
        out += (i32(string("Circuit %d" % (c + 1), "Runde %d" % (c + 1)))
                + i32(string("%d tables" % CIRCUIT_TABLES[c], "%d Tische" % CIRCUIT_TABLES[c]))
                + i32(string("Win them all", "Gewinne alle"))
                + u8(CIRCUIT_TABLES[c]) + u8(CIRCUIT_PRIZES[c]))
    # 4 formations (seat rings of 6, 5, 4, 3 seats): int spacing, u8 points, per point x, y, z
    for f in range(4):
        seats = 6 - f
        out += i32(360 // seats) + u8(seats)
        for k in range(seats):
            x, y = SEATS[k * 6 // seats]
            out += i32(x) + i32(y) + i32(360 * k // seats)
    # 2 bonuses: title, text (both read, not kept), int count
    for b, count in enumerate([100, 250]):
        out += (i32(string("Bonus %d" % (b + 1))) + i32(string("Extra chips", "Extra-Chips"))
                + i32(count))
    # 18 units (tables): name, text (read, not kept), u8 tier, u8 stages (= frame count),
    # u8 pad, int chips, u8 pad, u8 circuit, u8 n + n ints (entry cost per stage, all > 0:
    # canAdvance(level, stage + 1, 1, false) holds until the last stage), u8 tags (0: none),
    # then per stage: u8 formation, u8 column, u8 layer, 3 x u8 players per personality level,
    # u8 n + n fixed players; the fixed and per-level players fill buildLineup's 5 (stage 0)
    # or 4 (later) seats exactly
    table = 0
    for c, tables in enumerate(CIRCUIT_TABLES):
        for _ in range(tables):
            stages = 1 + table % 3
            out += (i32(string("Table %d" % (table + 1), "Tisch %d" % (table + 1)))
                    + i32(string("Circuit %d" % (c + 1), "Runde %d" % (c + 1)))
                    + u8(c) + u8(stages) + u8(0) + i32(1000 + 250 * table) + u8(0) + u8(c)
                    + u8(stages) + b"".join(i32(50 * (s + 1)) for s in range(stages)) + u8(0))
            for s in range(stages):
                if s == 0:
                    out += u8(0) + u8(0) + u8(0) + u8(2) + u8(2) + u8(1) + u8(0)
                else:
                    out += u8(1) + u8(s) + u8(0) + u8(1) + u8(1) + u8(1) + u8(1) + u8(LOCKED[s - 1])
            table += 1
    # 15 items (prizes): name, int price, int range, int speed, int value, u8 pad
    for i in range(15):
        out += (i32(string("Prize %d" % (i + 1), "Preis %d" % (i + 1))) + i32(100 * (i + 1))
                + i32(i % 3) + i32(1 + i % 3) + i32(500 * (i + 1)) + u8(0))
    # 5 cues: one byte each
    out += b"\0" * 5
    return out


# ---------------------------------------------------------------- images, modules, banks
IMAGES = [  # image module: (id, width, height, colour) -- drawn by the bank in the comment
    (rid(T_IMAGE, 0x2C6), 8, 8, 0xFFFFFF),     # 0 bank 0: the menu pointer
    (rid(T_IMAGE, 0x2C7), 160, 40, 0xC0A040),  # 1 bank 1: the menu logo
    (rid(T_IMAGE, 0x2C8), 16, 16, 0xC02020),   # 2 bank 2: a red chip
    (rid(T_IMAGE, 0x2C9), 16, 16, 0x2040C0),   # 3 bank 2 variant 1 (map 0): a blue chip
    (rid(T_IMAGE, 0x2CA), 24, 24, 0x604020),   # 4 bank 3: the table's rail tile
]
COLOURS = [(0xFFFF00, 6, 6)]   # 657: the pointer's second frame
MAPS = [[(2, 3, 0, 0)]]        # map 0: the red chip drawn as the blue one


def modules():
    out = u16(len(IMAGES))
    for id_, _, _, _ in IMAGES:
        out += i32(id_) + u8(0) + u8(0)
    out += u16(len(COLOURS))
    for colour, w, h in COLOURS:
        out += i32(colour) + s16(w) + s16(h) + u8(0)
    out += u8(len(MAPS))
    for entries in MAPS:
        out += u16(len(entries))
        for key, id_, dx, dy in sorted(entries):
            out += s16(key) + s16(id_) + s16(dx) + s16(dy)
    return out + u8(len(BANKS))


# bank: (module map per variant, parts [[(module, x, y)]], frames [[(part, x, y)]],
#        animations [[(frame, ms)]])
BANKS = [
    ([-1], [[(0, 0, -4)], [(COLOUR_BASE, 1, -3)]], [[(0, 0, 0)], [(1, 0, 0)]],
     [[(0, 300), (1, 300)]]),                          # 0 Engine.pointer: blinking marker
    ([-1], [[(1, -80, -20)]], [[(0, 0, 0)]], [[(0, 1000)]]),   # 1 menu logo, centred
    ([-1, 0], [[(2, -8, -8)]], [[(0, 0, 0)], [(0, 0, 0), (0, 0, -5)]],
     [[(0, 400), (1, 400)]]),                          # 2 chips: one, then two stacked
    ([-1], [[(4, 0, 0)]], [[(0, 0, 0)]], [[(0, 1000)]]),       # 3 rail tile
]


def anim_bank(variants, parts, frames, anims):
    out = u8(len(variants)) + b"".join(s8(v) for v in variants)
    for groups in (parts, frames):
        out += u16(len(groups))
        for group in groups:
            out += u8(len(group)) + b"".join(s16(i) + xy(x, y) for i, x, y in group)
    out += u16(len(anims))
    for frames_ in anims:
        out += u8(len(frames_)) + b"".join(s16(f) + u16(ms) for f, ms in frames_)
    return out


# ---------------------------------------------------------------- timelines
def timeline(length, tracks):
    return s16(0) + s16(0) + i32(length) + s16(len(tracks)) + b"".join(tracks)


def track(type_, keys):
    return u8(type_) + u8(0) + s16(len(keys)) + b"".join(keys)


def gradient(t, x, y, w, h, top, bottom):
    return (i32(t) + s16(x) + s16(y) + u8(0) + s16(w) + s16(h) + u8(1)
            + bytes([top >> 16, top >> 8 & 0xFF, top & 0xFF,
                     bottom >> 16, bottom >> 8 & 0xFF, bottom & 0xFF]))


def sprite2(t, x, y, bank_, variant, anim):
    return (i32(t) + s16(x) + s16(y) + u8(0) + u8(bank_) + u8(variant) + u8(anim) + u8(1) + u8(1)
            + i32(0) * 3)


def tiled(t, x, y, w, h, bank_, anim, shift_x=0, shift_y=0):
    return (i32(t) + s16(x) + s16(y) + u8(0) + s16(w) + s16(h) + u8(1) + u8(bank_) + u8(0)
            + u8(anim) + u8(1) + i32(0) + i32(shift_x) + i32(shift_y))


TIMELINES = {
    # 0 Engine.runMenu and the other screens: dark blue backdrop, the logo bobbing at the bottom
    0: timeline(2000, [
        track(8, [gradient(0, 0, 0, 240, 320, 0x000040, 0x0000A0),
                  gradient(1000, 0, 0, 240, 320, 0x000040, 0x2020C0),
                  gradient(2000, 0, 0, 240, 320, 0x000040, 0x0000A0)]),
        track(0, [sprite2(0, 120, 270, 1, 0, 0), sprite2(1000, 120, 262, 1, 0, 0),
                  sprite2(2000, 120, 270, 1, 0, 0)]),
        track(5, [i32(2000)]),   # one segment, the whole loop
    ]),
    # 1 Engine.runLevel: green felt, the chips (timeline 2), the pot's area, the rail at the bottom
    1: timeline(2000, [
        track(8, [gradient(0, 0, 0, 240, 320, 0x006020, 0x003010)]),
        track(2, [i32(0) + u8(2) + u8(1)]),
        track(6, [i32(0) + s16(88) + s16(220) + u8(0) + s16(64) + s16(40) + u8(1) + u8(0)]),
        track(1, [tiled(0, 0, 296, 240, 24, 3, 0)]),
    ]),
    # 2 (SpriteLayer of timeline 1): a red and a blue chip stack in the pot
    2: timeline(800, [
        track(0, [sprite2(0, 108, 240, 2, 0, 0)]),
        track(0, [sprite2(0, 132, 240, 2, 1, 0)]),
    ]),
}


def build():
    files = {}
    for n, data in TIMELINES.items():
        files[file_name(TIMELINE + n)] = data
    files[file_name(GAME_DATA)] = game_data()   # before the banks: it adds strings
    files[file_name(INDEX)] = index(LOCALES)
    files[file_name(MODULES)] = modules()
    for n, b in enumerate(BANKS):
        files[file_name(BANK + n)] = anim_bank(*b)
    for id_, w, h, colour in IMAGES:
        files[file_name(id_)] = png(w, h, colour)
    for n, (_, _, bank_id) in enumerate(LOCALES):
        entries = {PACKED | STRING_BASE + i: utf8(s[n]) for i, s in enumerate(STRINGS)}
        files[file_name(bank_id)] = bank(entries, sequential=True)
    # both fonts cover printable ASCII and every character of the strings
    chars = set(chr(c) for c in range(0x21, 0x7F)) | set("".join(en + de for en, de in STRINGS))
    chars -= set("\n")
    for (sheet, metrics), args in ((FONT, dict(glyph_w=6, glyph_h=8, advance=7, height=12,
                                               baseline=9, top=2, space_width=4)),
                                   (TITLE_FONT, dict(glyph_w=8, glyph_h=10, advance=9, height=14,
                                                     baseline=11, top=2, space_width=5,
                                                     rgb=0xFFFF60))):
        files[file_name(sheet)], files[file_name(metrics)] = font(chars, **args)
    return files


if __name__ == "__main__":
    write(os.path.normpath(OUT), build())
