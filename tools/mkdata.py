#!/usr/bin/env python3
"""Makes the game's data files (src/main/resources) from the readable sources under data/.

    python3 tools/mkdata.py

Every file written is an archive (little-endian): u16 entryCount, entryCount x u32 length, then the
entries one after another. What each archive holds and how each source reads is told at the top
of the source files; the byte layouts follow the readers in src/main/java.
"""
import os
import re
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DATA = os.path.join(ROOT, "data")
OUT = os.path.join(ROOT, "src", "main", "resources")


def source_lines(name):
    """The lines of a source file without comments (# to the end) and blank lines."""
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        for raw in f:
            line = raw.split("#", 1)[0].strip()
            if line:
                yield line


def archive(entries):
    """The archive bytes of a list of entries (bytes)."""
    head = struct.pack("<H", len(entries)) + b"".join(struct.pack("<I", len(e)) for e in entries)
    return head + b"".join(entries)


def write(path, entries):
    with open(os.path.join(OUT, path.lstrip("/")), "wb") as f:
        f.write(archive(entries))


# ---- texts: "/010", entry p = pack p ----

def text_pack(name):
    """A text pack from lines '<index> <text>' ("\\n" is a line break; missing indices are "")."""
    texts = {}
    with open(os.path.join(DATA, "texts", name), encoding="utf-8") as f:
        for raw in f:
            line = raw.rstrip("\n")
            if not line.strip() or line.lstrip().startswith("#"):
                continue
            index, _, text = line.strip().partition(" ")
            texts[int(index)] = text.strip().replace("\\n", "\n")
    count = max(texts) + 1 if texts else 0
    out = struct.pack("<H", count)
    for i in range(count):
        b = texts.get(i, "").encode("utf-8")
        out += struct.pack("<H", len(b)) + b
    return out


def make_texts():
    packs = [text_pack("pack%d.txt" % p) for p in range(8)]
    write("/010", packs)


# ---- sounds: "/0" table, "/3" sounds ----

def silent_wav(ms):
    """A silent 8 kHz, 8-bit mono PCM WAV of ms milliseconds."""
    samples = b"\x80" * (8 * ms)
    fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
    body = b"WAVE" + b"fmt " + struct.pack("<I", len(fmt)) + fmt + b"data" + struct.pack("<I", len(samples)) + samples
    return b"RIFF" + struct.pack("<I", len(body)) + body


def make_sounds():
    table = bytearray(48)
    sounds = {}
    for line in source_lines("sounds.txt"):
        sid, kind, ms = line.split()[:3]
        sid = int(sid)
        assert kind == "wav"
        table[sid] = 1
        sounds[sid] = silent_wav(int(ms))
    write("/0", [bytes(table)])
    write("/3", [sounds.get(i, b"") for i in range(48)])


# ---- a small blank PNG ----

def blank_png(w, h, rgba):
    """A valid PNG of w x h pixels, all of one RGBA colour."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    rows = b"".join(b"\x00" + bytes(rgba) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


# ---- art: "/2", "/4", "/5", "/7", "/8", "/9", "/10" from data/art.txt ----

def tileset(color, seqs, frames):
    """A TileSet entry with no sheet: frames (w, h, ox, oy), seqs one-step sequences, a colour."""
    count, _, ticks = seqs.partition("/")
    ticks = int(ticks) if ticks else 2
    out = struct.pack("<H", len(frames))
    for w, h, ox, oy in frames:
        out += struct.pack("<6h", 0, 0, w, h, ox, oy)
    out += struct.pack("<H", int(count))
    for s in range(int(count)):
        out += struct.pack("<HHH", 1, s % len(frames), ticks)
    return out + struct.pack("<II", int(color, 16), 0)


def frame_list(specs):
    frames = []
    for spec in specs:
        spec, _, times = spec.partition("*")
        m = re.match(r"^(\d+)x(\d+)@(-?\d+),(-?\d+)$", spec)
        assert m, "bad frame " + spec
        frames += [tuple(int(v) for v in m.groups())] * (int(times) if times else 1)
    return frames


def art_entry(kind, args):
    if kind == "tiles":
        return tileset(args[0], args[1], frame_list(args[2:]))
    if kind == "palette":
        pairs = [a.split(">") for a in args]
        return struct.pack("<H", len(pairs)) + b"".join(struct.pack("<II", int(f, 16), int(t, 16)) for f, t in pairs)
    if kind == "glyphs":
        first, count, width = (int(a) for a in args)
        return struct.pack("<HH", first, count) + struct.pack("<%dh" % count, *([width] * count))
    if kind == "png":
        w, h = (int(v) for v in args[0].split("x"))
        return blank_png(w, h, bytes.fromhex(args[1]))
    if kind == "layer":
        return layer_tiles(args[0])
    if kind == "empty":
        return b""
    raise ValueError(kind)


def make_art():
    archives = {}
    for line in source_lines("art.txt"):
        words = line.split()
        path, _, entries = words[0].partition(":")
        first, _, last = entries.partition("-")
        data = art_entry(words[1], words[2:])
        for e in range(int(first), int(last or first) + 1):
            archives.setdefault(path, {})[e] = data
    for path, entries in archives.items():
        write(path, [entries.get(i, b"") for i in range(max(entries) + 1)])


# ---- "/1": per-type boxes and health from data/types.txt ----

def make_types():
    boxes = [(0, 0, 0, 0)] * 64
    health = [0] * 64
    for line in source_lines("types.txt"):
        v = [int(w) for w in line.split()[:6]]
        boxes[v[0]] = tuple(v[1:5])
        health[v[0]] = v[5]
    write("/1", [b"".join(struct.pack("<4h", *b) for b in boxes), struct.pack("<64h", *health)])


# ---- level packs "/11" .. "/19" from data/levels/ ----

LEVEL_PATHS = ["/11", "/12", "/13", "/14", "/16", "/17", "/19"]
TILE_CODES = {".": 0, "X": 20}
LAYER_TILE = 16        # loadMapData draws layer 0 with 16-pixel tiles over the 20-pixel grid
TRACKS = {"none": 0, "camera": 1, "object": 2}

# Stage commands: name -> (code, argument formats: h s16, i s32, b u8). Commands from 100 on must
# take the bytes ScriptCommands.COMMAND_ARG_SIZES gives them (checked below).
COMMANDS = {
    "camera": (11, "hh"), "move": (21, "hh"), "frame": (22, "h"), "flags": (23, "i"),
    "unflags": (24, "i"), "fade": (25, "h"), "stage": (101, "h"), "sound": (102, "h"),
    "hold": (103, ""), "shake": (104, "hhb"), "dialog": (105, "hhh"), "moveto": (106, "hhhh"),
    "text": (108, "h"),
}


def command_arg_sizes():
    with open(os.path.join(ROOT, "src", "main", "java", "ScriptCommands.java")) as f:
        m = re.search(r"COMMAND_ARG_SIZES\s*=\s*\{([^}]*)\}", f.read())
    return [int(v) for v in m.group(1).split(",")]


def check_commands():
    sizes = command_arg_sizes()
    for name, (code, fmt) in COMMANDS.items():
        if code >= 100:
            assert struct.calcsize("<" + fmt) == sizes[code - 100], "%s does not match COMMAND_ARG_SIZES" % name


def num(word):
    return int(word, 0)


def read_map(name):
    with open(os.path.join(DATA, "levels", name)) as f:
        return [list(l.strip()) for l in f if l.strip() and not l.startswith("#")]


def level(name):
    """The entries of one level pack from its description."""
    grid, objects, stages = None, b"", []
    for line in source_lines(os.path.join("levels", name)):
        w = line.split()
        if w[0] == "map":
            grid = read_map(w[1])
        elif w[0] == "tile":
            grid[num(w[2])][num(w[1])] = w[3]
        elif w[0] == "object":
            t, oid, x, y = (num(v) for v in w[1:5])
            params = [num(v) for v in w[5:]]
            objects += struct.pack("<BHhhB", t, oid, x, y, len(params)) + struct.pack("<%dh" % len(params), *params)
        elif w[0] == "record":
            t, oid = num(w[1]), num(w[2])
            params = [num(v) for v in w[3:]]
            objects += struct.pack("<BHB", t, oid, len(params)) + struct.pack("<%dh" % len(params), *params)
        elif w[0] == "stage":
            stages.append((num(w[1]), []))
        elif w[0] == "track":
            stages[-1][1].append((TRACKS[w[1]], num(w[2]) if len(w) > 2 else None, []))
        elif w[0] == "key":
            tick, _, rest = line[3:].strip().partition(" ")
            cmds = b""
            parts = [c.split() for c in rest.split(";") if c.strip()]
            for c in parts:
                code, fmt = COMMANDS[c[0]]
                cmds += struct.pack("<B" + fmt, code, *(num(a) for a in c[1:]))
            stages[-1][1][-1][2].append(struct.pack("<HB", num(tick), len(parts)) + cmds)
        else:
            raise ValueError(line)
    # entry 1, GameScreen.parseStageData: u8 stage count; per stage u16 id, u8 track count, 2 bytes;
    # per track u8 type, 1 byte, [u16 object id for type 2], u16 keyframe count, the keyframes.
    script = struct.pack("<B", len(stages))
    for sid, tracks in stages:
        script += struct.pack("<HBBB", sid, len(tracks), 0, 0)
        for kind, oid, keys in tracks:
            script += struct.pack("<BB", kind, 0)
            if kind in (2, 3):
                script += struct.pack("<H", oid)
            script += struct.pack("<H", len(keys)) + b"".join(keys)
    cols, rows = len(grid[0]), len(grid)
    tiles = bytes(TILE_CODES[c] for row in grid for c in row)
    # the layer map (Camera.drawLayer): u16 columns, u16 rows, then per 16-pixel cell the frame of
    # the layer tiles that covers the solid part of the 20-pixel grid inside it (255 = none)
    lcols, lrows = cols * 20 // LAYER_TILE, rows * 20 // LAYER_TILE

    def solid(c, r):
        return 0 <= c < cols and 0 <= r < rows and grid[r][c] != "."
    cells = bytearray()
    for r in range(lrows):
        for c in range(lcols):
            cells.append(layer_frame(c, r, solid))
    layer = struct.pack("<HH", lcols, lrows) + bytes(cells)
    entries = [b""] * 16
    entries[0] = objects
    entries[1] = script
    entries[5] = layer
    entries[6] = bytes(len(cells))   # per cell: no mirroring
    entries[14] = struct.pack("<hh", cols, rows)
    entries[15] = tiles
    return entries


# The layer is drawn in 16-pixel cells (loadMapData) over the 20-pixel tile grid. Each cell shows
# one frame of the layer tiles: the largest part of the cell that its solid tiles cover, one pixel
# short where it ends on a tile edge (a thin line shows every 80 pixels). Per axis the part is one
# of SPANS (start, end in the cell); frame = x span * 8 + y span (layer_tiles makes the 64 frames).
SPANS = [(0, 16), (0, 15), (0, 3), (0, 7), (0, 11), (4, 16), (8, 16), (12, 16)]


def layer_tiles(color):
    """The layer TileSet: one frame per pair of spans, filled with color."""
    frames = [(x1 - x0, y1 - y0, x0, y0) for x0, x1 in SPANS for y0, y1 in SPANS]
    return tileset(color, "1", frames)


def layer_frame(c, r, solid):
    """The frame of cell (c, r) of the layer (255 = none); solid(col, row) tells a 20-pixel tile."""
    def tiles(i):
        return sorted({i * LAYER_TILE // 20, (i * LAYER_TILE + LAYER_TILE - 1) // 20})

    def span(i, lo, hi):
        a = max(lo * 20 - i * LAYER_TILE, 0)
        b = min((hi + 1) * 20 - i * LAYER_TILE, LAYER_TILE)
        if (i * LAYER_TILE + b) % 20 == 0:
            b -= 1
        return a, b
    best = None
    xs, ys = tiles(c), tiles(r)
    for x_lo in xs:
        for x_hi in xs:
            for y_lo in ys:
                for y_hi in ys:
                    if x_lo > x_hi or y_lo > y_hi:
                        continue
                    if not all(solid(x, y) for x in range(x_lo, x_hi + 1) for y in range(y_lo, y_hi + 1)):
                        continue
                    sx, sy = span(c, x_lo, x_hi), span(r, y_lo, y_hi)
                    area = (sx[1] - sx[0]) * (sy[1] - sy[0])
                    if best is None or area > best[0]:
                        best = (area, SPANS.index(sx) * 8 + SPANS.index(sy))
    return 255 if best is None else best[1]


def make_levels():
    check_commands()
    for n, path in enumerate(LEVEL_PATHS):
        write(path, level("level%d.txt" % n))


def main():
    os.makedirs(OUT, exist_ok=True)
    make_texts()
    make_sounds()
    make_art()
    make_types()
    make_levels()


if __name__ == "__main__":
    main()
