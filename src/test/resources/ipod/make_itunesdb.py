#!/usr/bin/env python3
"""Writes iTunesDB: a small iPod database (little-endian records, header lengths as iTunes 7
writes them) for IPodDatabaseTest: 3 tracks, the master playlist, a playlist, a smart playlist,
a podcast data set and an album list."""
import struct

def pad(b, n):
    return b + b'\0' * (n - len(b))

def mhod_str(typ, s):
    d = s.encode('utf-16-le')
    return struct.pack('<4s9I', b'mhod', 24, 40 + len(d), typ, 0, 0, 1, len(d), 1, 0) + d

def mhod_url(typ, s):
    d = s.encode('utf-8')
    return struct.pack('<4s5I', b'mhod', 24, 24 + len(d), typ, 0, 0) + d

def mhod_raw(typ, body):
    return struct.pack('<4s5I', b'mhod', 24, 24 + len(body), typ, 0, 0) + body

def mhod_rules():
    title = 'Song'.encode('utf-16-be')
    rule = struct.pack('>II', 2, 0x01000002) + b'\0' * 44 + struct.pack('>I', len(title)) + title
    body = b'SLst' + struct.pack('>III', 0x00010001, 1, 0) + b'\0' * 120 + rule
    return mhod_raw(51, body)

def mhit(tid, title, artist, album, path, track, extra=b''):
    mhods = [mhod_str(1, title), mhod_str(4, artist), mhod_str(3, album), mhod_str(2, path),
             mhod_str(6, 'MPEG audio file')]
    if extra:
        mhods.append(extra)
    body = b''.join(mhods)
    h = struct.pack('<4s11I', b'mhit', 0x184, 0x184 + len(body), len(mhods), tid, 1, 0x4d503320,
                    0x00000100, 0xC0000000 + tid, 3000 + tid, 1000 * tid, track)
    h += struct.pack('<16I', 3, 2008, 128, 44100 << 16, 0, 0, 0, 0, tid, tid, 0xC1000000, 1, 1, 0, 0xC2000000, 0)
    h += struct.pack('<Q', 0x1122334455660000 + tid)
    h += struct.pack('<9I', 0, 0, 0, 0, 0x472C4400, 0, 0, 0, 0)
    assert len(h) == 156
    h += bytes(i % 251 for i in range(156, 0x184 - 4)) + b'\xAB\xCD\xEF\x01'  # unread header bytes, kept as read
    return h + body

def mhip(tid, pos):
    body = mhod_raw(100, struct.pack('<5I', pos, 0, 0, 0, 0))
    return pad(struct.pack('<4s8I', b'mhip', 0x4c, 0x4c + len(body), 1, 0, 1000 + pos, tid, 0xC3000000, 0), 0x4c) + body

def mhyp(name, pid, tids, hidden=0, mhods=()):
    objs = [mhod_str(1, name)] + list(mhods)
    body = b''.join(objs) + b''.join(mhip(t, i) for i, t in enumerate(tids))
    h = struct.pack('<4s6IQ3I', b'mhyp', 0x6c, 0x6c + len(body), len(objs), len(tids), hidden, 0xC4000000,
                    pid, 0, 1, 0)
    return pad(h, 0x6c) + body

def mhsd(typ, child):
    return pad(struct.pack('<4s3I', b'mhsd', 0x60, 0x60 + len(child), typ), 0x60) + child

def mhlist(token, items):
    return pad(struct.pack('<4s2I', token, 0x5c, len(items)), 0x5c) + b''.join(items)

tracks = [mhit(101, 'First Song', 'Artist A', 'Album One', ':iPod_Control:Music:F00:AAAA.mp3', 1),
          mhit(102, 'Second Song', 'Artist A', 'Album One', ':iPod_Control:Music:F01:BBBB.mp3', 2),
          mhit(103, 'A Podcast', 'Artist B', 'Talks', ':iPod_Control:Music:F02:CCCC.mp3', 1,
               mhod_url(15, 'http://example.invalid/talk.mp3'))]
master = mhyp('Test iPod', 0x5000000000000001, [101, 102, 103], hidden=1,
              mhods=[mhod_raw(100, b'\x01\x02' * 16)])
mix = mhyp('My Mix', 0x5000000000000002, [103, 101])
smart = mhyp('Songs', 0x5000000000000003, [101, 102], mhods=[mhod_raw(50, b'\x01' * 8 + b'\0' * 124), mhod_rules()])
albums = [pad(struct.pack('<4s4I', b'mhia', 0x58, 0x58 + len(b), 2, 1), 0x58) + b
          for b in [mhod_str(200, 'Album One') + mhod_str(201, 'Artist A')]]

sets = [mhsd(1, mhlist(b'mhlt', tracks)), mhsd(3, mhlist(b'mhlp', [master, mix])),
        mhsd(2, mhlist(b'mhlp', [master, mix, smart])), mhsd(4, mhlist(b'mhla', albums))]
body = b''.join(sets)
db = pad(struct.pack('<4s5IQH', b'mhbd', 0xbc, 0xbc + len(body), 1, 0x19, len(sets), 0x0123456789ABCDEF, 2), 0xbc) + body
open('iTunesDB', 'wb').write(db)
