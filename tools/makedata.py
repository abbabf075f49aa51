#!/usr/bin/env python3
# Generator of the game's data files (placeholder art, text table, font, road tables, silent music).
"""Writes every file the game loads under src/main/resources, deterministically.

Run from anywhere:  python3 tools/makedata.py
Standard library only (math, os, struct, zlib). Formats follow Storage.loadPackage, SpriteSheet.load,
TextRenderer.loadFonts/readTextData and RaceGame.loadEngineData; see the notes at each builder.
The art is placeholder art made of flat coloured boxes, outlines and polygons: plain shapes that
make the race readable (cars seen from behind, trees, houses, signs, tunnel walls, seven-segment
clock digits), no text. The text table holds glyph codes only: ids that the game shows through
TextRenderer.patternTable hold that table's bytes exactly as they stand in the Java source, every
other id holds placeholder glyphs of about the width of the text the game shows for it.
"""
import math
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------------------------------------
# PNG images
# ---------------------------------------------------------------------------------------------


def _chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


class Img(object):
    """RGBA canvas, fully transparent at first."""

    def __init__(self, w, h, rgb=None):
        self.w, self.h = w, h
        self.px = bytearray(w * h * 4)
        if rgb is not None:
            self.fill(0, 0, w, h, rgb)

    def put(self, x, y, rgb, a=255):
        if 0 <= x < self.w and 0 <= y < self.h:
            i = (y * self.w + x) * 4
            self.px[i:i + 4] = bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, a))

    def fill(self, x, y, w, h, rgb, a=255):
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                self.put(xx, yy, rgb, a)
        return self

    def outline(self, x, y, w, h, rgb, t=1):
        self.fill(x, y, w, t, rgb)
        self.fill(x, y + h - t, w, t, rgb)
        self.fill(x, y, t, h, rgb)
        self.fill(x + w - t, y, t, h, rgb)
        return self

    def box(self, rgb, edge, t=1):
        """Flat box over the whole canvas with an edge line."""
        self.fill(0, 0, self.w, self.h, rgb)
        if self.w > 2 * t and self.h > 2 * t:
            self.outline(0, 0, self.w, self.h, edge, t)
        return self

    def triangle(self, direction, rgb):
        """Flat triangle filling the canvas, its tip at the 'left', 'right' or 'down' side."""
        w, h = self.w, self.h
        for y in range(h):
            for x in range(w):
                if direction in ('left', 'right'):
                    fx = x if direction == 'right' else w - 1 - x
                    half = (h / 2.0) * (1.0 - fx / float(w))
                    inside = abs(y + 0.5 - h / 2.0) <= half
                else:
                    half = (w / 2.0) * (1.0 - y / float(h))
                    inside = abs(x + 0.5 - w / 2.0) <= half
                if inside:
                    self.put(x, y, rgb)
        return self

    def polygon(self, pts, rgb):
        """Fills the polygon (a list of (x, y) points): every pixel whose centre lies inside."""
        ys = [y for _, y in pts]
        for y in range(max(0, int(math.floor(min(ys)))), min(self.h, int(math.ceil(max(ys))) + 1)):
            cy = y + 0.5
            xs = []
            for (x0, y0), (x1, y1) in zip(pts, pts[1:] + pts[:1]):
                if (y0 <= cy < y1) or (y1 <= cy < y0):
                    xs.append(x0 + (cy - y0) * (x1 - x0) / float(y1 - y0))
            xs.sort()
            for a, b in zip(xs[0::2], xs[1::2]):
                for x in range(max(0, int(math.ceil(a - 0.5))), min(self.w, int(math.ceil(b - 0.5)))):
                    self.put(x, y, rgb)
        return self

    def png(self):
        raw = bytearray()
        stride = self.w * 4
        for y in range(self.h):
            raw.append(0)
            raw += self.px[y * stride:(y + 1) * stride]
        ihdr = struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0)
        return (b'\x89PNG\r\n\x1a\n' + _chunk(b'IHDR', ihdr) + _chunk(b'IDAT', zlib.compress(bytes(raw), 9))
                + _chunk(b'IEND', b''))


def png_body(img):
    """The PNG as SpriteSheet.decodePng wants it: no signature, IHDR first, no IEND chunk."""
    data = img.png()
    assert data[12:16] == b'IHDR' and data[-8:-4] == b'IEND'
    return data[8:-12]


def shade(rgb, f):
    """Colour scaled by f (0..2), clamped."""
    r = min(255, int(((rgb >> 16) & 255) * f))
    g = min(255, int(((rgb >> 8) & 255) * f))
    b = min(255, int((rgb & 255) * f))
    return (r << 16) | (g << 8) | b


# ---------------------------------------------------------------------------------------------
# Sprite sheets (SpriteSheet.load) and packages (Storage.loadPackage)
# ---------------------------------------------------------------------------------------------


class Frame(object):
    """One frame: an image (None = empty frame), its offset in the cell, and its short[][]
    property (tag -11, read back by getFrameProperty)."""

    def __init__(self, img, off=(0, 0), shorts=None):
        self.img, self.off, self.shorts = img, off, shorts


def _tag(tag, payload):
    if tag < 0:
        assert len(payload) <= 65535
        return struct.pack('>bH', tag, len(payload)) + payload
    assert len(payload) <= 255
    return struct.pack('>bB', tag, len(payload)) + payload


def _shorts(arrays):
    out = struct.pack('>B', len(arrays))
    for a in arrays:
        out += struct.pack('>B', len(a)) + b''.join(struct.pack('>h', v) for v in a)
    return out


def sheet(cell, frames, ints=None, shorts=None, extra=None, font=None):
    """Type-1 package entry. cell = (w, h), both non-zero. ints -> property 0 (tag -9), shorts ->
    property 1 (tag -11), extra -> extraData rows (tag -1; None or [] = null row), font =
    (info 4 bytes, character string) -> properties 3 and 2 (tag -20). Frame offsets go to tag -18
    (or -19 when they do not fit a byte)."""
    cw, ch = cell
    assert 0 < cw < 32768 and 0 < ch < 32768 and 0 < len(frames) < 256
    tags = []
    if extra is not None:
        payload = struct.pack('>B', len(extra))
        for row in extra:
            row = row or []
            payload += struct.pack('>BB', 0, len(row)) + bytes(v & 255 for v in row)
        tags.append(_tag(-1, payload))
    if ints is not None:
        tags.append(_tag(-9, b''.join(struct.pack('>i', v) for v in ints)))
    if shorts is not None:
        tags.append(_tag(-11, _shorts(shorts)))
    if font is not None:
        info, chars = font
        tags.append(_tag(-20, bytes(v & 255 for v in info) + chars.encode('utf-16-le')))
    offs = [f.off for f in frames]
    if any(o != (0, 0) for o in offs):
        if all(0 <= v <= 255 for o in offs for v in o):
            tags.append(_tag(-18, b''.join(struct.pack('>BB', *o) for o in offs)))
        else:
            tags.append(_tag(-19, b''.join(struct.pack('>hh', *o) for o in offs)))
    out = struct.pack('>BhhH', len(frames), cw, ch, 0) + struct.pack('>B', len(tags)) + b''.join(tags)
    for f in frames:
        ftags = []
        if f.shorts is not None:
            ftags.append(_tag(-11, _shorts(f.shorts)))
        out += struct.pack('>B', len(ftags)) + b''.join(ftags)
        if f.img is None:
            out += struct.pack('>i', 0)
        else:
            body = png_body(f.img)
            out += struct.pack('>i', len(body)) + body
    return (1, out)


def raw(data, kind=0):
    """Raw package entry (any type but 1 and 14 is kept as byte[])."""
    assert kind not in (1, 14)
    return (kind, data)


def package(entries):
    """entries: list of (id, (type, body)). Directory of u24 size, u8 type, u16 id, then bodies."""
    ids = [i for i, _ in entries]
    assert len(set(ids)) == len(ids)
    index = b''
    bodies = b''
    for ident, (kind, body) in entries:
        assert 0 < len(body) < (1 << 24) and 0 <= ident < 65536
        index += struct.pack('>I', len(body))[1:] + struct.pack('>BH', kind, ident)
        bodies += body
    assert len(index) <= 65535
    return struct.pack('>H', len(index)) + index + bodies


def simple(w, h, rgb, edge=None, t=1):
    img = Img(w, h)
    return img.box(rgb, edge if edge is not None else shade(rgb, 0.55), t)


def one(w, h, rgb, edge=None):
    """Sheet with a single flat frame of cell size."""
    return sheet((w, h), [Frame(simple(w, h, rgb, edge))])


def midi_silent():
    """Minimal standard MIDI file: header, one track holding only end-of-track."""
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'


# ---------------------------------------------------------------------------------------------
# Tables copied from the Java source
# ---------------------------------------------------------------------------------------------

# TextRenderer.patternTable, byte for byte. A line whose glyphs equal (a prefix of) entry k is
# drawn as charTable[k]; the texts shown that way must hold these bytes.
PATTERNS = [
    [39, 27],
    [39, 53, 53],
    [42, 37, 35, 28, 34, 10],
    [42, 37, 35, 28, 34, 9],
    [42, 37, 35, 28, 34, 8],
    [42, 37, 35, 28, 34, 7],
    [42, 37, 35, 28, 34, 6],
    [42, 37, 35, 28, 34, 5],
    [42, 37, 35, 28, 34, 4],
    [42, 37, 35, 28, 34, 3],
    [42, 37, 35, 28, 34, 2],
    [42, 37, 35, 28, 34, 1],
    [13, 60, 52, 65, 42, 54, 65, 11, 59],
    [2, 8, 24, 1, 1],
    [14, 11, 59, 65, 15, 51],
    [2, 8, 24, 3, 1],
    [61, 11, 13, 39, 12],
    [2, 8, 24, 5, 1],
    [68, 11, 52, 65, 59],
    [2, 9, 24, 1, 1],
    [68, 11, 42, 33, 15, 52],
    [2, 9, 24, 3, 1],
    [68, 52, 65, 42, 54, 65, 11, 59],
    [2, 9, 24, 5, 1],
    [51, 11, 52, 42],
    [2, 10, 24, 1, 1],
    [52, 11, 42, 45, 66, 42],
    [2, 10, 24, 3, 1],
    [42, 39, 52, 15, 59],
    [2, 10, 24, 5, 1],
    [54, 66, 5],
    [3, 1, 24, 1, 1],
    [42, 32, 41, 50, 37],
    [45, 34, 44, 30, 43, 48],
    [51, 41, 27, 28],
    [59, 41, 50, 48, 35, 29],
    [16, 29, 35, 37],
    [60, 30, 29, 29, 31],
    [42, 55, 30, 27, 28, 57],
    [42, 55, 30, 27, 28, 57, 32, 30, 29, 29, 31],
    [42, 37, 50, 35, 30, 28, 32, 37],
    [59, 35, 50, 50, 41, 55],
    [36, 30, 44, 34],
    [42, 37, 35, 50, 37, 50, 35, 46, 34],
    [15, 35, 31, 57],
    [60, 35, 50, 44],
    [51, 41, 27, 44, 41, 27],
    [12, 50, 43, 38, 34, 29, 29, 34, 31],
    [13, 35, 27, 27, 34, 31],
    [52, 41, 48, 34],
    [36, 32, 35, 37, 67, 31, 43, 40, 13, 32, 43, 46, 63, 57, 21, 11, 50, 34, 57, 41, 43, 31, 46, 35, 50,
     34, 44, 21],
    [13, 41, 48, 34, 41, 27, 49, 35, 49, 57, 19, 51, 34, 37, 48, 34, 31, 32, 41, 55, 57, 41, 43, 31, 41,
     48, 34, 37, 50, 30, 46, 63, 31, 19],
    [58, 41, 43, 35, 50, 34, 28, 41, 30, 27, 28, 44, 41, 55, 27, 28, 50, 35, 27, 44, 40, 35, 25],
    [65, 67, 29, 29, 29, 34, 35, 44, 37, 32, 34, 55, 35, 57, 25],
    [42, 32, 41, 55, 48, 34, 55, 32, 35, 37, 57, 41, 43, 67, 62, 34, 28, 41, 37, 25],
    [15, 27, 41, 43, 28, 32, 37, 35, 29, 63, 30, 27, 28, 56, 29, 34, 37, 67, 31, 28, 41, 25],
    [51, 34, 37, 67, 31, 44, 41, 37, 32, 30, 31, 25],
    [59, 41, 23, 29, 35, 44, 30, 34, 31, 53, 30, 50, 31, 37, 23, 37, 32, 30, 31, 37, 30, 48, 34, 19],
    [33, 29, 34, 35, 31, 34, 44, 41, 27, 67, 37, 46, 50, 57, 56, 55, 32, 34, 27, 65, 49, 34, 35, 37, 57,
     41, 43, 19, 65, 37, 67, 31, 41, 27, 29, 57, 35, 28, 35, 48, 34, 19],
    [51, 35, 44, 30, 34, 31, 53, 30, 50, 31, 37, 25, 60, 30, 32, 30, 25],
    [54, 50, 57, 37, 41, 63, 34, 34, 40, 43, 40, 55, 30, 37, 32, 48, 34, 56, 28, 50, 35, 27, 44, 40, 35,
     25, 60, 30, 32, 30, 25],
    [54, 50, 57, 29, 30, 40, 31, 37, 30, 46, 63, 27, 34, 38, 37, 37, 30, 48, 34, 56, 32, 41, 27, 34, 57,
     17, 28, 50, 34, 35, 31, 34, 44, 41, 34, 31, 27, 67, 37, 28, 41, 55, 30, 37, 32, 57, 41, 43, 50, 46,
     41, 48, 40, 29, 34, 38, 30, 41, 27, 19],
    [58, 41, 43, 50, 34, 48, 30, 27, 44, 48, 34, 41, 53, 48, 57, 31, 34, 29, 53, 35, 31, 35, 57, 41, 43,
     27, 28, 48, 35, 27, 19, 39, 27, 29, 57, 55, 30, 37, 32, 41, 43, 37, 35, 27, 57, 63, 30, 27, 44, 41,
     53, 37, 35, 29, 34, 27, 37, 41, 50, 31, 37, 57, 29, 34, 19],
    [65, 37, 32, 30, 27, 63, 57, 41, 43, 27, 34, 34, 44, 35, 29, 34, 31, 31, 41, 27, 57, 41, 43, 27, 28,
     48, 35, 27, 19, 51, 34, 37, 48, 34, 37, 34, 35, 46, 32, 57, 41, 43, 41, 27, 34, 19],
    [58, 41, 43, 48, 35, 57, 32, 35, 62, 34, 37, 32, 34, 29, 41, 41, 63, 31, 56, 57, 41, 43, 27, 28, 29,
     35, 44, 57, 56, 49, 43, 37, 44, 41, 57, 41, 43, 32, 35, 62, 34, 55, 32, 35, 37, 30, 37, 37, 35, 63,
     34, 31, 37, 41, 55, 30, 27, 21],
    [65, 27, 37, 34, 50, 34, 31, 37, 30, 27, 28, 46, 35, 50, 19, 14, 30, 44, 57, 41, 43, 49, 43, 30, 29,
     44, 30, 37, 53, 50, 41, 48, 31, 46, 50, 35, 40, 48, 34, 37, 35, 29, 57, 41, 43, 50, 31, 34, 29, 53,
     21],
    [60, 35, 62, 34, 57, 41, 43, 37, 32, 41, 43, 28, 32, 37, 35, 49, 41, 43, 37, 28, 34, 37, 37, 30, 27,
     28, 57, 41, 43, 50, 31, 34, 29, 53, 31, 41, 48, 34, 37, 35, 29, 34, 27, 37, 21],
    [12, 34, 32, 30, 27, 44, 34, 62, 34, 50, 57, 48, 35, 46, 32, 41, 48, 35, 27, 37, 32, 34, 50, 34, 30,
     31, 35, 29, 30, 37, 37, 29, 34, 46, 32, 30, 29, 44, 56, 55, 32, 41, 55, 30, 29, 29, 55, 35, 27, 37,
     37, 41, 46, 50, 57, 56, 55, 32, 34, 27, 65, 49, 34, 35, 37, 32, 30, 48, 19],
    [11, 50, 34, 57, 41, 43, 31, 43, 50, 34, 57, 41, 43, 67, 50, 34, 55, 34, 35, 50, 30, 27, 28, 34, 27,
     41, 43, 28, 32, 48, 35, 63, 34, 17, 43, 40, 21, 65, 37, 32, 30, 27, 63, 65, 46, 35, 27, 31, 34, 34,
     35, 31, 40, 41, 37, 41, 53, 57, 41, 43, 50, 35, 46, 37, 43, 35, 29, 31, 63, 30, 27, 19],
    [14, 30, 44, 57, 41, 43, 49, 50, 30, 27, 28, 57, 41, 43, 50, 46, 35, 50, 56, 70, 50, 35, 27, 44, 40,
     35, 21, 39, 50, 44, 30, 44, 57, 41, 43, 29, 34, 35, 62, 34, 30, 37, 49, 35, 46, 63, 30, 27, 37, 32,
     34, 37, 32, 30, 50, 37, 30, 34, 31, 21],
    [60, 35, 32, 35, 25, 54, 32, 35, 37, 67, 29, 29, 31, 32, 41, 55, 57, 41, 43, 25],
    [12, 34, 37, 37, 34, 50, 29, 43, 46, 63, 27, 34, 38, 37, 37, 30, 48, 34, 19],
    [60, 30, 32, 30, 25, 58, 41, 43, 32, 35, 44, 27, 67, 37, 31, 34, 34, 27, 37, 32, 35, 37, 46, 41, 48,
     30, 27, 28, 25],
    [65, 37, 31, 34, 34, 48, 31, 62, 30, 46, 37, 41, 50, 57, 30, 31, 48, 30, 27, 34, 41, 27, 46, 34, 35,
     28, 35, 30, 27, 25],
    [13, 41, 43, 29, 44, 57, 41, 43, 28, 30, 62, 34, 48, 34, 35, 29, 30, 37, 37, 29, 34, 46, 41, 48, 40,
     34, 37, 30, 37, 30, 41, 27, 27, 34, 38, 37, 37, 30, 48, 34, 21],
    [12, 34, 28, 30, 27, 27, 34, 50, 31, 29, 43, 46, 63, 25],
    [60, 48, 48, 19, 19, 19],
    [65, 67, 29, 29, 28, 34, 37, 57, 41, 43, 27, 34, 38, 37, 37, 30, 48, 34, 25],
    [58, 41, 43, 55, 34, 50, 34, 62, 30, 46, 37, 41, 50, 30, 41, 43, 31, 37, 32, 30, 31, 37, 30, 48, 34,
     56, 49, 43, 37, 65, 44, 41, 27, 41, 37, 30, 27, 37, 34, 27, 44, 37, 41, 29, 34, 37, 37, 32, 35, 37,
     32, 35, 40, 40, 34, 27, 35, 28, 35, 30, 27, 19],
    [65, 28, 43, 34, 31, 31, 57, 41, 43, 55, 34, 50, 34, 31, 29, 30, 28, 32, 37, 29, 57, 49, 34, 37, 37,
     34, 50, 37, 32, 35, 27, 34, 38, 40, 34, 46, 37, 34, 44, 19],
    [23, 11, 27, 44, 37, 32, 34, 55, 30, 27, 27, 34, 50, 30, 31, 19, 19, 19, 42, 37, 34, 62, 34, 25, 25,
     25, 42, 34, 34, 57, 35, 29, 35, 37, 34, 50, 28, 43, 57, 31, 56, 65, 67, 48, 41, 53, 53, 37, 41, 46,
     34, 29, 34, 49, 50, 35, 37, 34, 25, 60, 41, 37, 46, 32, 30, 46, 63, 31, 35, 50, 34, 35, 29, 29, 41,
     55, 34, 44, 37, 41, 69, 41, 30, 27, 25, 23],
    [23, 58, 34, 31, 25, 65, 44, 30, 44, 30, 37, 25, 36, 32, 41, 67, 31, 37, 32, 34, 48, 35, 27, 21, 65,
     35, 48, 25, 23],
    [54, 32, 35, 37, 55, 35, 31, 34, 35, 31, 57, 25, 65, 37, 32, 41, 43, 28, 32, 37, 57, 41, 43, 28, 43,
     57, 31, 55, 34, 50, 34, 31, 43, 40, 40, 41, 31, 34, 44, 37, 41, 49, 34, 40, 50, 41, 31, 25, 60, 30,
     32, 30, 25],
    [42, 40, 29, 34, 27, 44, 30, 44, 19, 11, 27, 41, 37, 32, 34, 50, 37, 50, 41, 40, 32, 57, 53, 41, 50,
     48, 57, 46, 41, 29, 29, 34, 46, 37, 30, 41, 27, 19],
    [65, 28, 43, 34, 31, 31, 30, 37, 67, 31, 41, 27, 29, 57, 53, 35, 30, 50, 37, 32, 35, 37, 65, 55, 30,
     27, 19, 11, 53, 37, 34, 50, 35, 29, 29, 56, 65, 35, 48, 37, 32, 34, 49, 34, 31, 37, 19],
    [65, 67, 29, 29, 28, 34, 37, 57, 41, 43, 27, 34, 38, 37, 57, 34, 35, 50, 25],
    [65, 67, 29, 29, 32, 35, 62, 34, 37, 41, 44, 41, 31, 41, 48, 34, 30, 27, 37, 34, 27, 31, 30, 62, 34,
     37, 50, 35, 30, 27, 30, 27, 28, 19, 59, 34, 38, 37, 57, 34, 35, 50, 56, 65, 67, 29, 29, 55, 30, 27,
     53, 41, 50, 31, 43, 50, 34, 19],
    [54, 32, 35, 37, 67, 31, 55, 32, 35, 37, 65, 67, 29, 29, 31, 35, 57, 27, 34, 38, 37, 57, 34, 35, 50,
     19, 19, 19, 41, 50, 48, 35, 57, 49, 34, 27, 41, 37, 37, 32, 41, 31, 34, 34, 38, 35, 46, 37, 55, 41,
     50, 44, 31, 56, 49, 43, 37, 31, 41, 48, 34, 37, 32, 30, 27, 28, 29, 30, 63, 34, 30, 37, 19, 60, 30,
     32, 30, 25],
    [65, 37, 31, 34, 34, 48, 31, 65, 67, 29, 29, 29, 34, 35, 62, 34, 34, 48, 40, 37, 57, 32, 35, 27, 44,
     34, 44, 37, 32, 30, 31, 37, 30, 48, 34, 19, 12, 43, 37, 27, 34, 38, 37, 57, 34, 35, 50, 56, 65, 55,
     30, 29, 29, 46, 34, 50, 37, 35, 30, 27, 29, 57, 46, 29, 35, 30, 48, 62, 30, 46, 37, 41, 50, 57, 25],
    [65, 37, 67, 31, 30, 48, 40, 41, 31, 31, 30, 49, 29, 34, 37, 41, 28, 34, 37, 35, 44, 34, 31, 46, 34,
     27, 37, 46, 50, 35, 27, 63, 31, 32, 35, 53, 37, 50, 41, 37, 35, 37, 30, 41, 27, 48, 35, 37, 50, 30,
     38, 30, 27, 12, 50, 43, 38, 34, 29, 29, 34, 31, 19, 65, 67, 29, 29, 49, 50, 30, 27, 28, 31, 40, 35,
     50, 34, 40, 35, 50, 37, 31, 55, 30, 37, 32, 48, 34, 27, 34, 38, 37, 57, 34, 35, 50, 35, 27, 44, 55,
     30, 27, 53, 41, 50, 31, 43, 50, 34, 25],
    [59, 41, 57, 41, 43, 55, 41, 27, 37, 25, 51, 41, 41, 31, 34, 50, 25],
    [59, 41, 57, 41, 43, 55, 41, 27, 37, 25, 65, 67, 62, 34, 28, 41, 37, 37, 34, 27, 35, 37, 35, 31, 37,
     34, 53, 41, 50, 55, 30, 27, 27, 30, 27, 28, 25],
    [12, 43, 37, 43, 27, 37, 30, 29, 37, 32, 34, 27, 56, 57, 41, 43, 67, 29, 29, 49, 34, 63, 27, 41, 55,
     27, 35, 31, 35, 29, 41, 41, 31, 34, 50, 25, 60, 30, 32, 30, 25, 51, 41, 41, 31, 34, 50, 25],
    [65, 31, 30, 27, 46, 34, 50, 34, 29, 57, 44, 41, 43, 49, 37, 37, 32, 35, 37, 25, 65, 46, 35, 27, 31,
     40, 41, 37, 35, 29, 41, 41, 31, 34, 50, 56, 55, 32, 34, 27, 65, 31, 34, 34, 41, 27, 34, 56, 35, 27,
     44, 65, 67, 48, 31, 34, 34, 30, 27, 28, 41, 27, 34, 27, 41, 55, 19],
    [54, 32, 30, 31, 50, 35, 46, 34, 50, 34, 77, 43, 30, 50, 34, 31, 35, 37, 29, 34, 35, 31, 37, 31, 41,
     48, 34, 48, 30, 27, 30, 48, 43, 48, 41, 53, 37, 35, 29, 34, 27, 37, 19, 33, 34, 50, 32, 35, 40, 31,
     57, 41, 43, 31, 32, 41, 43, 29, 44, 28, 34, 37, 57, 41, 43, 50, 31, 34, 29, 53, 35, 49, 30, 63, 34,
     21],
    [51, 41, 41, 31, 34, 50, 25, 60, 35, 32, 35, 25],
    [58, 41, 43, 67, 50, 34, 27, 41, 37, 44, 41, 30, 27, 28, 37, 41, 41, 28, 50, 34, 35, 37, 56, 32, 35,
     62, 34, 57, 41, 43, 27, 41, 37, 30, 46, 34, 44, 21],
    [70, 30, 50, 29, 33, 41, 55, 34, 50, 25, 60, 30, 32, 30, 25],
    [15, 62, 34, 50, 57, 49, 41, 44, 57, 32, 35, 31, 37, 41, 31, 37, 35, 50, 37, 31, 41, 48, 34, 55, 32,
     34, 50, 34, 19, 12, 43, 37, 40, 34, 50, 32, 35, 40, 31, 57, 41, 43, 31, 32, 41, 43, 29, 44, 31, 30,
     28, 27, 43, 40, 53, 41, 50, 37, 32, 34, 69, 43, 27, 30, 41, 50, 50, 35, 46, 34, 21],
    [60, 35, 62, 34, 57, 41, 43, 35, 46, 37, 43, 35, 29, 29, 57, 44, 50, 30, 62, 34, 27, 35, 46, 35, 50,
     49, 34, 53, 41, 50, 34, 21],
    [36, 32, 35, 37, 37, 32, 34, 19, 19, 19, 58, 41, 43, 35, 50, 34, 27, 41, 37, 31, 43, 40, 40, 41, 31,
     34, 44, 37, 41, 49, 34, 35, 32, 34, 35, 44, 41, 53, 48, 34, 25],
    [65, 28, 43, 34, 31, 31, 37, 41, 44, 35, 57, 55, 35, 31, 27, 67, 37, 48, 57, 49, 34, 31, 37, 44, 35,
     57, 19, 65, 67, 29, 29, 44, 41, 49, 34, 37, 37, 34, 50, 37, 41, 48, 41, 50, 50, 41, 55, 25],
    [58, 34, 35, 32, 55, 34, 29, 29, 56, 30, 37, 67, 31, 69, 43, 31, 37, 35, 28, 35, 48, 34, 19],
    [65, 37, 32, 41, 43, 28, 32, 37, 57, 41, 43, 27, 34, 34, 44, 34, 44, 35, 29, 30, 37, 37, 29, 34, 62,
     30, 46, 37, 41, 50, 57, 37, 41, 49, 41, 41, 31, 37, 57, 41, 43, 50, 31, 34, 29, 53, 34, 31, 37, 34,
     34, 48, 19, 12, 43, 37, 37, 41, 48, 41, 50, 50, 41, 55, 65, 55, 30, 29, 29, 31, 32, 41, 55, 27, 41,
     48, 34, 50, 46, 57, 19],
    [14, 35, 50, 27, 25, 65, 27, 34, 34, 44, 37, 41, 50, 34, 40, 29, 35, 46, 34, 48, 57, 53, 43, 34, 29,
     30, 27, 69, 34, 46, 37, 30, 41, 27, 44, 30, 31, 40, 29, 35, 46, 34, 48, 34, 27, 37, 62, 34, 46, 37,
     41, 50, 25],
    [51, 34, 37, 67, 31, 31, 32, 41, 55, 37, 32, 34, 48, 55, 32, 35, 37, 55, 34, 67, 50, 34, 48, 35, 44,
     34, 41, 53, 25],
    [51, 34, 37, 67, 31, 37, 35, 63, 34, 37, 32, 30, 31, 49, 35, 49, 57, 53, 41, 50, 35, 50, 30, 44, 34, 25],
    [51, 34, 37, 67, 31, 32, 35, 62, 34, 31, 41, 48, 34, 53, 43, 27, 25, 60, 30, 32, 30, 25],
    [51, 34, 37, 43, 31, 27, 41, 37, 32, 34, 31, 30, 37, 35, 37, 34, 25, 36, 34, 32, 35, 62, 34, 35, 50,
     35, 46, 34, 37, 41, 55, 30, 27, 19],
    [65, 67, 62, 34, 69, 43, 31, 37, 53, 30, 38, 34, 44, 35, 27, 44, 30, 48, 40, 50, 41, 62, 34, 44, 37,
     32, 34, 46, 50, 35, 27, 63, 31, 32, 35, 53, 37, 50, 41, 37, 35, 37, 30, 41, 27, 48, 35, 37, 50, 30,
     38, 19, 51, 34, 37, 67, 31, 37, 50, 57, 30, 37, 41, 43, 37, 25],
]

# Shape of the text TextRenderer.drawMessage shows for each text slot (id & 0xFFFF), as runs of
# W (wide, CJK) / N (narrow) characters, S spaces and L forced line breaks ("%n%").
SHAPES = {
    0: 'W2', 1: 'W3', 2: 'W2', 3: 'W2', 4: 'W2', 5: 'W2', 6: 'W2', 7: 'W2', 8: 'W3', 9: 'W2', 10: 'W4',
    11: 'W1', 12: 'W1', 13: 'W2', 14: 'W3', 15: 'W2', 16: 'W20', 17: 'W13', 18: 'W5', 19: 'W5', 20: 'W1',
    21: 'W1', 22: 'W2', 23: 'W4', 24: 'W2', 25: 'W19N1W12N1W2N1W6', 26: 'W94', 27: 'W3L1W127', 28: 'W5L1W77',
    29: 'W5L1W129', 30: 'W5L1W146', 31: 'W5L1W96',
    32: ('W5L1W4N1W7S2L1S1W4N1W7L1W5S1W4N1W1S1W7N1W6L1W6L1W6N1W13N1W7L1W6N1W13N1W7L1W4N1W5L1W5L1W1N1'
         'W12N1W3N1W1L1W1N1W12N1W3N1W1L1W1N1W12N1W3N1W1L1W1N1W12N1W3N1W1'),
    33: 'W7', 34: 'W2', 35: 'W7L1W4N4L1W3N1L1W5L1W3L1N22L1W5L1N12', 37: 'W2', 38: 'W2', 39: 'W2', 40: 'W3',
    41: 'W3', 42: 'W1', 43: 'W2', 44: 'W1', 45: 'W3', 46: 'W2', 47: 'W2', 48: 'W2', 49: 'W2', 50: 'W5',
    51: 'W2', 52: 'W5', 53: 'W2', 54: 'W2', 55: 'W3', 56: 'W4', 57: 'W3', 58: 'W3', 59: 'W4', 60: 'W14',
    61: 'W2', 62: 'W2', 63: 'W2', 64: 'W4', 65: 'W13', 66: 'W1', 67: 'N21', 68: 'W2', 69: 'W2', 70: 'W4',
    71: 'W15', 72: 'W6', 73: 'W7', 74: 'W2', 75: 'W22', 76: 'W8', 77: 'W14', 78: 'W3', 79: 'W2', 80: 'W2',
    81: 'W3', 82: 'W1', 83: 'W1', 84: 'W44', 85: 'W38', 86: 'W44', 87: 'W44', 88: 'W44', 89: 'W2', 90: 'W4',
    91: 'W4', 92: 'W3', 93: 'W4', 94: 'W4', 95: 'W4', 96: 'W2', 97: 'W2', 98: 'W4', 99: 'W4', 100: 'W4',
    101: 'W4', 102: 'W4', 103: 'W77', 104: 'W129', 105: 'W146', 106: 'W10', 107: 'W8', 108: 'W11', 109: 'W7',
    110: 'W7', 111: 'W7', 112: 'W8', 113: 'W8', 114: 'W11', 115: 'W4', 116: 'W24', 117: 'W19', 118: 'W5',
    119: 'W7', 120: 'W13', 121: 'W8', 122: 'W8', 123: 'W7N1W13N2W7', 124: 'W7S1N2W13N1W7', 125: 'W7N1S1W7',
    126: 'W7N2W7', 127: 'W4', 128: 'W4', 129: 'W18', 130: 'W42N1W71S1N1S1W17', 131: 'W18', 132: 'W22',
    133: 'W22', 134: 'W15', 135: 'W15', 136: 'W15', 137: 'W15', 138: 'W31', 147: 'W2', 199: 'W10', 200: 'W2',
    201: 'W3', 202: 'W3', 203: 'W3', 204: 'W3', 205: 'W3', 206: 'W5', 207: 'W7', 208: 'W6', 209: 'W6',
    210: 'W7', 211: 'W5', 212: 'W4', 213: 'W4S1N1', 214: 'W6', 215: 'W8', 216: 'W6', 217: 'W9', 218: 'W6',
    219: 'W9', 220: 'W17', 221: 'W4', 222: 'W4', 223: 'W62', 224: 'W58', 225: 'W19', 226: 'W38', 227: 'W2',
    228: 'W4', 229: 'W2', 230: 'W2', 231: 'W5',
}

# Approximate width in pixels (system font, 9 px CJK) of charTable[50..109], the speech texts.
SPEECH_PX = [108, 135, 72, 99, 99, 90, 45, 126, 198, 72, 108, 209, 225, 144, 261, 198, 207, 333, 234, 199, 126, 81, 81, 81, 153, 54, 24, 81, 144, 171, 311, 144, 171, 153, 225, 63, 171, 306, 207, 270, 72, 108, 149, 270, 297, 54, 108, 81, 261, 90, 81, 162, 99, 306, 171, 126, 126, 81, 153, 225]

# ---------------------------------------------------------------------------------------------
# Font (/font id 0) and text table (/txt)
# ---------------------------------------------------------------------------------------------

# fontInfo = {spacing, spaceWidth, glyphHeight, baselineOffset}; line height = glyphHeight + 5.
FONT_INFO = (1, 3, 8, 1)
FONT_H = FONT_INFO[2]
# Placeholder glyph codes for the texts the game shows through drawMessage (system font):
# wide ones stand for a CJK character, narrow ones for any other character. Every second glyph
# is a breakable code (TextRenderer.isBreakable), so a line can wrap after it.
WIDE, WIDE_BREAK = 78, 26
NARROW, NARROW_BREAK = 79, 22
SPACE, NEWLINE, ARG = 0, 255, 253
DIGIT0, QUESTION = 1, 21
BREAKABLE = (0, 17, 19, 20, 21, 22, 24, 25, 26)


def font_chars():
    """Character string of the font. Fixed by the code: 0 space, 1..10 digits (appendNumber
    writes value + 1), 17 hyphen (drawn for code 254), 21 '?' (appendString's fallback), and a
    double quote (indexOfQuote). The glyph codes 11..79 that the code and the pattern table use
    stand for private-use placeholder characters; letters and punctuation for appendString follow
    from 80 on."""
    chars = [chr(0xE000 + i) for i in range(80)]
    chars[0] = ' '
    for d in range(10):
        chars[1 + d] = chr(ord('0') + d)
    chars[17] = '-'
    chars[20] = ','
    chars[21] = '?'
    tail = '"' + ''.join(chr(ord('A') + i) for i in range(26)) + ".:!'()/%+&@#*"
    return ''.join(chars) + tail


def glyph_width(index, ch):
    if index in (WIDE, WIDE_BREAK):
        return 10
    if index in (NARROW, NARROW_BREAK):
        return 4
    if index < 80:
        # Digits, punctuation of the fixed slots and the pattern glyphs: the texts shown through
        # patterns are drawn in the system font, and 3 px per glyph (with spacing) gives them about
        # the width of what is shown.
        return 2
    if 'A' <= ch <= 'Z':
        return 5
    return 3 if ch in '"%&@#*/+' else 2


def build_font():
    chars = font_chars()
    frames = [Frame(Img(glyph_width(i, c), FONT_H)) for i, c in enumerate(chars) if i > 0]
    return package([(0, sheet((8, FONT_H), frames, font=(FONT_INFO, chars)))])


def metrics():
    chars = font_chars()
    m = [glyph_width(i, c) for i, c in enumerate(chars)]
    m[0] = FONT_INFO[1]
    return m


def measure(data, start, end, m, trim=True):
    """Port of TextRenderer.measureRange (no arguments)."""
    if trim:
        while end > start and data[end - 1] == 0:
            end -= 1
    if start == end:
        return 0
    total = 0
    k = start
    while k < end:
        code = data[k]
        if code < 253:
            total += m[code]
            if code != 0:
                total += FONT_INFO[0]
        elif code == 253:
            k += 1
        k += 1
    if data[end - 1] == 254:
        total += m[17]
    elif data[end - 1] != 0:
        total -= FONT_INFO[0]
    return total


def layout(data, wrap, m):
    """Port of TextRenderer.layout(font, wrap, 0): list of (from, to, width) per line. Raises
    where the Java code would loop for ever (one segment wider than the wrap width)."""
    start, end = 0, len(data)
    if start == end:
        return [(0, 0, 0)]
    lines = []
    pos = line_start = scan = start
    while pos < end:
        while True:
            scan += 1
            brk = -1
            if scan >= end:
                break
            nxt, prev = data[scan], data[scan - 1]
            if prev == 253:
                continue
            if prev == 255:
                brk = 1
                break
            if prev == 254:
                brk = 2
                break
            if prev in BREAKABLE and nxt not in BREAKABLE:
                brk = 0
                break
        if wrap <= 0 and brk not in (-1, 1):
            seg = 0
        else:
            seg = measure(data, pos, scan, m)
        if wrap > 0 and seg > wrap:
            if pos == line_start:
                raise ValueError('segment wider than %d at %d' % (wrap, pos))
            frm = lines[-1][1] if lines else start
            lines.append((frm, line_start, measure(data, frm, line_start, m)))
            scan = pos = line_start
        else:
            if brk == -1:
                frm = lines[-1][1] if lines else start
                lines.append((frm, scan, seg))
                return lines
            if brk == 1:
                frm = lines[-1][1] if lines else start
                lines.append((frm, scan, seg))
                pos = scan
            line_start = scan
    return lines


def find_pattern(glyphs):
    """Port of TextRenderer.findPattern."""
    for k, pat in enumerate(PATTERNS):
        if len(glyphs) <= len(pat):
            same = 0
            ok = True
            for j, g in enumerate(glyphs):
                if g == pat[j]:
                    same += 1
                    continue
                if same >= 12:
                    return k
                ok = False
                break
            if ok:
                return k
    return -1


def shape_bytes(shape):
    """Placeholder glyphs for a shape string such as 'W5L1N2S1': W wide (CJK) characters,
    N narrow characters, S spaces, L forced line breaks."""
    out = []
    visible = 0
    i = 0
    while i < len(shape):
        kind = shape[i]
        j = i + 1
        while j < len(shape) and shape[j].isdigit():
            j += 1
        count = int(shape[i + 1:j])
        i = j
        for _ in range(count):
            if kind == 'S':
                out.append(SPACE)
            elif kind == 'L':
                out.append(NEWLINE)
            else:
                breakable = visible & 1
                if kind == 'W':
                    out.append(WIDE_BREAK if breakable else WIDE)
                else:
                    out.append(NARROW_BREAK if breakable else NARROW)
                visible += 1
    return out


# Text slots shown through TextRenderer.drawLine, i.e. through patternTable: slot -> pattern index.
PATTERN_SLOTS = {11: 0, 12: 1, 42: 32, 43: 33, 44: 34, 46: 35, 47: 36, 48: 37, 49: 38, 50: 39, 51: 40,
                 53: 41, 54: 42, 61: 44, 62: 35, 63: 45, 227: 46, 228: 47, 229: 48, 230: 49}
SPEECH_FIRST_SLOT = 139        # ids 65675.. (slot 139 + k) show pattern 50 + k
SPEECH_WRAP = 180              # GameScreen2.showBubble text width on a 240 px wide screen
SPEECH_CHINESE_LINE = 186      # usable width of the system-font bubble (WrappedText 190 - 4)
ZERO_RUN = 64                  # spaces that force a line break in a speech text
MAX_RUN = 24                   # glyphs between break opportunities in a speech text


def speech_bytes(k):
    """Bytes of pattern 50 + k with spaces added so that the bubble has about as many lines as the
    text the game shows, each later line matching no pattern (so it draws nothing)."""
    pat = PATTERNS[50 + k]
    n = len(pat)
    m = metrics()
    target = max(1, -(-SPEECH_PX[k] // SPEECH_CHINESE_LINE), -(-n // 50))

    def assemble(cuts):
        out = []
        run = 0
        for i, g in enumerate(pat):
            if i in cuts:
                out.extend([SPACE] * ZERO_RUN)
                run = 0
            elif i > 0 and pat[i - 1] in BREAKABLE and g not in BREAKABLE:
                run = 0
            elif run >= MAX_RUN and g not in BREAKABLE:
                out.append(SPACE)
                run = 0
            out.append(g)
            run += 1
        return out

    # What the code shows for the whole entry: pattern 85 starts with 14 glyphs of pattern 77, so
    # findPattern's 12-glyph rule shows text 77 for it whatever the line holds.
    shown = find_pattern(pat)

    def check(data):
        try:
            lines = layout(data, SPEECH_WRAP, m)
        except ValueError:
            return False
        if len(lines) != target:
            return False
        for li, (a, b, _) in enumerate(lines):
            glyphs = [g for g in data[a:b] if g != 0]
            if not glyphs:
                return False
            if find_pattern(glyphs) != (shown if li == 0 else -1):
                return False
        return True

    bases = [j * n // target for j in range(1, target)]
    choices = [()]
    for _ in bases:
        choices = [ds + (d,) for ds in choices for d in range(-12, 13)]
    choices.sort(key=lambda ds: (sum(abs(d) for d in ds), ds))
    cuts = None
    for ds in choices:
        c = [b + d for b, d in zip(bases, ds)]
        if any(x <= 0 or x >= n or pat[x] in BREAKABLE for x in c) or c != sorted(set(c)):
            continue
        if check(assemble(set(c))):
            cuts = c
            break
    assert cuts is not None, 'speech text %d' % k
    return assemble(set(cuts))


def text_slots():
    """Bytes of every text slot 0..231. Shapes first, then the slots shown through patterns (slot
    147 is both the unused plain id 147 and speech id 65683; the speech wins) and the specials."""
    slots = {}
    for slot, shape in SHAPES.items():
        slots[slot] = shape_bytes(shape)
    for slot, k in PATTERN_SLOTS.items():
        slots[slot] = list(PATTERNS[k])
    for k in range(60):
        slots[SPEECH_FIRST_SLOT + k] = speech_bytes(k)
    # 65749: the race title; RaceGame writes level + 1 as a number over its last byte, so the
    # glyphs become pattern 2..11. Here it is pattern 11 with a space before the number.
    slots[213] = list(PATTERNS[11][:-1]) + [SPACE, PATTERNS[11][-1]]
    # 65572: About's version line, argument 0 holds the MIDlet version.
    slots[36] = [NARROW, NARROW_BREAK, SPACE, ARG, 0]
    # 65767: practice countdown; the digit at length - 2 is overwritten with the seconds left.
    slots[231] = shape_bytes('W4') + [SPACE, DIGIT0, QUESTION]
    count = max(slots) + 1
    for s in range(count):
        if s not in slots:
            slots[s] = shape_bytes('W2')      # ids that are not in TextRenderer.drawMessage's switch
    return [slots[s] for s in range(count)]


def build_txt():
    entries = text_slots()
    assert len(entries) >= 232
    data = b''
    offsets = []
    for e in entries:
        assert e and all(0 <= v <= 255 for v in e)
        offsets.append(len(data))
        data += bytes(e)
    assert len(data) <= 32767
    body = struct.pack('>HH', len(entries), len(data)) + b''.join(struct.pack('>H', o) for o in offsets) + data
    # The first type-9 entry of /txt is the text table; its id is free (TextRenderer.textEntryId).
    return package([(0, raw(body, 9))])


def check_texts():
    """Every text lays out without the endless wrap at any plausible width (speech texts are only
    laid out to the bubble width)."""
    m = metrics()
    for slot, e in enumerate(text_slots()):
        speech = SPEECH_FIRST_SLOT <= slot < SPEECH_FIRST_SLOT + 60
        for wrap in range(120 if speech else 40, 241, 2):
            layout(e, wrap, m)


# ---------------------------------------------------------------------------------------------
# Road tables
# ---------------------------------------------------------------------------------------------


def build_engine():
    """engine.dat: s32 count, s32 count, engineTable, engineOffsets. Depth d (7..99) is road row d
    of the 80-row band for a flat road: engineOffsets[d] = D, the distance TrackObject.updateScreen
    puts on row d (row = 2850816 / D + 6.4), and engineTable[d] = d * D / 128 (+1 so that the
    integer row comes out as d), which is also 22528 + (D - 5120) / 20, the camera height that
    TrackObject uses. Depths 0..6 lie above the horizon: 0 = unused."""
    n = 100
    table = [0] * n
    offsets = [0] * n
    for d in range(7, n):
        dist = int(round(2850816 / (d - 6.4)))
        z = d * dist // 128 + 1
        row = (128 * ((z << 10) // dist)) >> 10
        assert row == d and (z << 10) < 2 ** 31
        table[d], offsets[d] = z, dist
    return struct.pack('>ii', n, n) + b''.join(struct.pack('>i', v) for v in table + offsets)


def build_parts():
    """parts.dat: 8 parts x 64 points x (s32 x, s32 y), 32 units apart. Every part starts and ends
    at 0 with a flat slope, so parts join smoothly in any order. RaceGame's weights (curveWeights)
    pick parts 0..2 for flat tracks and 0, 3, 6 for straight ones, so those stay flat / straight.
    Part 0 starts every track and is straight and flat."""
    bump = [math.sin(math.pi * i / 64.0) ** 2 for i in range(64)]
    twin = [math.sin(2 * math.pi * i / 64.0) ** 2 for i in range(64)]
    swing = [math.sin(math.pi * i / 64.0) ** 2 * math.sin(2 * math.pi * i / 64.0) for i in range(64)]
    zero = [0.0] * 64

    def part(xs, ax, ys, ay):
        return [(int(round(ax * a)), int(round(ay * b))) for a, b in zip(xs, ys)]

    parts = [
        part(zero, 0, zero, 0),              # 0 straight, flat
        part(bump, -160000, zero, 0),        # 1 bend to the left, flat
        part(swing, 240000, zero, 0),        # 2 S bend, flat
        part(zero, 0, bump, 12288),          # 3 straight over a crest
        part(bump, 160000, bump, -8192),     # 4 bend to the right through a dip
        part(swing, -240000, bump, 8192),    # 5 S bend over a crest
        part(zero, 0, twin, 16384),          # 6 straight over two hills
        part(bump, 180000, bump, 16384),     # 7 bend to the right over a hill
    ]
    out = b''
    for p in parts:
        for x, y in p:
            out += struct.pack('>ii', x, y)
    assert len(out) == 4096
    return out


# ---------------------------------------------------------------------------------------------
# Placeholder art
# ---------------------------------------------------------------------------------------------

# Driver colours 0..4 (RaceGame.OPPONENT_COLORS) and car colours by car type 0..9 (the debris
# colours in Car.frameTable): 0 police, 1..4 traffic, 5..9 the drivers' cars.
DRIVER_COLORS = [0xFF8A00, 0xAFE000, 0xD92F57, 0xEEDEC1, 0xFFE400]
CAR_COLORS = [0x374E6D, 0xC7D95C, 0x5EC2EB, 0xF23131, 0xE0A03F, 0xFF7A11, 0x9DCB6C, 0xF23131, 0xF7EDE6,
              0xFCD811]


def build_all():
    """/all: id 0 soft-key icons (frame = command + 25: OK, back, exit/no, menu; the cell height
    is the soft-key height), id 1 the selection arrow of menus (frame 1 points right)."""
    keys = [0x2E9E3E, 0xC83232, 0x8C1E1E, 0x3C6ED2]
    soft = sheet((20, 18), [Frame(simple(20, 18, c, shade(c, 1.6))) for c in keys])
    arrow = sheet((8, 10), [Frame(Img(8, 10).triangle('right', 0xFFD200))])
    return package([(0, soft), (1, arrow)])


def build_menu():
    """/menu: 0 top bar (frame 1 tiled, frame 2 beside the focused item of a strip), 1 bottom
    bar, 2 background pattern (a see-through veil over the paused game), 50 menu music. Play area = 320 - 24 - 24 - 2 = 270."""
    top1 = Img(8, 24, 0x1E2850).fill(0, 22, 8, 2, 0x5A6EB4)
    top2 = Img(8, 24, 0x2A3A78).fill(0, 22, 8, 2, 0x5A6EB4)
    bottom = Img(8, 24, 0x1E2850).fill(0, 0, 8, 2, 0x5A6EB4)
    veil = Img(16, 16)
    for y in range(16):
        for x in range(y & 1, 16, 2):
            veil.put(x, y, 0x141C38)
    return package([(0, sheet((8, 24), [Frame(top1), Frame(top2)])),
                    (1, sheet((8, 24), [Frame(bottom)])),
                    (2, sheet((16, 16), [Frame(veil)])),
                    (50, raw(midi_silent()))])


def build_speech():
    """/speech: id 0 frame 1, the marker under a speech bubble (mirrored for the right side)."""
    return package([(0, sheet((20, 16), [Frame(Img(20, 16).triangle('down', 0xFFFFFF))]))])


def build_faces():
    """/faces: ids 0..4 the drivers' faces, frame 1 base and frames 2/3/4 (normal, happy, sad)
    drawn over it; id 5 the police face, two frames that FrameAnimator cycles (row 0 of extraData holds
    the same sequence). Cell 48x48 = the race portrait panel, see build_racegui."""
    moods = [0xF0F0F0, 0x40D040, 0xE03030]
    entries = []
    for i, c in enumerate(DRIVER_COLORS):
        frames = [Frame(simple(48, 48, c, shade(c, 0.5), 2))]
        frames += [Frame(Img(40, 4, m), (4, 40)) for m in moods]
        entries.append((i, sheet((48, 48), frames)))
    police = [Frame(simple(48, 48, 0x2040C0, 0xE0E0E0, 2)), Frame(simple(48, 48, 0xC02020, 0xE0E0E0, 2))]
    entries.append((5, sheet((48, 48), police, extra=[[1, 2]])))
    return package(entries)


def build_character_selection():
    """/character_selection: ids 0..4 the drivers' portraits, 5 'no opponent'; frame 1."""
    entries = [(i, sheet((96, 112), [Frame(simple(96, 112, c, shade(c, 0.5), 2))])) for i, c in enumerate(DRIVER_COLORS)]
    entries.append((5, sheet((96, 112), [Frame(simple(96, 112, 0x606060, 0x303030, 2))])))
    return package(entries)


def build_selection_arrow():
    """/selection_arrow: id 0 frame 1 points left (the right arrow is drawn mirrored)."""
    return package([(0, sheet((14, 20), [Frame(Img(14, 20).triangle('left', 0xFFD200))]))])


def build_minigame_icons():
    """/select_minigame_icons: ids 0..3 mini games, 4 'back', 5 'already played' overlay."""
    colors = [0xC04040, 0x4080C0, 0x40A040, 0xC0A040, 0x707070]
    entries = [(i, sheet((64, 64), [Frame(simple(64, 64, c, shade(c, 1.5), 2))])) for i, c in enumerate(colors)]
    played = Img(64, 64).fill(0, 0, 64, 64, 0x000000, 0x90).outline(0, 0, 64, 64, 0xE03030, 3)
    entries.append((5, sheet((64, 64), [Frame(played)])))
    return package(entries)


def build_hotel():
    """/hotel: id 0 results backdrop, id 1 lobby; both 200x120 (sheet 0's size lays out both and
    the character panel)."""
    return package([(0, sheet((200, 120), [Frame(simple(200, 120, 0x3A2030, 0x8C6478, 2))])),
                    (1, sheet((200, 120), [Frame(simple(200, 120, 0x20383A, 0x64888C, 2))]))])


PIECE_COLORS = [0xE04040, 0xE09030, 0xE0D030, 0x60C040, 0x30B0B0, 0x3070E0, 0x8050D0, 0xD050A0]


def build_sabotage():
    """/sabotage: id 0 big board pieces, id 1 small board pieces; pieces 1..8 are frames 2..9,
    each its own colour. Cell + 1 is the board step: 3 * 58 + 2 + 3 * 24 + 2 = 252 <= 270."""
    entries = []
    for ident, size in ((0, 58), (1, 24)):
        frames = [Frame(simple(size, size, 0x505050))]
        frames += [Frame(simple(size, size, c, shade(c, 0.5), 2 if size > 30 else 1)) for c in PIECE_COLORS]
        entries.append((ident, sheet((size, size), frames)))
    return package(entries)


def build_hustle():
    """/hustle: id 0 card faces 1..5, id 1 cursors (you, CPU, you locked, CPU locked), id 2 card
    back. Card 44 px, cell step 45, board 4 x 45 = 180 above the 72 px score panel."""
    cards = [0xE04040, 0xE0D030, 0x40B040, 0x3070E0, 0xB050D0]
    faces = sheet((44, 44), [Frame(simple(44, 44, c, shade(c, 0.5), 2)) for c in cards])
    cursors = sheet((45, 45), [Frame(Img(45, 45).outline(0, 0, 45, 45, c, 3))
                               for c in (0xFFFF40, 0xFF4040, 0x909020, 0x902020)])
    back = sheet((44, 44), [Frame(simple(44, 44, 0x304070, 0x6080C0, 2))])
    return package([(0, faces), (1, cursors), (2, back)])


def build_effects():
    """/effects: id 0, frames drawn centred on a car's reference points: 1 brake light,
    2 indicator, 3 cut-in flash, 4 police light."""
    frames = [Frame(Img(6, 4, 0xFF2020), (0, 1)), Frame(Img(4, 4, 0xFFA000), (1, 1)),
              Frame(Img(6, 6, 0xFFFFC0)), Frame(Img(6, 6, 0x3060FF))]
    return package([(0, sheet((6, 6), frames))])


# Seven-segment digits of the race time: segment rects (x, y, w, h) in a 10x16 cell, then the
# segments of 0..9 (a top, b top right, c bottom right, d bottom, e bottom left, f top left,
# g middle).
SEGMENT_RECTS = {'a': (3, 1, 4, 2), 'b': (7, 3, 2, 4), 'c': (7, 9, 2, 4), 'd': (3, 13, 4, 2), 'e': (1, 9, 2, 4),
                 'f': (1, 3, 2, 4), 'g': (3, 7, 4, 2)}
DIGIT_SEGMENTS = ['abcdef', 'bc', 'abdeg', 'abcdg', 'bcfg', 'acdfg', 'acdefg', 'abc', 'abcdefg', 'abcdfg']


def build_racegui():
    """/racegui: 0 speed bars and 1 police bars (frame n drawn for every n up to the value, at
    their own offsets below the portrait panels), 2 gauge (1 progress icon, 2 fuel icon, 3 top,
    4 tile, 5 bar tile whose x is the bar inset, 6 bottom; the mirrored gauge takes its bar
    inset from the right of the cell), 3 time digits (frames 1..10 = 0..9 as seven segments on a
    dark box; 11 dot, 12 colon; property 0 = {digit spacing}), 4 portrait panel (frame 2 back,
    frame 1 ring over the face; property 0 = {face x, face y}, property 1 = {{top, width,
    height}} clip of the face), 5 rival markers by driver (diamonds in the driver's colour),
    6 police-meter icon beside the police bars (shown while no chase runs). The left panel is at
    the top left, the right one at the top right; the bars hang below them (y 50..68)."""
    speed = [Frame(Img(4, 4 + 2 * i, 0x40E040), (2 + 5 * i, 68 - (4 + 2 * i))) for i in range(8)]
    police = [Frame(Img(3, 4 + 2 * i, 0x4080FF), (16 + 4 * i, 68 - (4 + 2 * i))) for i in range(8)]
    tile = Img(12, 8, 0x303030).fill(0, 0, 1, 8, 0xB4B4B4).fill(11, 0, 1, 8, 0xB4B4B4)
    gauge = [Frame(simple(12, 12, 0x3C78D2, 0xDCDCDC)), Frame(simple(12, 12, 0xF08C00, 0xDCDCDC)),
             Frame(Img(12, 3, 0xB4B4B4)), Frame(tile), Frame(Img(6, 8, 0x101010), (3, 0)),
             Frame(Img(12, 3, 0xB4B4B4))]
    digits = []
    for v in range(10):
        img = Img(10, 16, 0x202020)
        for seg in DIGIT_SEGMENTS[v]:
            img.fill(*(SEGMENT_RECTS[seg] + (0xF0F0F0,)))
        digits.append(Frame(img))
    digits.append(Frame(Img(4, 16, 0x202020).fill(1, 12, 2, 2, 0xF0F0F0)))
    digits.append(Frame(Img(4, 16, 0x202020).fill(1, 4, 2, 2, 0xF0F0F0).fill(1, 10, 2, 2, 0xF0F0F0)))
    panel = [Frame(Img(48, 48).outline(0, 0, 48, 48, 0xC8C8C8, 3)), Frame(Img(48, 48, 0x202020))]
    markers = [Frame(Img(9, 9).polygon([(4.5, -0.5), (9.5, 4.5), (4.5, 9.5), (-0.5, 4.5)], 0x000000)
                     .polygon([(4.5, 1), (8, 4.5), (4.5, 8), (1, 4.5)], c)) for c in DRIVER_COLORS]
    nochase = [Frame(simple(12, 12, 0x6080A0, 0xE0E0E0), (2, 54))]
    return package([(0, sheet((48, 68), speed)), (1, sheet((48, 68), police)), (2, sheet((12, 12), gauge)),
                    (3, sheet((10, 16), digits, ints=[1])),
                    (4, sheet((48, 48), panel, ints=[0, 0], shorts=[[3, 45, 42]])),
                    (5, sheet((9, 9), markers)), (6, sheet((48, 68), nochase))])


# Per world set (/world1 London, /world2 Brussels, /world3 Cannes, /world4 Rome).
WORLDS = [
    dict(road=0x505058, kerb=0xE8E8E8, scenery=[0x2E6B34, 0x3C8C3C, 0x6B5A46, 0x7A7A8C],
         front=0x2A3340, back=0x5A6478, cloud=0xE8ECF0, sun=0xF0E8B0),
    dict(road=0x585450, kerb=0xE8E8E8, scenery=[0x3C7A3C, 0x2E5E2E, 0x8C6E50, 0x6E6E6E],
         front=0x3A3030, back=0x6E6060, cloud=0xF0F0F0, sun=0xF8E090),
    dict(road=0x605A50, kerb=0xF0E6D0, scenery=[0x4A8C3C, 0x8CA04A, 0xC8B48C, 0xD2C8B4],
         front=0x465A6E, back=0x8CA0B4, cloud=0xFFFFFF, sun=0xFFE060),
    dict(road=0x545454, kerb=0xE8E0D0, scenery=[0x3C6E32, 0x5A7A3C, 0xB4824A, 0xC8A078],
         front=0x5A4632, back=0x9C8C78, cloud=0xFFF8F0, sun=0xFFD850),
]


# Scales (x1024, road units to pixels) of the track-side frames. MarkerSprite draws the frame
# whose width is nearest to the object's width in units times its scale / 1024; on the
# track scale runs from about 3100 (nearest) down to about 110.
MARKER_SCALES = [2048, 1448, 1024, 724, 512, 362, 256, 181, 128, 90]


class Shape(object):
    """Flat drawing in road units (x to the right, y down from the top of the object's box):
    rects ('r', x, y, w, h, rgb) and polygons ('p', [(x, y), ...], rgb), drawn in order."""

    def __init__(self, w, h, prims):
        self.w, self.h, self.prims = w, h, prims

    def render(self, scale):
        f = scale / 1024.0
        img = Img(max(1, int(round(self.w * f))), max(1, int(round(self.h * f))))
        for prim in self.prims:
            if prim[0] == 'r':
                _, x, y, w, h, rgb = prim
                x0, y0 = int(round(x * f)), int(round(y * f))
                x1, y1 = max(x0 + 1, int(round((x + w) * f))), max(y0 + 1, int(round((y + h) * f)))
                img.fill(x0, y0, x1 - x0, y1 - y0, rgb)
            else:
                img.polygon([(x * f, y * f) for x, y in prim[1]], prim[2])
        return img


def marker_sheet(shapes):
    """Track-side sheet for MarkerSprite: every variant (a Shape, all of one size) at
    MARKER_SCALES, largest first; extraData row v lists the frame numbers of variant v, property
    0 = {width of the object in road units}. Frames keep their own size; the cell is the largest.
    The frame is drawn bottom centre on the object's ground point, mirrored on the right side for
    curve signs, tunnel posts and edge markers."""
    frames, rows = [], []
    for shape in shapes:
        row = []
        for scale in MARKER_SCALES:
            frames.append(Frame(shape.render(scale)))
            row.append(len(frames))
        rows.append(row)
    big = shapes[0].render(MARKER_SCALES[0])
    return sheet((big.w, big.h), frames, ints=[shapes[0].w], extra=rows)


def marker_shapes(p):
    """The world's track-side objects (ids 1..6 = spawn types 3..8), sizes in road units."""
    dark = 0x202020
    # 1 curve sign on the outer side of a bend; drawn on the left it points right (the bend).
    curve = Shape(24, 40, [('r', 10, 16, 4, 24, 0x808080), ('r', 0, 0, 24, 18, dark), ('r', 1.5, 1.5, 21, 15, 0xFFCC00),
                           ('p', [(6, 3), (10, 3), (16, 9), (10, 15), (6, 15), (12, 9)], dark)])
    # 2 scenery: conifer, round tree, house, block of flats
    c = p['scenery']
    trunk = 0x6B4A2E
    scenery = [
        Shape(56, 80, [('r', 25, 62, 6, 18, trunk), ('p', [(28, 0), (52, 66), (4, 66)], c[0])]),
        Shape(56, 80, [('r', 25, 52, 6, 28, trunk),
                       ('p', [(18, 8), (38, 8), (50, 20), (50, 42), (38, 56), (18, 56), (6, 42), (6, 20)], c[1])]),
        Shape(56, 80, [('r', 4, 42, 48, 38, c[2]), ('p', [(0, 44), (28, 18), (56, 44)], shade(c[2], 0.6)),
                       ('r', 24, 60, 9, 20, shade(c[2], 0.4)), ('r', 9, 50, 9, 8, 0xC8DCF0),
                       ('r', 38, 50, 9, 8, 0xC8DCF0)]),
        Shape(56, 80, [('r', 8, 6, 40, 74, c[3])] +
              [('r', 13 + 11 * i, 12 + 12 * j, 7, 7, 0xC8DCF0) for i in range(3) for j in range(5)]),
    ]
    # 3 tunnel post, the left half of an arch: the wall outside the road edge (the post stands at
    # -112 units) and the roof over the road up to its centre, 80 to 112 units high, as the
    # portal that Skid draws.
    post = Shape(224, 112, [('r', 80, 0, 32, 112, 0x686868), ('r', 80, 0, 3, 112, 0x484848),
                            ('r', 112, 0, 112, 32, 0x5C5C5C), ('r', 112, 29, 112, 3, 0x3C3C3C)])
    # 4 gantries over the road: 0 road narrows, 1 fuel area ahead, 2 start, 3 finish
    def gantry(banner):
        return Shape(256, 64, [('r', 0, 14, 6, 50, 0x808080), ('r', 250, 14, 6, 50, 0x808080),
                               ('r', 0, 0, 256, 22, dark)] + banner)
    narrows = gantry([('r', 2, 2, 252, 18, 0xFFA020), ('p', [(100, 4), (124, 11), (100, 18)], dark),
                      ('p', [(156, 4), (132, 11), (156, 18)], dark)])
    fuel = gantry([('r', 2, 2, 252, 18, 0x2060C0), ('r', 118, 4, 14, 14, 0xFFD020), ('r', 132, 6, 6, 3, 0xFFD020),
                   ('r', 121, 6, 8, 4, 0x2060C0)])
    start = gantry([('r', 2, 2, 252, 18, 0x30C040)] + [('r', 8 + 16 * i, 9, 8, 4, 0xF0F0F0) for i in range(15)])
    finish = gantry([('r', 2, 2, 252, 18, 0xF0F0F0)] +
                    [('r', 2 + 9 * i, 2 + 9 * j, 9, 9, dark) for i in range(28) for j in range(2) if (i + j) % 2 == 0])
    # 5 edge marker on a closed side, 6 barrier on the median
    edge = Shape(6, 24, [('r', 0, 0, 6, 24, 0xF0F0F0), ('r', 0, 3, 6, 5, 0xD02020)])
    barrier = Shape(24, 20, [('r', 2, 14, 3, 6, 0x606060), ('r', 19, 14, 3, 6, 0x606060),
                             ('r', 0, 2, 24, 12, 0xFF7F00)] +
                    [('r', 3 + 7 * i, 2, 3, 12, 0xF0F0F0) for i in range(3)])
    return [[curve], scenery, [post], [narrows, fuel, start, finish], [edge], [barrier]]


def build_world(w):
    """/worldN: id 0 road tiles (32x32, frames 1..6 = tiles 0 centre line, 1 lane, 2 lane in
    alternate quarters, 3 left edge, 4 marked edge, 5 refuel lane; tiles 6..10 are mirrors).
    Ids 1..6 are the track-side sprites of MarkerSprite (see marker_shapes and marker_sheet):
    1 curve sign, 2 scenery (4 variants), 3 tunnel post, 4 gantries over the road (1 and 2
    warnings, 3 start, 4 finish), 5 edge marker, 6 barrier on a median. Ids 10..13 are the sky:
    10 front skyline (property 0 = {offset of the back layer's bottom below the front layer's
    top}; the front frames are opaque from that row down), 11 back skyline, 12 clouds, 13 sun."""
    p = WORLDS[w]
    road = p['road']
    tiles = [Img(32, 32, road).fill(15, 0, 2, 32, 0xF0F0F0), Img(32, 32, road), Img(32, 32, shade(road, 1.12)),
             Img(32, 32, road).fill(0, 0, 6, 32, p['kerb']), Img(32, 32, road).fill(0, 0, 6, 32, 0xE0C030),
             Img(32, 32, 0xB4A040)]
    entries = [(0, sheet((32, 32), [Frame(t) for t in tiles]))]
    for ident, shapes in enumerate(marker_shapes(p)):
        entries.append((ident + 1, marker_sheet(shapes)))
    front = []
    for h in (24, 16, 20):
        front.append(Frame(Img(32, 24).fill(0, 24 - h, 32, h, p['front']).fill(4, 24 - h - 4, 10, 4, p['front'])))
    entries.append((10, sheet((32, 24), front, ints=[12])))
    back = [Frame(Img(48, 32).fill(0, 12, 48, 20, p['back']).fill(8, 4, 14, 8, p['back'])),
            Frame(Img(48, 32).fill(0, 16, 48, 16, p['back']).fill(28, 6, 12, 10, p['back']))]
    entries.append((11, sheet((48, 32), back)))
    entries.append((12, sheet((32, 12), [Frame(Img(32, 12).fill(2, 4, 28, 8, p['cloud']).fill(8, 0, 14, 4, p['cloud'])),
                                         Frame(Img(24, 8).fill(0, 2, 24, 6, p['cloud']).fill(6, 0, 10, 2, p['cloud']))])))
    entries.append((13, sheet((20, 20), [Frame(Img(20, 20, p['sun']))])))
    return package(entries)


# Car frames by distance row (row 1 nearest): width and height. Car picks row
# n - scale * n / 2048 (n = 8 rows), so row r covers scale 256 * (8 - r) and up; the
# sizes are a 20-unit wide car at the middle of each row (the player sits near scale 2600).
CAR_ROWS = [(52, 28), (32, 18), (28, 15), (22, 12), (17, 9), (12, 7), (8, 4), (3, 2)]


def car_image(w, h, color, police, player):
    """A car seen from behind: the cabin with its rear window on top, the body with red tail
    lights below it, black tyres under the body's corners; police cars carry a white band, the
    player's car a white outline."""
    img = Img(w, h)
    if w < 6:
        return img.fill(0, 0, w, h, color)
    cab_h = max(1, h * 2 // 5)
    tyre_h = max(1, h // 7)
    inset = max(1, w // 7)
    img.fill(inset, 0, w - 2 * inset, cab_h, shade(color, 0.8))
    if w >= 12:
        pane = max(1, w // 14)
        img.fill(inset + pane, max(1, cab_h // 4), w - 2 * inset - 2 * pane, max(1, cab_h // 2), 0x30384A)
    body_bottom = h - tyre_h
    img.fill(0, cab_h, w, body_bottom - cab_h, color)
    img.fill(1, body_bottom, max(1, w // 5), tyre_h, 0x141414)
    img.fill(w - 1 - max(1, w // 5), body_bottom, max(1, w // 5), tyre_h, 0x141414)
    if police and w >= 12:
        img.fill(0, cab_h + (body_bottom - cab_h) // 3, w, max(1, (body_bottom - cab_h) // 3), 0xF0F0F0)
    if w >= 12:
        lamp = max(1, w // 8)
        img.fill(1, cab_h + 1, lamp, max(1, (body_bottom - cab_h) // 3), 0xD01818)
        img.fill(w - 1 - lamp, cab_h + 1, lamp, max(1, (body_bottom - cab_h) // 3), 0xD01818)
    if player:
        img.outline(0, 0, w, body_bottom, 0xFFFFFF)
    return img


def car_sheet(kind, player=False):
    """Car sheet: extraData row 0 = swerve frames (none), rows 1..8 = the frame of each distance
    row (one frame, no lean). Each frame holds short[][] {effect points (x, y) 0 rear left,
    1 rear right, 2 left indicator, 3 right indicator (police: 0, 1 roof lights); wheels (x, y)
    0 rear left, 1 rear right, 2 front right, 3 front left; shadow box x0, y0, x1, y1}, all in
    cell coordinates (bottom of the cell = the ground)."""
    color = CAR_COLORS[kind]
    cw, ch = CAR_ROWS[0]
    frames = []
    for w, h in CAR_ROWS:
        ox, oy = (cw - w) // 2, ch - h
        img = car_image(w, h, color, kind == 0, player)

        def px(fx, fy):
            return [ox + int(round(w * fx)), oy + int(round(h * fy))]
        if w >= 28:
            if kind == 0:
                effects = px(0.3, 0.0) + px(0.7, 0.0)
            else:
                effects = px(0.22, 0.55) + px(0.78, 0.55) + px(0.08, 0.45) + px(0.92, 0.45)
        else:
            effects = []
        wheels = px(0.15, 1.0) + px(0.85, 1.0) + px(0.8, 0.7) + px(0.2, 0.7)
        shadow = [ox - 1, ch - max(2, h // 4), ox + w + 1, ch + max(1, h // 8)]
        frames.append(Frame(img, (ox, oy), [effects, wheels, shadow]))
    extra = [None] + [[r] for r in range(1, len(CAR_ROWS) + 1)]
    return sheet((cw, ch), frames, extra=extra)


def build_cars_generic():
    """/cars_generic: ids 0..9 by Car.frameTable slot: 0 police, 1 and 3 traffic, 2 and 4 oncoming
    traffic, 5..9 the drivers' cars."""
    return package([(k, car_sheet(k)) for k in range(10)])


def build_cars_player():
    """/cars_player: ids 5..9, the player's car for each driver (white edge)."""
    return package([(k, car_sheet(k, True)) for k in range(5, 10)])


def build_music():
    """/game_music: ids 50..55 = music tracks 0..5, silent."""
    return package([(50 + i, raw(midi_silent())) for i in range(6)])


def outputs():
    """Every file, in a fixed order: (path under resources, bytes)."""
    yield 'all', build_all()
    yield 'menu', build_menu()
    yield 'font', build_font()
    yield 'txt', build_txt()
    yield 'title', package([])
    yield 'title.png', simple(200, 60, 0x283C8C, 0xF0C020, 3).png()
    yield 'titlesplash.png', simple(200, 50, 0x8C2828, 0xF0F0F0, 3).png()
    yield 'logo/last.png', simple(240, 320, 0x181818, 0x808080, 4).png()
    yield 'game_music', build_music()
    yield 'speech', build_speech()
    yield 'faces', build_faces()
    yield 'character_selection', build_character_selection()
    yield 'selection_arrow', build_selection_arrow()
    yield 'select_minigame_icons', build_minigame_icons()
    yield 'hotel', build_hotel()
    yield 'sabotage', build_sabotage()
    yield 'hustle', build_hustle()
    yield 'engine.dat', build_engine()
    yield 'parts.dat', build_parts()
    yield 'effects', build_effects()
    yield 'racegui', build_racegui()
    for w in range(4):
        yield 'world%d' % (w + 1), build_world(w)
    yield 'cars_generic', build_cars_generic()
    yield 'cars_player', build_cars_player()


def main():
    check_texts()
    made = list(outputs())
    for name, data in made:
        path = os.path.join(ROOT, name)
        if os.path.exists(path):
            os.remove(path)
    for name, data in made:
        path = os.path.join(ROOT, name)
        d = os.path.dirname(path)
        if not os.path.isdir(d):
            os.makedirs(d)
        with open(path, 'wb') as f:
            f.write(data)
    print('%d files written under %s' % (len(made), os.path.normpath(ROOT)))


if __name__ == '__main__':
    main()
