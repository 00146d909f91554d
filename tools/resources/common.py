"""Writers for the placeholder resources the MIDlets read (Python 3, standard library only).

Formats, as the Java code reads them:
- ids: bit 29 = entry of a bank file, bits 24-28 = type, bits 16-23 = bank (255 = the selected
  locale's bank), low 15 bits = entry or file; a plain resource is the file "/" + hex(id & 0x7fff).
- bank file: u16 flags (0x8000 sequential ids, 0x4000 int offsets), u16 count, [u16 first id],
  per entry [u16 id] and a u16 or int offset, then an int end offset; offsets count from the
  start of the file (ResourceCache.seekBank, GameEngine.openPack).
- type 5 list: u16 count, then big-endian ints.
- strings: UTF-8 bytes; index and font names: DataOutputStream.writeUTF.
- images: PNG; sounds: standard MIDI files.
- font: a glyph sheet image plus metrics as BitmapFont/TextFont read them.
"""

import os
import struct
import zlib

PACKED = 0x20000000
LOCALE_BANK = 0xFF

T_STRING = 1
T_IMAGE = 2
T_FONT = 3
T_LIST = 5
T_MIDI = 0xB


def rid(type_, entry, bank=None):
    """Resource id: a bank entry when bank is given, else a plain file."""
    if bank is None:
        return type_ << 24 | entry
    return PACKED | type_ << 24 | bank << 16 | entry


def file_name(id_):
    """File name of a plain resource or bank: lowercase hex of the low 15 bits."""
    return "%x" % (id_ & 0x7FFF)


def u8(v):
    return struct.pack(">B", v)


def u16(v):
    return struct.pack(">H", v)


def i32(v):
    return struct.pack(">i", v - (1 << 32) if v >= 1 << 31 else v)


def utf8(s):
    return s.encode("utf-8")


def java_utf(s):
    """DataOutputStream.writeUTF for text without NUL or characters beyond U+FFFF."""
    data = s.encode("utf-8")
    assert "\0" not in s and all(ord(c) < 0x10000 for c in s) and len(data) < 0x10000
    return u16(len(data)) + data


def int_list(ids):
    """Type 5 list: u16 count, then the ints."""
    return u16(len(ids)) + b"".join(i32(i) for i in ids)


def png(width, height, rgb):
    """An opaque PNG of one plain colour (8-bit RGB)."""
    row = b"\0" + bytes([rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF]) * width

    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))

    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height, 9))
            + chunk(b"IEND", b""))


def _vlq(v):
    out = [v & 0x7F]
    v >>= 7
    while v:
        out.insert(0, v & 0x7F | 0x80)
        v >>= 7
    return bytes(out)


def midi(notes, division=96):
    """A format-0 MIDI file playing (key, ticks) notes one after another on channel 0."""
    track = b""
    for key, ticks in notes:
        track += _vlq(0) + bytes([0x90, key, 64]) + _vlq(ticks) + bytes([0x80, key, 0])
    track += _vlq(0) + b"\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, division)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def bank(entries, sequential=False):
    """A bank file of {entry: bytes}; entry numbers are the low 15 bits of the ids."""
    by_low = {}
    for e, d in entries.items():
        assert e & 0x7FFF not in by_low, "entry %x twice in one bank" % e
        by_low[e & 0x7FFF] = d
    ids = sorted(by_low)
    data = [by_low[i] for i in ids]
    count = len(ids)
    if sequential:
        assert ids == list(range(ids[0], ids[0] + count))
    total = sum(len(d) for d in data)
    for wide in (False, True):
        header = 4 + (2 if sequential else 0) + count * (4 if wide else 2) + 4
        if not sequential:
            header += 2 * count
        if wide or header + total <= 0xFFFF:
            break
    out = u16((0x8000 if sequential else 0) | (0x4000 if wide else 0)) + u16(count)
    if sequential:
        out += u16(ids[0])
    pos = header
    for i, d in zip(ids, data):
        if not sequential:
            out += u16(i)
        out += i32(pos) if wide else u16(pos)
        pos += len(d)
    out += i32(pos)
    assert len(out) == header
    return out + b"".join(data)


def index(locales, table=()):
    """Index resource: int n + n ints (the type-6 redirect table), then a u8 count of
    (UTF name, UTF label, int id) per locale, the id's low bits naming its string bank."""
    out = i32(len(table)) + b"".join(i32(v) for v in table) + u8(len(locales))
    for name, label, id_ in locales:
        out += java_utf(name) + java_utf(label) + i32(id_)
    return out


def font(chars, glyph_w, glyph_h, advance, height, baseline, leading=0, extra_spacing=0,
         top=0, space_width=None, columns=16, rgb=0xFFFFFF):
    """A bitmap font: (sheet PNG, metrics). Every glyph is a plain glyph_w x glyph_h box on a
    one-colour sheet of `columns` cells per row; ' ' is a spacing-only entry of space_width.

    Metrics (BitmapFont.loadData / TextFont): 4 unused bytes, u8 baseline, u8 height,
    s8 extra spacing, s8 leading, u16 glyph count, u16 spacing-only count, UTF glyph chars
    (sorted), per glyph s16 x, s16 y, s8 width, s8 height, s8 left, s8 top, s8 advance,
    1 unused byte, then UTF spacing-only chars (sorted), per entry s8 left, s8 width."""
    glyphs = sorted(set(chars) - {" "})
    spaces = [" "] if space_width is not None else []
    out = b"\0\0\0\0" + struct.pack(">BBbbHH", baseline, height, extra_spacing, leading,
                                    len(glyphs), len(spaces))
    out += java_utf("".join(glyphs))
    for n in range(len(glyphs)):
        x, y = n % columns * glyph_w, n // columns * glyph_h
        out += struct.pack(">hhbbbbbb", x, y, glyph_w, glyph_h, 0, top, advance, 0)
    out += java_utf("".join(spaces))
    for _ in spaces:
        out += struct.pack(">bb", 0, space_width)
    rows = (len(glyphs) + columns - 1) // columns
    return png(columns * glyph_w, rows * glyph_h, rgb), out


def write(folder, files):
    """Writes {name: bytes} into folder and lists what was written."""
    os.makedirs(folder, exist_ok=True)
    for name in sorted(files):
        with open(os.path.join(folder, name), "wb") as f:
            f.write(files[name])
        print("%-6s %6d bytes" % (name, len(files[name])))
