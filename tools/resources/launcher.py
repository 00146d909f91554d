"""Writes the launcher's resources (package unnamed) into src/main/resources/, as "/" + hex files.

Placeholders only: images are one plain colour at the sizes the launcher lays out on its
240x320 screen, strings are short labels, sounds a few MIDI notes, the font plain boxes.
Run from anywhere: python3 tools/resources/launcher.py
"""

import os
import sys

sys.dont_write_bytecode = True  # no __pycache__ in the repo
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from common import (LOCALE_BANK, PACKED, T_FONT, T_IMAGE, T_LIST, T_MIDI, T_STRING, bank,
                    file_name, font, index, int_list, midi, png, rid, utf8, write)

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "src", "main", "resources")

# Bank files: /2 intro, /3 menu images, /4 chooser and showcase, /b index and lists.
INTRO, MENU, CHOOSER, LIST_BANK = 0x2, 0x3, 0x4, 0xB
# (name, label, id): the id's low bits name the locale's string bank, /c and /d.
LOCALES = [("en", "English", 0xC), ("de", "Deutsch", 0xD)]


def image(entry, bank_=None):
    return rid(T_IMAGE, entry, bank_)


def text(entry):
    return rid(T_STRING, entry, LOCALE_BANK)


def lst(entry):
    return rid(T_LIST, entry, LIST_BANK)


# List members that no code names directly get entries from 0x180 up.
ICONS = [image(0x180 + i, MENU) for i in range(9)]
BUTTONS = [image(0x189 + i, MENU) for i in range(5)]
CURSOR = [image(0x18E + i, MENU) for i in range(5)]
CAPTIONS = [image(0x193 + i, MENU) for i in range(6)]
GAME_FRAMES = [image(0x1A0 + i, CHOOSER) for i in range(2)]
SHOWCASE_FRAMES = [image(0x1A2 + i, CHOOSER) for i in range(3)]
ABOUT = text(0x1B0)
GAME_LABELS = [text(0x1B1), text(0x1B2)]
SHOWCASE_LABELS = [text(0x1B3 + i) for i in range(3)]

# id: (width, height, colour) -- reader in the comment
IMAGES = {
    image(0x13F): (120, 16, 0x808080),          # SoftKeys.initSoftKeys: strip of 3 soft-key labels
    image(0x120, MENU): (160, 80, 0x3060C0),    # StateController state 8: sound on/off prompt
    image(0x16B, INTRO): (200, 40, 0xC04040),   # SceneManager 100: title
    image(0x127, INTRO): (200, 24, 0x40C040),   # SceneManager 100: subtitle
    image(0x135, INTRO): (200, 160, 0x4040C0),  # SceneManager 100: intro picture, faded in and out
    image(0x123): (40, 20, 0xC0C040),           # SceneManager 100: logo, top right of scenes 102-104
    image(0x16A, MENU): (240, 320, 0x202040),   # MainMenu.load: backdrop
    image(0x152, MENU): (200, 140, 0x404060),   # MainMenu.load: overlay of about, exit, more games
    image(0x159, CHOOSER): (240, 320, 0x204020),  # SplashScreen.initScene: chooser background
}
# MainMenu icons: slots 0-5 (3 = sound on), 6 = sound off, 7 = yes, 8 = no
ICON_COLOURS = [0xE06020, 0x20A0E0, 0xE0C020, 0x20C040, 0xA040E0,
                0xE02040, 0x606060, 0x40E040, 0xE04040]
for i, c in enumerate(ICON_COLOURS):
    IMAGES[ICONS[i]] = (40, 40, c)
# MainMenu.buttons, also used by SplashScreen: 0 hint, 1 left arrow, 2 left arrow pressed,
# 3 up arrow, 4 up arrow pressed (mirrored or turned for right and down)
for i, (w, h, c) in enumerate([(24, 24, 0xFFFFFF), (12, 20, 0xC0C0C0), (12, 20, 0xFFFF00),
                               (20, 12, 0xC0C0C0), (20, 12, 0xFFFF00)]):
    IMAGES[BUTTONS[i]] = (w, h, c)
for i in range(5):  # MainMenu arrows: frames of the selection marker
    IMAGES[CURSOR[i]] = (12, 12, 0xFFFFFF)
for i in range(6):  # MainMenu captions: one per menu slot, in its icon's colour
    IMAGES[CAPTIONS[i]] = (120, 16, ICON_COLOURS[i])
for i, c in enumerate([0xC08040, 0x4080C0]):  # SplashScreen frames: one per game
    IMAGES[GAME_FRAMES[i]] = (160, 120, c)
for i, c in enumerate([0xC040C0, 0x40C0C0, 0xC0C040]):  # SplashScreen frames: one per link
    IMAGES[SHOWCASE_FRAMES[i]] = (160, 120, c)

# id: (English, German)
STRINGS = {
    text(0x12B): ("OK", "OK"),               # StateController 6: SoftKeys.okLabel
    text(0x167): ("Back", "Zurück"),         # StateController 6: SoftKeys.rightLabels
    text(0x149): ("Menu", "Menü"),           # StateController 6: SoftKeys.leftLabels
    text(0x178): ("Exit?", "Beenden?"),      # MainMenu: exit prompt
    text(0x130): ("More games?", "Mehr Spiele?"),  # MainMenu: more games prompt
    ABOUT: ("About\nVersion %0s\n\nTwo games in one.\n\nKeys:\nUp/Down: scroll\nFire: select\n"
            "Left soft key: OK\nRight soft key: back\n\nEnd",
            "Info\nVersion %0s\n\nZwei Spiele in einem.\n\nTasten:\nHoch/Runter: rollen\n"
            "Feuer: wählen\nLinke Taste: OK\nRechte Taste: zurück\n\nEnde"),
    GAME_LABELS[0]: ("Game X", "Spiel X"),
    GAME_LABELS[1]: ("Game Y", "Spiel Y"),
}
for i in range(3):
    STRINGS[SHOWCASE_LABELS[i]] = ("Link %d" % (i + 1), "Link %d" % (i + 1))

MUSIC = rid(T_MIDI, 0x140)   # SceneManager, MainMenu, GameLoop.resumeGame: looped music
JINGLE = rid(T_MIDI, 0x12D)  # StateController.launchDemo: launch jingle
SOUNDS = {
    MUSIC: midi([(60, 96), (64, 96), (67, 96), (72, 192)]),
    JINGLE: midi([(72, 48), (79, 96)]),
}

LISTS = {
    lst(0x100): [],                            # StateController.loadResources: read, unused
    lst(0x117): [image(0x120, MENU)],          # StateController 6: preloaded before the prompt
    lst(0x118): [image(0x16B, INTRO), image(0x127, INTRO), image(0x123),  # loadResources: 7
                 image(0x135, INTRO), MUSIC, image(0x16A, MENU), image(0x152, MENU)],
    lst(0x10F): BUTTONS,
    lst(0x104): ICONS,
    lst(0x10C): CURSOR,      # 5 frames: MainMenu keeps frames + 1 = 6 caption strips
    lst(0x105): CAPTIONS,
    lst(0x119): [ABOUT],     # about text template, %0s = MIDlet-Version
    lst(0x110): GAME_FRAMES,
    lst(0x11A): GAME_LABELS,
    lst(0x113): SHOWCASE_FRAMES,
    lst(0x11B): SHOWCASE_LABELS,
}

INDEX = rid(0, 0x11C, LIST_BANK)  # ResourceCache.loadIndex
FONT_SHEET, FONT_METRICS = image(0x122), rid(T_FONT, 0x16E)  # StateController 3: TextFont


def build():
    files = {}
    banks = {}

    def put(id_, data):
        if id_ & PACKED:
            banks.setdefault(id_ >> 16 & 0xFF, {})[id_] = data
        else:
            files[file_name(id_)] = data

    for id_, (w, h, c) in IMAGES.items():
        put(id_, png(w, h, c))
    for id_, data in SOUNDS.items():
        put(id_, data)
    for id_, ids in LISTS.items():
        put(id_, int_list(ids))
    put(INDEX, index(LOCALES))
    for n, (_, _, bank_id) in enumerate(LOCALES):
        banks[bank_id] = {id_: utf8(s[n]) for id_, s in STRINGS.items()}
    # the font covers printable ASCII and every character of the strings and locale labels
    chars = set(chr(c) for c in range(0x21, 0x7F))
    chars |= set("".join(en + de for en, de in STRINGS.values()) + "".join(l[1] for l in LOCALES))
    chars -= set("\n")
    sheet, metrics = font(chars, glyph_w=6, glyph_h=8, advance=7, height=10, baseline=9,
                          leading=2, top=1, space_width=4)
    put(FONT_SHEET, sheet)
    put(FONT_METRICS, metrics)
    for bank_id, entries in banks.items():
        files[file_name(bank_id)] = bank(entries)
    return files


if __name__ == "__main__":
    write(os.path.normpath(OUT), build())
