#!/usr/bin/env python3
"""Writes every resource the game reads into ../resources: python3 gen.py

readBytes only skips forward and retries forever on a short file, so each block sits at the
offset its reader asks for, padded to the exact length read, in a file at least as long as its
last read. Art is placeholder: boxes of the pixel size the drawing code needs. Images the code
recolours are indexed PNGs with PLTE right after IHDR, since the code patches palette entry k at
byte 41 + 3k and rewrites the CRC after it. Text comes from labels.txt, x.txt and y.txt beside
this file, one string a line, '|' breaking lines.
"""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'resources')
seed = [20240601]


def rnd(n):
    # Own generator, so the output never changes with the Python version.
    seed[0] = (seed[0] * 1103515245 + 12345) & 0x7fffffff
    return (seed[0] >> 8) % n


def u16(*v):
    return b''.join(struct.pack('>H', x) for x in v)


def rgb(*cols):
    return b''.join(struct.pack('>I', c)[1:] for c in cols)


def shade(c):
    return c >> 1 & 0x7f7f7f


def utf(s):
    """DataOutputStream.writeUTF: a 2-byte length, then modified UTF-8."""
    b = bytearray()
    for ch in s:
        c = ord(ch)
        if 0 < c < 0x80:
            b.append(c)
        elif c < 0x800:
            b += bytes([0xc0 | c >> 6, 0x80 | c & 0x3f])
        else:
            b += bytes([0xe0 | c >> 12, 0x80 | c >> 6 & 0x3f, 0x80 | c & 0x3f])
    return u16(len(b)) + bytes(b)


# ---- PNG ----------------------------------------------------------------------------------------

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, px, pal, level=9, clear=False):
    """Colour type 3 from px(x, y) -> palette index, or 1-bit grey when pal is None. clear makes
    entry 0 transparent; its tRNS comes after PLTE, so the patched bytes keep their offsets."""
    n = len(pal) if pal else 2
    depth = 1 if n <= 2 else 2 if n <= 4 else 4 if n <= 16 else 8
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        acc = bits = 0
        for x in range(w):
            acc, bits = acc << depth | px(x, y), bits + depth
            if bits == 8:
                raw.append(acc)
                acc = bits = 0
        if bits:
            raw.append(acc << 8 - bits)
    out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, depth, 3 if pal else 0, 0, 0, 0))
    if pal:
        out += chunk(b'PLTE', rgb(*pal))
    if clear:
        out += chunk(b'tRNS', b'\0')
    return out + chunk(b'IDAT', zlib.compress(bytes(raw), level)) + chunk(b'IEND', b'')


def fit(n, *makers):
    """The first maker's PNG that fits n bytes, padded to n by an ancillary chunk decoders skip,
    or, with under 12 bytes to spare, by zeros after IEND, where decoders stop reading."""
    for make in makers:
        for level in (9, 6, 1):
            p = make(level)
            pad = n - len(p)
            if pad == 0 or pad >= 12:
                return p if pad == 0 else p[:-12] + chunk(b'paDd', bytes(pad - 12)) + p[-12:]
        if len(p) < n:
            return p + bytes(n - len(p))
    raise ValueError('no PNG fits %d bytes' % n)


# 5x7 glyphs: character, width, then 7 rows as base-32 digits of the row's bits.
GLYPHS = {g[0]: (int(g[1]), [int(c, 32) for c in g[2:]]) for g in (
    'A5EHHVHHH B5UHHUHHU C5EHGGGHE D5SIHHHIS E5VGGUGGV F5VGGUGGG G5EHGNHHF H5HHHVHHH I37222227 '
    'J572222IC K5HIKOKIH L5GGGGGGV M5HRLLHHH N5HHPLJHH O5EHHHHHE P5UHHUGGG Q5EHHHLID R5UHHUKIH '
    'S5FGGE11U T5V444444 U5HHHHHHE V5HHHHHA4 W5HHHLLLA X5HHA4AHH Y5HHHA444 Z5V1248GV 05EHJLPHE '
    '132622227 25EH1248V 35V2421HE 4526AIV22 55VGU11HE 6568GUHHE 75V124888 85EHHEHHE 95EHHF12C '
    '.10000011 ,20000012 -4000F000 \'11100000 !11111101 ?5EH12404 :10110110 ;20110112 /5122488G '
    '(31244421 )34211124 +5044V440 *50LEVEL0 %5PP248JJ &5CIK8LID =400F0F00 "35500000 #5AAVAVAA '
    '\u00b032520000 <41248421 >48421248 _5000000V @5EHNLNGE $54FKE5U4').split()}
GLYPHS[' '] = (3, [0] * 7)


def ink(text):
    """Pixels of text in the 5x7 glyphs, one blank column between characters."""
    dots, x = set(), 0
    for ch in text:
        w, rows = GLYPHS[ch]
        dots |= {(x + i, y) for y in range(7) for i in range(w) if rows[y] >> (w - 1 - i) & 1}
        x += w + 1
    return dots, x - 1


def box(w, h, col, text='', fh=0):
    """A filled box with a darker edge, one per fh-high frame, each frame captioned with text."""
    fh = fh or h
    dots, tw = ink(text) if text and fh >= 11 else (set(), 0)
    if tw > w - 4:
        dots = set()
    dx, dy = (w - tw) // 2, (fh - 7) // 2

    def px(x, y):
        y %= fh
        if x in (0, w - 1) or y in (0, fh - 1):
            return 1
        return 2 if (x - dx, y - dy) in dots else 0
    text_col = 0x101010 if sum(col >> s & 255 for s in (0, 8, 16)) > 384 else 0xffffff
    return lambda level: png(w, h, px, [col, shade(col), text_col][:3 if dots else 2], level)


COLS = [0xd02020, 0x2040c0, 0xf0f0f0, 0x202020, 0xf0d020, 0x20a040, 0xf08020, 0x60b0f0,
        0x802040, 0x102060, 0x703090, 0x909090]


def art(n, w, h, text='', fh=0, col=None):
    col = COLS[rnd(12)] if col is None else col
    return fit(n, box(w, h, col, text, fh), box(w, h, col, '', fh),
               lambda level: png(w, h, lambda x, y: 0, None, level))


def figure(cw, ch, base):
    """Players in cells of cw x ch: skin, shirt, shorts and socks in kit entries base+8, base+0,
    base+3 and base+5; entry 0 is transparent. The legs take three stances, cell by cell, so the
    match's running steps (frame = direction * 3 + step, cells 8 a row) move."""
    def px(x, y):
        legs = ((5, 6, 9, 10), (4, 5, 10, 11), (6, 7, 8, 9))[(x // cw + y // ch * 8) % 3]
        x, y = x % cw * 16 // cw, y % ch * 10 // ch
        if y < 3:
            return base + 8 if y and 6 <= x < 10 else 0
        if y < 6:
            return base if 4 <= x < 12 else 0
        if y < 8:
            return base + 3 if 4 <= x < 12 else 0
        return base + 5 if x in legs else 0
    return px


def patched(n, w, h, px, count, clear=True):
    pal = [0x808080] * count
    pal[0] = 0
    return fit(n, lambda level: png(w, h, px, pal, level, clear))


# ---- text and fonts -----------------------------------------------------------------------------

def lines(name, count):
    path = os.path.join(HERE, name)
    if os.path.exists(path):
        rows = open(path, encoding='utf-8').read().split('\n')[:count]
    else:
        # Until the texts exist; the indices the code cuts at '*' get one.
        rows = ['%s %d%s' % (name[0].upper(), i, ' *' if name == 'labels.txt' and i in (134, 353) else '') for i in range(count)]
    assert len(rows) == count, name
    return rows


LABELS, HELP, INFO = lines('labels.txt', 456), lines('x.txt', 18), lines('y.txt', 62)
ALNUM = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789'
used = sorted(set(''.join(LABELS + HELP + INFO)) - set(ALNUM + ' |'))
assert set(used) <= set(GLYPHS), 'no glyph for %r' % (set(used) - set(GLYPHS))
# Font B (45 glyphs) holds what the texts use. Font A (58 glyphs, but 212 bytes of
# Animation.sheetParts hold only 53 parts) adds what the code writes itself ("( ", " %", "' +",
# "\u00b0"), and its last glyphs draw the lowercase of the code's literals ("x 1.0", "Cleo") with
# the capitals' parts. Characters without a glyph are drawn as 'Z'.
EXTRA = [c for c in "()%+\u00b0!,.-'?:/*=&#;\"<>_@$" if c not in used]
FONT_B = ALNUM + ''.join(used) + ''.join(EXTRA)[:45 - 36 - len(used)]
LOWER = 'aceilovxy'
FONT_A = FONT_B + ''.join(c for c in EXTRA if c not in FONT_B)[:58 - 45 - len(LOWER)]
assert len(FONT_B) == 45 and len(FONT_A) == 49, 'texts use too many characters: %r' % used
# The name-entry table: what the user may type, each a character font A holds.
ALPHABET = ((' ' + FONT_A) * 2)[:56]


def font(chars, lower, fill):
    """An Animation font: the char map (byte i = code of glyph i), the frame table
    {part, dx, dy, 0}, the sheet, and the parts {x, y, w, h} in it, one per character of chars;
    the glyphs of lower use their capitals' parts. Glyphs are outlined and 9 px high; text
    advances width - 1, so outlines overlap."""
    parts, x, y = [], 0, 0
    for c in chars:
        w = GLYPHS[c][0] + 2
        if x + w > 128:
            x, y = 0, y + 9
        parts.append((x, y, w, 9))
        x += w
    shape = set()
    for c, (gx, gy, w, h) in zip(chars, parts):
        shape |= {(gx + 1 + i, gy + 1 + j) for i, j in ink(c)[0]}

    def px(x, y):
        if (x, y) in shape:
            return 2
        return 1 if any((x + i, y + j) in shape for i in (-1, 0, 1) for j in (-1, 0, 1)) else 0
    sheet = lambda level: png(128, y + 9, px, [0, 0x101010, fill], level, True)
    glyphs = chars + lower
    return (glyphs.encode('latin-1'), bytes(k for c in glyphs for k in (chars.index(c.upper()), 0, 0, 0)),
            sheet, b''.join(bytes(r) for r in parts))


# ---- MIDI ---------------------------------------------------------------------------------------

def vlq(n):
    b = [n & 0x7f]
    while n > 0x7f:
        n >>= 7
        b.insert(0, n & 0x7f | 0x80)
    return bytes(b)


def midi(prog, ticks, keys):
    """Format 0, 96 ticks a beat: one note per key, 0 a rest."""
    ev, wait = bytearray(b'\0\xc0' + bytes([prog])), 0
    for k in keys:
        if k:
            ev += vlq(wait) + bytes([0x90, k, 100]) + vlq(ticks) + bytes([0x80, k, 0])
            wait = 0
        else:
            wait += ticks
    ev += vlq(wait) + b'\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


# (offset, length) from SoundMidlet.trackTable, then instrument, note length, keys.
TRACKS = [
    (5706, 455, 80, 12, [84]), (6161, 429, 80, 8, [79]), (6590, 476, 80, 12, [72, 67]),
    (7066, 280, 115, 24, [60, 0, 60]), (7346, 175, 116, 12, [48]), (7521, 193, 72, 48, [96, 0, 96]),
    (7714, 416, 61, 24, [60, 64, 67, 72, 0, 72]), (8130, 128, 116, 24, [43]), (8258, 102, 80, 12, [76, 72]),
    (8360, 5173, 61, 24, [67, 72, 76, 79, 0, 76, 79, 84]),
    (13533, 4437, 56, 48, [60, 64, 67, 72, 71, 67, 64, 62, 60, 0, 65, 69, 72, 77, 76, 72, 67, 64, 60]),
    (17970, 3148, 48, 48, [67, 72, 74, 76, 74, 72, 71, 72, 0, 67, 72, 76, 79, 77, 76, 74, 72]),
    (21118, 1427, 61, 24, [72, 72, 72, 76, 0, 72, 76, 79, 84]), (22545, 916, 57, 48, [67, 65, 64, 62, 60]),
    (23461, 3023, 56, 48, [60, 67, 64, 72, 0, 67, 72]),
]


# ---- files --------------------------------------------------------------------------------------

class Res:
    """One resource; blocks go in ascending order, like the reads, and never overlap."""
    def __init__(self, name, size):
        self.name, self.data, self.end = name, bytearray(size), 0

    def put(self, off, block, n=None):
        n = len(block) if n is None else n
        assert off >= self.end and len(block) <= n, (self.name, off)
        self.data[off:off + len(block)] = block
        self.end = off + n
        if len(self.data) < self.end:
            self.data += bytes(self.end - len(self.data))

    def images(self, *rows):
        for off, n, w, h, text, *fh in rows:
            self.put(off, art(n, w, h, text, *fh))

    def write(self):
        open(os.path.join(OUT, self.name), 'wb').write(bytes(self.data))


def main():
    os.makedirs(OUT, exist_ok=True)
    for i in range(6):
        open(os.path.join(OUT, str(i + 1)), 'wb').write(b''.join(utf(s) for s in LABELS))
    open(os.path.join(OUT, 'x'), 'wb').write(b''.join(utf(s) for s in HELP))
    open(os.path.join(OUT, 'y'), 'wb').write(b''.join(utf(s) for s in INFO))

    # /0: splash logos; two fonts, each a char map, Animation frame table, sheet and parts (the
    # bytes from 647 stay zero: no code reads a third font); the sound tracks; the title picture.
    r = Res('0', 48691)
    r.images((0, 221, 100, 21, 'LOGO'), (221, 426, 100, 21, 'LOGO'))
    for off, chars, lower, fill, sheet, parts in ((2795, FONT_A, LOWER, 0xffffff, 909, 212),
                                                  (4206, FONT_B, '', 0xffd040, 1095, 180)):
        cmap, table, img, recs = font(chars, lower, fill)
        r.put(off, cmap)
        r.put(r.end, table)
        r.put(r.end, fit(sheet, img))
        r.put(r.end, recs, parts)
    for off, n, prog, ticks, keys in TRACKS:
        r.put(off, b'\0' + midi(prog, ticks, keys), n)
    r.put(26484, art(22207, 176, 220, 'TITLE', col=0x103020))
    r.write()

    # /j: twelve small pieces, each of the largest size any drawer asks of them (the loader and
    # the drawers name them differently), then the three menu backgrounds.
    r = Res('j', 20695)
    r.images(*((off, n, 50, 25, 'J%d' % off) for off, n in ((0, 100), (100, 152), (252, 145), (397, 120), (517, 135),
              (652, 104), (756, 115), (871, 103), (974, 116), (1090, 95), (1185, 124), (1309, 178))))
    r.images((1487, 9385, 176, 220, 'MENU'), (10872, 6001, 176, 220, 'MENU 4'), (16873, 3822, 176, 220, 'MENU 5'))
    r.write()

    # /k: menu art, then trophy and stage pictures (drawn centred; BIT n is the bonusScore bit),
    # the cup strip of five 39x44 frames, and the locked-trophy picture. 16107 is the badge strip of
    # screen 29 in mode 4096: one 69x70 frame per menu row, two rows.
    r = Res('k', 22677)
    r.images((2750, 184, 50, 25, 'K2750'), (2934, 89, 50, 25, ''))
    r.put(3023, fit(74, lambda level: png(178, 1, lambda x, y: 0, None, level)))  # popup band row
    r.images(*((off, n, 64, 64, text) for off, n, text in (
        (3097, 633, 'K3097'), (3730, 1441, 'BIT 9'), (5171, 1271, 'BIT 8'), (6442, 1052, 'BIT 11'),
        (7494, 1469, 'BIT 10'), (8963, 852, 'BIT 6'), (9815, 1272, 'BIT 7'), (11087, 926, 'BIT 0'),
        (12013, 1089, 'BIT 1'), (13102, 1162, 'BIT 2'))))
    r.images((14264, 1843, 39, 220, 'CUP', 44), (16107, 1256, 69, 140, 'BADGE', 70), (17363, 1252, 64, 64, 'BIT 14'),
             (18615, 1535, 64, 64, 'BIT 15'), (20150, 2315, 64, 64, 'LOST'), (22465, 212, 64, 64, 'LOCK'))
    r.write()

    r = Res('l', 811)
    r.images(*((off, n, 50, 25, 'L%d' % off) for off, n in ((0, 111), (111, 149), (260, 180), (440, 200), (640, 171))))
    r.write()

    r = Res('n', 13475)
    r.images((0, 9303, 100, 64, 'PITCH'), (9303, 4172, 64, 24, ''))  # the match's score plate
    r.write()
    open(os.path.join(OUT, 'm1'), 'wb').write(box(50, 25, 0x2040c0, 'M1')(9))
    open(os.path.join(OUT, 'st'), 'wb').write(box(57, 170, 0x20a040, 'STADIUM', 34)(9))

    teams()
    kits_and_match_art()
    pitch()


# ---- football data ------------------------------------------------------------------------------

NATIONS = ('ENGLAND FRANCE GERMANY ITALY SPAIN PORTUGAL NETHERLANDS BELGIUM CROATIA DENMARK SWEDEN '
           'POLAND AUSTRIA SCOTLAND WALES NORWAY BRAZIL ARGENTINA URUGUAY COLOMBIA CHILE MEXICO USA '
           'CANADA JAPAN KOREA AUSTRALIA NIGERIA GHANA SENEGAL MOROCCO EGYPT').split()
SYLL = 'BA BE BO DA DO FE GA KA LA LO MA MI NO PA RA RE RI RO SA SE TA TO VA VE ZA'.split()
CLUB = 'UNITED,CITY,ROVERS,ATHLETIC,TOWN,WANDERERS,FC,SPORTING,REAL,DYNAMO,OLYMPIC,STARS'.split(',')
# Formations: back, middle and front line, shown as "4-4-2"; one variant each.
FORMS = [(4, 4, 2), (4, 3, 3), (4, 5, 1), (3, 5, 2), (3, 4, 3), (5, 3, 2), (5, 4, 1), (4, 2, 4), (3, 3, 4), (5, 2, 3)]


def formation(lines):
    """10 outfield (x, y, position bit) triples: back line bits 1/2, middle 3/4, front 6/7; x and
    y are shown scaled by 37/128 and 24/128 around the centre, where the keeper stands at x -34."""
    out = []
    for line, (count, x) in enumerate(zip(lines, (-80, -10, 60))):
        for k in range(count):
            outer = count > 2 and k in (0, count - 1)
            out.append((x, (200 * k + 100) // count - 100, (1, 3, 6)[line] + (not outer)))
    return out


def teams():
    r = Res('r', 808)
    r.put(0, b''.join(bytes(f) + b'\1' for f in FORMS))
    for f in FORMS:
        r.put(r.end, b''.join(struct.pack('>bbb', *t) for t in formation(f)), 32)
    r.write()

    clubs, names = [], set()
    while len(clubs) < 96:
        city = ''.join(SYLL[rnd(len(SYLL))] for _ in range(2 + rnd(2)))
        if city not in names:
            names.add(city)
            clubs.append((city[:3], city + ' ' + CLUB[rnd(len(CLUB))]))
    # Leagues 1-4 (20 clubs each, strongest first), then 16 more clubs.
    level = [12 - k % 20 * 7 // 20 for k in range(80)] + [8 - k // 4 for k in range(16)]

    # /p: 16 players a club, in the positions of its formation plus a bench of keeper, back,
    # two middle and a front player. Nations field club players.
    p, offs = Res('p', 28160), []
    for c in range(96):
        pos = [0] + [t[2] for t in formation(FORMS[c % 10])] + [0, 2, 4, 3, 7]
        offs.append([])
        for s in range(16):
            skills = sum(max(1, min(15, level[c] + rnd(5) - 2)) << 4 * k for k in range(6))
            name = ''.join(SYLL[rnd(len(SYLL))] for _ in range(2)) + 'NRSKL'[rnd(5)]
            offs[-1].append(p.end)
            p.put(p.end, struct.pack('>I', skills)[1:] + bytes([pos[s] << 4, 0]) + utf(name))
    p.write()
    pdata = p.data

    squads = [[offs[(n * 3 + s) % 80][s] for s in range(16)] for n in range(32)] + offs
    allnames = [(n[:3], n) for n in NATIONS] + clubs
    levels = [12 - n * 6 // 32 for n in range(32)] + level

    # /o: the team records (layout in GameCanvas.loadTeam; kits are 11 RGB each). The full name
    # comes first, for the kick-off banner and the team pick's tab; the short one second, for
    # the score line, the tables and the lists.
    o, ids = Res('o', 23252), []
    for t, (short, name) in enumerate(allnames):
        a, b = COLS[t % 12], COLS[(t * 5 + 3) % 12]
        if a == b:
            b = COLS[(t + 6) % 12]
        kit = lambda a, b: rgb(a, shade(a), a, b, shade(b), a, shade(a), b, 0xe0b080, 0x402010, 0x101010)
        # Ratings: per stat, how many /m thresholds (16, 32 .. 240) the squad's total reaches.
        rating = 0
        for k in range(5):
            total = sum(pdata[q + 2 - k // 2] >> 4 * (k & 1) & 15 for q in squads[t])
            rating |= min(15, total // 16) << 4 * k
        ids.append(o.end)
        o.put(o.end, bytes([t]) + kit(a, b) + kit(b, a) + rgb(a, b, shade(a), shade(b), 0xffffff, *[0x101010] * 10)
              + bytes([t % 10 << 2]) + struct.pack('>I', rating | (t & 3) << 20)[1:] + u16(*squads[t])
              + bytes([t % 8 | (t + 3) % 8 << 4]) + utf(name) + utf(short))
    o.write()

    # /m: 11 group offsets; the group lists (count, then team ids; a list longer than a
    # competition needs is followed by the ordered picks read past it); rating thresholds and
    # the custom squad presets; the name-entry alphabet.
    nat, club = ids[:32], ids[32:]
    strong = sorted(club, key=lambda i: -levels[ids.index(i)])
    groups = [
        (nat, nat[:16]),                                                 # 0: nations; 32-team cups
        (club[20:40], club[20:36]), (club[:20], club[:16]),               # 1-4: the four leagues
        (club[60:80], club[60:76]), (club[40:60], club[40:56]),
        (club[80:], []),                                                  # 5: the other clubs
        (sum((club[k:k + 14] for k in (0, 20, 40, 60)), []) + club[80:84],  # 6: European pool,
         strong[::3]),                                                    # then stage opponents
        ([nat[0], club[-1]], []),                                         # 7: challenge rival, custom base
        (nat[:16], []),                                                   # 8: 16-nation cup
        (nat[:8], []), (club[:8], []),                                    # 9, 10: demo lists
    ]
    m = Res('m', 2383)
    blocks = []
    for lst, more in groups:
        blocks.append(bytes([len(lst)]) + u16(*(lst + more)))
    m.put(0, u16(*[sum(len(b) for b in blocks[:g]) for g in range(11)]), 1189)
    m.put(1189, b''.join(blocks), 919)
    m.put(2108, bytes(16 * (k % 15 + 1) for k in range(75)) + b''.join(struct.pack('>I', v * 0x111111)[1:] * 16 for v in (4, 7, 10)))
    m.put(2327, ALPHABET.encode('latin-1'))
    m.write()


# The 24 parts {x, y, w, h} of a footballer sheet: 16x32 cells, 8 a row.
UNIT_PARTS = b''.join(bytes([k % 8 * 16, k // 8 * 32, 16, 32]) for k in range(24))


def ball(x, y):
    """Four 8x8 balls whose dark patch turns, then an 8x4 shadow below them."""
    if y >= 8:
        return 2 if y < 12 and x < 8 and (2 * x - 7) ** 2 + 4 * (2 * y - 19) ** 2 <= 64 else 0
    cx, f = 2 * (x % 8) - 7, x // 8
    if cx * cx + (2 * y - 7) ** 2 > 56:
        return 0
    px, py = ((-3, -3), (3, -3), (3, 3), (-3, 3))[f]
    return 2 if (cx - px) ** 2 + (2 * y - 7 - py) ** 2 <= 8 else 1


def kits_and_match_art():
    # /q: the duel shirts (six 18x28 frames; kit entries 5-15) and figures (15x22; entries 3-11),
    # four kit images for GameState.kitOffsets at 854 + 722k (entries 1-15 from the team record),
    # the match sprite sheet (entries 2-12 from each side's kit), sprite data.
    q = Res('q', 15794)
    q.put(0, patched(632, 18, 168, figure(18, 28, 5), 16))
    q.put(632, patched(222, 15, 22, figure(15, 22, 3), 12))
    for k in range(4):
        badge = lambda x, y, k=k: 5 if min(x, y, 23 - x, 23 - y) == 0 else 1 + ((x + k * 4) // 8 & 1)
        q.put(854 + 722 * k, patched(722, 24, 24, badge, 16, False))
    q.put(3742, patched(10596, 128, 128, figure(16, 32, 2), 13))
    q.put(14338, UNIT_PARTS, 1456)
    q.write()

    # /v: the goal banner (GameState.loadGoalBanner), match pieces recoloured per side (entries 1-2,
    # then 1), their colour patches, the unrecoloured sprite sheet, sprite data, and 8 colour
    # pairs picked by team byte 148.
    v = Res('v', 16872)
    v.put(0, art(1622, 120, 40, 'GOAL'))
    v.put(1622, fit(4461, lambda level: png(32, 32, ball, [0, 0xffffff, 0x101010], level, True)))
    v.put(6083, rgb(0xd02020, 0x801010, 0x2040c0, 0x102060))
    # Footballer frames: frame k draws part k with its feet at the footballer's place.
    v.put(6095, b''.join(bytes([k, 256 - 8, 256 - 32, 0]) for k in range(24)), 2888)
    v.put(8983, patched(130, 16, 16, lambda x, y: 1 if 4 <= y < 12 and abs(2 * x - 15) < 2 * (12 - y) else 0, 2))
    v.put(9113, rgb(0xd02020, 0x2040c0))
    # The ball: frames 0-3 roll, 4 is the shadow; their parts are records 7-11 of the same bytes.
    v.put(9119, b''.join(bytes([7 + i, 256 - 4, 256 - (2 if i == 4 else 8), 0]) for i in range(5)) + bytes(8)
          + b''.join(bytes([8 * i, 0, 8, 8]) for i in range(4)) + bytes([0, 8, 8, 4]), 56)
    # Keepers: a pink no kit in COLS wears, black shorts.
    keeper = [0, 0, 0xff70d0, 0xa03080, 0xff70d0, 0x202020, 0x101010, 0xff70d0, 0xa03080, 0x202020, 0xe0b080, 0x402010, 0x101010]
    v.put(9175, fit(6601, lambda level: png(128, 128, figure(16, 32, 2), keeper, level, True)))
    v.put(15776, UNIT_PARTS, 1048)
    v.put(16824, b''.join(rgb(COLS[k], shade(COLS[k])) for k in range(8)))
    v.write()


def markings(x, y):
    """The pitch's markings at map pixel x, y (centre spot 792, 400; goal lines 560 and
    touchlines 224 from it, the goal mouth 40 either side): 1 white, 2 net, 0 none."""
    dx, dy = abs(x - 792), abs(y - 400)
    if 560 < dx <= 576 and dy <= 40:
        return 1 if dx > 574 or dy > 38 else 2 if (dx + dy) % 4 == 0 or (dx - dy) % 4 == 0 else 0
    if dx > 560 or dy > 224:
        return 0
    box = dx >= 448 and dy <= 120
    ring = 62 * 62 <= dx * dx + dy * dy <= 64 * 64
    spot = dx * dx + dy * dy <= 2 or (dx - 480) ** 2 + dy * dy <= 2
    return int(dx > 558 or dy > 222 or dx < 2 or box and (dx < 450 or dy > 118) or ring or spot)


def pitch():
    """/w for TileRenderer: tile layers over a 99x43 map, 255 for none. Layer A is crowd outside
    the rows 10..39 the perspective grass (the overlay) covers, and plain grass at their ends,
    which the overlay's trapezoid (rows 160..640 px, widest at the bottom) leaves out; layer C
    holds the markings, the same for every competitionId; layer B stays empty."""
    w = Res('w', 84039)
    crowd = lambda x, y: 10 if y >= 16 else 1 + (x // 4 + y // 4) % 6 if (x + 3 * y) % 4 == 0 else 7 + (y // 4) % 3
    # Tileset A's palette per pitch variant: entry 10 is that variant's overlay grass.
    grass = ((0x30a030, 0x289028), (0x207820, 0x186818), (0x70a030, 0x609028))
    stands = lambda c, v: [shade(c), c, 0xc0c0c0, grass[v][0]] + [0x404040] * 170
    w.put(0, fit(8377, lambda level: png(16, 32, crowd, [0] + [0x808080] * 6 + stands(0x707070, 0), level)))
    w.put(8377, rgb(*stands(0x4060a0, 1)))
    w.put(8899, rgb(*stands(0xa04040, 2)))
    tiles = bytes(0 if row < 10 or row >= 40 else 255 if 16 <= col < 82 else 1 for row in range(43) for col in range(99))
    w.put(9421, tiles)
    w.put(13678, bytes(4257))
    for off, n in ((17935, 3168), (21103, 3550), (24653, 5472)):
        w.put(off, art(n, 16, 16))
    for off in (30125, 34382, 38639):
        w.put(off, bytes([255]) * 4257)
    for off in (42896, 47153, 51410):
        w.put(off, bytes(4257))
    # Layer C: the markings cut into 16x16 tiles, each different tile once in a column.
    cut, marks = [], bytearray()
    for t in range(4257):
        tile = tuple(markings(t % 99 * 16 + i % 16, t // 99 * 16 + i // 16) for i in range(256))
        if any(tile) and tile not in cut:
            cut.append(tile)
        marks.append(cut.index(tile) if any(tile) else 255)
    sheet = lambda level: png(16, 16 * len(cut), lambda x, y: cut[y >> 4][(y & 15) * 16 + x], [0, 0xffffff, 0xd0d0d0], level, True)
    for off, n in ((55667, 2358), (58025, 4814), (62839, 2494)):
        w.put(off, fit(n, sheet))
    for off in (65333, 69590, 73847):
        w.put(off, marks)
    for off, n in ((78104, 1848), (79952, 1818), (81770, 2125)):
        w.put(off, fit(n, lambda level: png(64, 64, lambda x, y: y >> 3 & 1, [0x208020] * 256, level)))
    for a, b in grass:
        w.put(w.end, rgb(a, b, *[a] * 14))
    w.write()


if __name__ == '__main__':
    main()
