#!/usr/bin/env python3
# Stand-in for the ET312 box, a device we don't have: it answers the host on a serial line
# (normally one end of a socat pseudo-terminal pair) as the protocol comment at the top of
# src/main/java/com/jalrebex/eroslink/ET312.java describes, computing every answer
# from the memory it keeps.
#
# Usage: python3 stubs/et312box.py DEVICE [--state FILE] [--verbose]
#   --state FILE  keeps the permanent memory (0x8000..0x81FF) and the serial number in FILE
#   --verbose     prints every packet and reply to stderr
import argparse
import os
import random
import select
import sys
import termios
import threading
import time
import tty

PERM = 0x8000          # permanent memory area
SCRATCH = 0x4200       # scratch pad memory area
AREA_SIZE = 0x200
IDENTITY = 0x4000      # model, major, minor, internal rev, serial 1, serial 2 (read only)
MODE, COMMAND, SPLIT_A, SPLIT_B, USER_COUNT = 0x4008, 0x4009, 0x400A, 0x400B, 0x400C
MA, POWER, LOCKOUT, RAMP, USER_STARTS = 0x400F, 0x4010, 0x4011, 0x4012, 0x4018
SELECT = 0x4085        # channel select (1 A, 2 B, 3 both)
CHANNEL_DEFAULTS = {0x98: 0x3E, 0x99: 0x3E, 0x9A: 0x02,   # gate on and off 2 s, 32 ms unit
                    0xA5: 0xFF, 0xAE: 0x16, 0xB7: 0xB0}   # intensity, frequency, width
BYTE_TIMEOUT = 0.2     # a partial packet is dropped after this silence
RESET_TIMEOUT = 0.02   # the link reset's three bytes arrive together; well below the host's 80 ms reply wait


class Box:
    def __init__(self, state_file, verbose):
        self.mem = bytearray(0x10000)
        self.lock = threading.Lock()
        self.state_file = state_file
        self.verbose = verbose
        self.key = 0
        self.next_key = None   # key set by a key exchange, used from the next packet on
        self.ramp_generation = 0
        serial = bytes([random.randrange(256), random.randrange(256)])
        if state_file and os.path.exists(state_file):
            with open(state_file, 'rb') as f:
                data = f.read()
            if len(data) == AREA_SIZE + 2:
                self.mem[PERM:PERM + AREA_SIZE] = data[:AREA_SIZE]
                serial = data[AREA_SIZE:]
        self.serial = serial
        self.mem[IDENTITY:IDENTITY + 6] = bytes([0x0C, 0x01, 0x06, 0x00]) + serial
        self.mem[MODE] = 0x76
        self.mem[SPLIT_A] = 0x76
        self.mem[SPLIT_B] = 0x77
        self.mem[MA] = 0x80
        self.mem[POWER] = 1
        self.mem[RAMP] = 0xFF
        self.channel_defaults()
        self.reload_user_modes()
        self.save_state()

    def log(self, text):
        if self.verbose:
            sys.stderr.write(text + '\n')
            sys.stderr.flush()

    def save_state(self):
        if not self.state_file:
            return
        tmp = self.state_file + '.tmp'
        with open(tmp, 'wb') as f:
            f.write(bytes(self.mem[PERM:PERM + AREA_SIZE]) + self.serial)
        os.replace(tmp, self.state_file)

    # ---- memory ----

    def read(self, addr):
        with self.lock:
            return self.mem[addr]

    def write(self, addr, value):
        if IDENTITY <= addr < IDENTITY + 6:
            return
        with self.lock:
            self.mem[addr] = value
        if addr == COMMAND and value in (1, 2, 3):
            {1: self.start_mode, 2: self.mode_ramp, 3: self.reload_user_modes}[value]()
            with self.lock:
                self.mem[COMMAND] = 0

    # ---- commands ----

    def reload_user_modes(self):
        with self.lock:
            self.mem[USER_COUNT] = self.mem[PERM + 0x02]
            self.mem[USER_STARTS:USER_STARTS + 6] = self.mem[PERM + 0x03:PERM + 0x09]

    def mode_ramp(self):
        with self.lock:
            self.ramp_generation += 1
            generation = self.ramp_generation
            self.mem[RAMP] = 0

        def run():
            start = time.monotonic()
            while True:
                time.sleep(0.02)
                value = min(255, int((time.monotonic() - start) / 2.0 * 255))
                with self.lock:
                    if generation != self.ramp_generation:
                        return
                    self.mem[RAMP] = value
                if value == 255:
                    return
        threading.Thread(target=run, daemon=True).start()

    def channel_defaults(self):
        for off, value in CHANNEL_DEFAULTS.items():
            self.mem[0x4000 + off] = value
            self.mem[0x4100 + off] = value

    def start_mode(self):
        with self.lock:
            mode = self.mem[MODE]
            self.channel_defaults()
            k = mode - 0x88 + 1
            if 1 <= k <= 6 and k <= self.mem[USER_COUNT]:
                self.run_modules(self.mem[USER_STARTS + k - 1])
        self.log('mode 0x%02X started' % mode)

    def module_address(self, number):
        """Absolute address of module `number`, or None if the number names no module."""
        if 0x01 <= number <= 0x20:
            area, index = PERM, number
        elif 0x41 <= number <= 0x60:
            area, index = SCRATCH, number - 0x40
        else:
            return None
        entry = area + 0x10 + 2 * (index - 1)
        return (self.mem[entry] << 8) | self.mem[entry + 1]

    def channel_store(self, off, value):
        off &= 0xFF
        if off == 0x85:
            self.mem[SELECT] = value
            return
        select = self.mem[SELECT]
        if select & 1:
            self.mem[0x4000 + off] = value
        if select & 2:
            self.mem[0x4100 + off] = value

    def run_modules(self, first):
        """Runs module `first` and the modules it names next (at most 64 runs); caller holds the lock."""
        self.mem[SELECT] = 3
        pending = [first]
        runs = 0
        while pending and runs < 64:
            number = pending.pop(0)
            runs += 1
            pc = self.module_address(number)
            if pc is None:
                continue
            self.log('run module 0x%02X at 0x%04X' % (number, pc))
            end = pc + AREA_SIZE
            m = self.mem
            while pc < end and pc < 0xFFF0:
                op = m[pc]
                if op == 0x00:
                    break
                elif op == 0x01:
                    pending.append(m[pc + 1])
                    pc += 2
                elif op == 0x02:
                    off, mask, v = m[pc + 1], m[pc + 2], m[pc + 3]
                    if off == 0x85:
                        reg = m[SELECT]
                    else:
                        reg = m[0x4000 + off] if m[SELECT] & 1 else m[0x4100 + off]
                    self.channel_store(off, (reg & ~mask & 0xFF) | (v & mask))
                    pc += 4
                elif op >= 0x80:
                    self.channel_store(op, m[pc + 1])
                    pc += 2
                elif 0x24 <= op <= 0x3C and op % 4 == 0:
                    n = (op - 0x20) // 4
                    off = m[pc + 1]
                    for i in range(n):
                        self.channel_store(off + i, m[pc + 2 + i])
                    pc += 2 + n
                else:
                    self.log('unknown module opcode 0x%02X at 0x%04X' % (op, pc))
                    break

    # ---- packets ----

    def handle(self, packet):
        """Returns the reply to a decoded, checked packet (without its checksum), or None."""
        cmd = packet[0]
        if len(packet) == 1:
            return bytes([0x07]) if cmd == 0x00 else None
        if cmd == 0x2F and len(packet) == 2:
            b = random.randrange(256)
            self.next_key = packet[1] ^ b ^ 0x55
            return with_sum([0x21, b])
        if cmd == 0x3C and len(packet) == 3:
            return with_sum([0x22, self.read((packet[1] << 8) | packet[2])])
        if cmd & 0x0F == 0x0D and len(packet) >= 4:
            addr = (packet[1] << 8) | packet[2]
            for i, v in enumerate(packet[3:]):
                self.write((addr + i) & 0xFFFF, v)
            if addr + len(packet) - 3 > PERM and addr < PERM + AREA_SIZE:
                self.save_state()
            return bytes([0x06])
        return None


def with_sum(data):
    return bytes(data + [sum(data) & 0xFF])


class Line:
    def __init__(self, fd):
        self.fd = fd
        self.pending = []

    def get(self, timeout):
        """Next byte, or None after `timeout` seconds of silence (None: wait for ever)."""
        if self.pending:
            return self.pending.pop(0)
        ready, _, _ = select.select([self.fd], [], [], timeout)
        if not ready:
            return None
        data = os.read(self.fd, 256)
        if not data:
            raise EOFError
        self.pending.extend(data[1:])
        return data[0]

    def unread(self, data):
        self.pending[0:0] = data

    def write(self, data):
        os.write(self.fd, data)


def serve(box, line):
    while True:
        first = line.get(None)
        if first == 0x28:
            rest = []
            for expected in (0xAA, 0xD2):
                b = line.get(RESET_TIMEOUT)
                if b is None:
                    break
                rest.append(b)
                if b != expected:
                    break
            if rest == [0xAA, 0xD2]:
                box.key = 0
                box.log('special packet -> 07, key 0')
                line.write(bytes([0x07]))
                continue
            line.unread(rest)
        key = box.key
        raw = [first]
        n = ((first ^ key) >> 4)
        for _ in range(n):
            b = line.get(BYTE_TIMEOUT)
            if b is None:
                break
            raw.append(b)
        if len(raw) != n + 1:
            box.log('dropped partial packet %s' % bytes(raw).hex(' '))
            continue
        decoded = [b ^ key for b in raw]
        packet = decoded[:n] if n else decoded
        if n and sum(packet) & 0xFF != decoded[n]:
            box.log('bad checksum %s (key %02X)' % (bytes(raw).hex(' '), key))
            continue
        box.next_key = None
        reply = box.handle(packet)
        box.log('%s (key %02X) -> %s' % (bytes(packet).hex(' '), key, reply.hex(' ') if reply else 'no reply'))
        if reply is not None:
            line.write(reply)
        if box.next_key is not None:
            box.key = box.next_key


def main():
    parser = argparse.ArgumentParser(description='Stand-in for the ET312 box on a serial line.')
    parser.add_argument('device')
    parser.add_argument('--state', help='file keeping the permanent memory')
    parser.add_argument('--verbose', action='store_true', help='print packets to stderr')
    args = parser.parse_args()
    box = Box(args.state, args.verbose)
    fd = os.open(args.device, os.O_RDWR | os.O_NOCTTY)
    tty.setraw(fd)
    termios.tcflush(fd, termios.TCIFLUSH)   # bytes sent while the box was off are lost
    print('ET312 stand-in ready on %s' % args.device, flush=True)
    try:
        serve(box, Line(fd))
    except (EOFError, KeyboardInterrupt):
        pass
    except OSError as ex:   # the pseudo-terminal went away
        sys.stderr.write('et312box: %s\n' % ex)


if __name__ == '__main__':
    main()
