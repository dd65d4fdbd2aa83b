#!/usr/bin/env python3
"""Builds the game's data files from their readable sources.

Each file src/data/NAME.txt becomes the jar entry /NAME (a resource number N is the entry /N).
A line starting "= NAME" in a source starts another entry, /NAME, built from what follows on that
line and the lines after it, up to the next such line.
A source is a list of tokens separated by white space; '#' starts a comment to the end of the line.
  b  s  i  I   set the width of the numbers that follow: byte, big-endian short, big-endian int,
               little-endian int (b is the default)
  123  -5  0x1f  a number written at the current width
  "text"       the text's UTF-8 bytes, as they are
  u:"text"     the text as DataOutputStream.writeUTF writes it (a two-byte length, then the bytes)
  png:W:H:RRGGBB   a PNG image of W by H pixels in one plain colour
  @NAME        the bytes of another built entry (so a container can hold a resource)
  len(NAME)    the length of another built entry, at the current width
Usage: mkdata.py SRC_DIR OUT_DIR
"""
import os
import re
import shlex
import struct
import sys
import zlib

WIDTHS = {'b': '>b', 's': '>h', 'i': '>i', 'I': '<i'}


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    row = b'\0' + bytes.fromhex(rgb) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def pack(width, value):
    fmt = WIDTHS[width]
    bits = struct.calcsize(fmt) * 8
    value &= (1 << bits) - 1
    if value >= 1 << (bits - 1):
        value -= 1 << bits
    return struct.pack(fmt, value)


def build(name, sources, built, stack=()):
    if name in built:
        return built[name]
    if name in stack:
        raise SystemExit('mkdata: %s includes itself' % name)
    text = re.sub(r'(?m)(^|\s)#.*$', '', sources[name])
    lexer = shlex.shlex(text, posix=True)
    lexer.whitespace_split = True
    lexer.commenters = ''
    out = bytearray()
    width = 'b'
    for tok in lexer:
        if tok in WIDTHS:
            width = tok
        elif tok.startswith('png:'):
            _, w, h, rgb = tok.split(':')
            out += png(int(w), int(h), rgb)
        elif tok.startswith('@'):
            out += build(tok[1:], sources, built, stack + (name,))
        elif tok.startswith('len(') and tok.endswith(')'):
            out += pack(width, len(build(tok[4:-1], sources, built, stack + (name,))))
        elif tok.startswith('u:'):
            data = tok[2:].encode('utf-8')
            out += struct.pack('>H', len(data)) + data
        elif re.match(r'^-?(0x[0-9a-fA-F]+|[0-9]+)$', tok):
            out += pack(width, int(tok, 0))
        else:
            out += tok.encode('utf-8')
    built[name] = bytes(out)
    return built[name]


def main(src, dst):
    sources = {}
    for f in sorted(os.listdir(src)):
        if f.endswith('.txt'):
            with open(os.path.join(src, f), encoding='utf-8') as fh:
                parts = re.split(r'(?m)^=[ \t]*(\S+)', fh.read())
            sources[f[:-4]] = parts[0]
            for i in range(1, len(parts), 2):
                sources[parts[i]] = parts[i + 1]
    built = {}
    os.makedirs(dst, exist_ok=True)
    for name in sources:
        with open(os.path.join(dst, name), 'wb') as fh:
            fh.write(build(name, sources, built))


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
