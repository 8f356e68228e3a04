# Makes the live stream's one-second parts, city_news_live_<channel>_<quality>.mp4: a picture
# track (H.264, one IDR frame of one colour: its first macroblock I_PCM, the rest DC-predicted
# from it) at 320x180 for quality 1 and 640x360 for quality 2, and a sound track (the first second
# of city_news_live.wav at 8 kHz as raw PCM, 'sowt'). No encoder on this machine, so it writes the
# bits itself. Run from stubs/files: python3 city_news_parts.py
import struct, wave

class Bits:
    def __init__(self): self.bits = []
    def u(self, n, v): self.bits += [(v >> (n - 1 - i)) & 1 for i in range(n)]
    def ue(self, v): n = (v + 1).bit_length(); self.u(n - 1, 0); self.u(n, v + 1)
    def se(self, v): self.ue(2 * v - 1 if v > 0 else -2 * v)
    def align(self):
        while len(self.bits) % 8: self.bits.append(0)
    def nal(self, header):
        self.u(1, 1); self.align()
        raw = bytes(int(''.join(map(str, self.bits[i:i + 8])), 2) for i in range(0, len(self.bits), 8))
        out, zeros = bytearray([header]), 0
        for b in raw:
            if zeros >= 2 and b <= 3: out.append(3); zeros = 0
            out.append(b); zeros = zeros + 1 if b == 0 else 0
        return bytes(out)

def h264(width, height, yuv):
    mbw, mbh = (width + 15) // 16, (height + 15) // 16
    sps = Bits()
    sps.u(8, 66); sps.u(8, 0xc0); sps.u(8, 30); sps.ue(0)  # baseline, level 3.0, id 0
    sps.ue(0); sps.ue(0); sps.ue(0)  # max frame num 16, poc type 0, max poc lsb 16
    sps.ue(1); sps.u(1, 0); sps.ue(mbw - 1); sps.ue(mbh - 1)
    sps.u(1, 1); sps.u(1, 1)  # frame mbs only, direct 8x8
    crop = (mbh * 16 - height) // 2
    sps.u(1, 1 if crop else 0)
    if crop: sps.ue(0); sps.ue(0); sps.ue(0); sps.ue(crop)
    sps.u(1, 0)
    pps = Bits()
    pps.ue(0); pps.ue(0); pps.u(1, 0); pps.u(1, 0); pps.ue(0); pps.ue(0); pps.ue(0)
    pps.u(1, 0); pps.u(2, 0); pps.se(0); pps.se(0); pps.se(0); pps.u(1, 1); pps.u(1, 0); pps.u(1, 0)
    s = Bits()
    s.ue(0); s.ue(7); s.ue(0); s.u(4, 0); s.ue(0); s.u(4, 0)  # first mb, I slice, pps, frame, idr id, poc
    s.u(2, 0); s.se(0); s.ue(1)  # prior pics, no long-term, qp delta, deblocking off
    for i in range(mbw * mbh):
        x, y = i % mbw, i // mbw
        if i == 0:
            s.ue(25); s.align()
            for c, n in zip(yuv, (256, 64, 64)): s.u(8 * n, int((bytes([c]) * n).hex(), 16))
            continue
        s.ue(3); s.ue(0); s.se(0)  # I_16x16 DC, no coded blocks; chroma DC; qp delta
        s.u(6, 3) if (x, y) in ((1, 0), (0, 1)) else s.u(1, 1)  # no DC coefficients (nC 16 beside the PCM block)
    return sps.nal(0x67), pps.nal(0x68), s.nal(0x65)

def box(kind, *parts): body = b''.join(parts); return struct.pack('>I', 8 + len(body)) + kind + body
def full(kind, v, f, *parts): return box(kind, struct.pack('>I', v << 24 | f), *parts)
MATRIX = struct.pack('>9I', 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)

def track(tid, handler, scale, duration, entry, size, offset, width=0, height=0):
    stbl = box(b'stbl', full(b'stsd', 0, 0, struct.pack('>I', 1), entry),
               full(b'stts', 0, 0, struct.pack('>III', 1, 1, duration)) if handler == b'vide'
               else full(b'stts', 0, 0, struct.pack('>III', 1, duration, 1)),
               full(b'stsc', 0, 0, struct.pack('>IIII', 1, 1, 1 if handler == b'vide' else duration, 1)),
               full(b'stsz', 0, 0, struct.pack('>II', size, 1) if handler == b'vide' else struct.pack('>II', 2, duration)),
               full(b'stco', 0, 0, struct.pack('>II', 1, offset)))
    head = full(b'vmhd', 0, 1, bytes(8)) if handler == b'vide' else full(b'smhd', 0, 0, bytes(4))
    minf = box(b'minf', head, box(b'dinf', full(b'dref', 0, 0, struct.pack('>I', 1), full(b'url ', 0, 1))), stbl)
    mdia = box(b'mdia', full(b'mdhd', 0, 0, struct.pack('>IIIIHH', 0, 0, scale, duration, 0x55c4, 0)),
               full(b'hdlr', 0, 0, bytes(4), handler, bytes(12), b'\0'), minf)
    tkhd = full(b'tkhd', 0, 3, struct.pack('>IIIII', 0, 0, tid, 0, 1000), bytes(8), struct.pack('>hhHH', 0, 0, 0x100 if handler == b'soun' else 0, 0),
                MATRIX, struct.pack('>II', width << 16, height << 16))
    return box(b'trak', tkhd, mdia)

def part(width, height, yuv, pcm, rate):
    sps, pps, idr = h264(width, height, yuv)
    frame = struct.pack('>I', len(idr)) + idr
    avcc = box(b'avcC', bytes([1, sps[1], sps[2], sps[3], 0xff, 0xe1]), struct.pack('>H', len(sps)), sps, bytes([1]), struct.pack('>H', len(pps)), pps)
    avc1 = box(b'avc1', bytes(6), struct.pack('>H', 1), bytes(16), struct.pack('>HH', width, height), struct.pack('>II', 0x480000, 0x480000),
               bytes(4), struct.pack('>H', 1), bytes(32), struct.pack('>Hh', 24, -1), avcc)
    sowt = box(b'sowt', bytes(6), struct.pack('>H', 1), bytes(8), struct.pack('>HHHHI', 1, 16, 0, 0, rate << 16))
    samples = len(pcm) // 2
    ftyp = box(b'ftyp', b'isom', struct.pack('>I', 512), b'isomiso2avc1mp41')
    def moov(at):
        return box(b'moov', full(b'mvhd', 0, 0, struct.pack('>IIII', 0, 0, 1000, 1000), struct.pack('>IH', 0x10000, 0x100), bytes(10), MATRIX, bytes(24), struct.pack('>I', 3)),
                   track(1, b'vide', 1000, 1000, avc1, len(frame), at, width, height),
                   track(2, b'soun', rate, samples, sowt, 0, at + len(frame)))
    at = len(ftyp) + len(moov(0)) + 8
    return ftyp + moov(at) + box(b'mdat', frame, pcm)

w = wave.open('city_news_live.wav')
rate, src = w.getframerate(), struct.unpack('<%dh' % w.getnframes(), w.readframes(w.getnframes()))
pcm = struct.pack('<8000h', *(src[min(len(src) - 1, i * rate // 8000)] for i in range(8000)))
for quality, (width, height) in ((1, (320, 180)), (2, (640, 360))):
    open('city_news_live_1_%d.mp4' % quality, 'wb').write(part(width, height, (41, 240, 110), pcm, 8000))
