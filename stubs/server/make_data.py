#!/usr/bin/env python3
# Part of the stand-in for the app's server (stubs/server/): makes its binary data once.
# Writes data/files/*-logo.png and *-splash.png (organization graphics), the offline tileset zips
# data/tilesets/*.zip ({z}/{x}/{y}.png, 256x256, XYZ with y counted from the north) and
# data/mapcaches.json, whose bounds, zoom range and sizes are computed from those zips.
# Stdlib only (zlib/struct for PNG). Run from anywhere: python3 stubs/server/make_data.py
import json
import math
import os
import struct
import zipfile
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data")
FIXED_TIME = (2024, 1, 1, 0, 0, 0)  # zip entry time, so reruns give the same bytes


def png(width, height, pixel):
    """An 8-bit RGB PNG; pixel(x, y) returns (r, g, b)."""
    raw = bytearray()
    for y in range(height):
        raw.append(0)  # filter type None
        for x in range(width):
            raw.extend(pixel(x, y))

    def chunk(kind, payload):
        body = kind + payload
        return struct.pack(">I", len(payload)) + body + struct.pack(">I", zlib.crc32(body) & 0xffffffff)

    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header)
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def logo(colour):
    # A filled disc on white, with a grey frame.
    def pixel(x, y):
        if x < 2 or y < 2 or x >= 94 or y >= 94:
            return (160, 160, 160)
        if (x - 48) ** 2 + (y - 48) ** 2 <= 34 ** 2:
            return colour
        return (255, 255, 255)
    return png(96, 96, pixel)


def splash(colour):
    # A horizontal band of the colour across a white field, so auto-crop finds a content box.
    def pixel(x, y):
        if 60 <= y < 180 and 40 <= x < 440:
            return colour
        return (255, 255, 255)
    return png(480, 240, pixel)


def tile_lng(x, z):
    return x / 2.0 ** z * 360.0 - 180.0


def tile_lat(y, z):
    n = math.pi - 2.0 * math.pi * y / 2.0 ** z
    return math.degrees(math.atan(math.sinh(n)))


def tileset(path, colour, x0, y0, nx, ny, lowz, highz):
    """Tiles covering the nx*ny tile block at (x0, y0) of zoom lowz, for every zoom up to highz."""
    tile = png(256, 256, lambda x, y: colour)
    with zipfile.ZipFile(path, "w", zipfile.ZIP_DEFLATED) as zf:
        for z in range(lowz, highz + 1):
            f = 2 ** (z - lowz)
            for x in range(x0 * f, (x0 + nx) * f):
                for y in range(y0 * f, (y0 + ny) * f):
                    info = zipfile.ZipInfo("%d/%d/%d.png" % (z, x, y), FIXED_TIME)
                    info.compress_type = zipfile.ZIP_DEFLATED
                    zf.writestr(info, tile)
    return {
        "west": tile_lng(x0, lowz),
        "east": tile_lng(x0 + nx, lowz),
        "north": tile_lat(y0, lowz),
        "south": tile_lat(y0 + ny, lowz),
        "filesize": round(os.path.getsize(path) / 1048576.0, 4),
        "lowz": lowz,
        "highz": highz,
    }


def main():
    files = os.path.join(DATA, "files")
    write(os.path.join(files, "valley-logo.png"), logo((46, 125, 50)))
    write(os.path.join(files, "valley-splash.png"), splash((46, 125, 50)))
    write(os.path.join(files, "coast-logo.png"), logo((21, 101, 192)))
    write(os.path.join(files, "coast-splash.png"), splash((21, 101, 192)))

    tilesets = os.path.join(DATA, "tilesets")
    os.makedirs(tilesets, exist_ok=True)
    entries = []
    valley = tileset(os.path.join(tilesets, "valley-hills.zip"), (200, 230, 180), 657, 1581, 2, 1, 12, 13)
    entry = {"mcid": "mc-valley", "name": "Valley hills",
             "description": "Offline tiles over the valley hills (green), zoom 12 to 13",
             "filename": "valley-hills.zip", "county": "Contra Costa"}
    entry.update(valley)
    entries.append(entry)
    coast = tileset(os.path.join(tilesets, "coast-dunes.zip"), (240, 220, 170), 654, 1584, 2, 1, 12, 13)
    entry = {"mcid": "mc-coast", "name": "Coast dunes",
             "description": "Offline tiles over the coast dunes (sand), zoom 12 to 13",
             "filename": "coast-dunes.zip", "county": "San Mateo"}
    entry.update(coast)
    entries.append(entry)
    with open(os.path.join(DATA, "mapcaches.json"), "w") as f:
        json.dump(entries, f, indent=2)
        f.write("\n")


if __name__ == "__main__":
    main()
