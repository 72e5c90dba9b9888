#!/usr/bin/env python3
# Builds the text tables res/texts_XX.bin (read by Game.readLabelTable) from tools/texts_XX.txt.
# Source: one label a line, "INDEX<TAB>text" (UTF-8); lines that are empty or start with '#' are
# skipped. '^' (a line break for Label) is kept as is; {N} becomes the unit 0xE000 + N (frame N of
# Label.sharedSprite). Indexes not listed become empty labels.
# Table: short count, then per label a short length and that many UTF-16 units, big-endian.
import os, re, struct, sys

TOOLS = os.path.dirname(os.path.abspath(__file__))
RES = os.path.join(TOOLS, '..', 'src', 'main', 'resources', 'res')


def units(text):
  out = []
  for part in re.split(r'(\{\d+\})', text):
    if re.match(r'^\{\d+\}$', part):
      out.append(0xE000 + int(part[1:-1]))
    else:
      b = part.encode('utf-16-be')
      out.extend(struct.unpack('>%dH' % (len(b) // 2), b))
  return out


def build(lang):
  src = os.path.join(TOOLS, 'texts_%s.txt' % lang)
  labels = {}
  with open(src, encoding='utf-8') as f:
    for no, line in enumerate(f, 1):
      line = line.rstrip('\r\n')
      if not line or line.startswith('#'):
        continue
      index, _, text = line.partition('\t')
      index = int(index)
      if index in labels:
        sys.exit('%s:%d: duplicate index %d' % (src, no, index))
      labels[index] = units(text)
  out = struct.pack('>h', max(labels) + 1)
  for i in range(max(labels) + 1):
    u = labels.get(i, [])
    out += struct.pack('>h%dH' % len(u), len(u), *u)
  with open(os.path.join(RES, 'texts_%s.bin' % lang), 'wb') as f:
    f.write(out)
  print('texts_%s.bin: %d labels' % (lang, max(labels) + 1))


if __name__ == '__main__':
  os.makedirs(RES, exist_ok=True)
  for lang in ('en', 'de'):
    build(lang)
