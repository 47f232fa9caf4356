#!/usr/bin/env python3
"""Stand-in for the company's SQL Server, which can't be had here.

It speaks just the TDS 7.1 that jTDS 1.3.1 uses for the app's two inserts (LOGIN7, the
"SELECT @@MAX_PRECISION" batch, and RPC sp_prepare / sp_execute) and stores every row for
real in an SQLite file, where it can be read back.

    python3 stubs/sqlserver.py [sqlite-file] [port]     (defaults: sqlserver.db, 1433)
"""
import socketserver
import sqlite3
import struct
import sys
import threading

DB_FILE = sys.argv[1] if len(sys.argv) > 1 else "sqlserver.db"
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 1433
COLLATION = bytes([0x09, 0x04, 0xD0, 0x00, 0x34])
SCHEMA = """
create table if not exists FichadaAndroid(Fecha, Lectura, Foto, InOut, Objetivo, id_telefono, version);
create table if not exists SincronismoAndroid(objetivo, id_telefono, fecha);
"""
lock = threading.Lock()


def ucs2(text):
    return text.encode("utf-16-le")


def b_varchar(text):
    return bytes([len(text)]) + ucs2(text)


def done(token=0xFD, status=0, count=0):
    return struct.pack("<BHHI", token, status, 0, count)


def env_change(kind, new, old):
    body = bytes([kind]) + new + old
    return struct.pack("<BH", 0xE3, len(body)) + body


def login_reply():
    ack = bytes([1]) + bytes([0x71, 0, 0, 1]) + b_varchar("Microsoft SQL Server") + bytes([8, 0, 0, 1])
    return (env_change(1, b_varchar("SistemaControl"), b_varchar("master"))
            + env_change(7, bytes([5]) + COLLATION, bytes([0]))
            + struct.pack("<BH", 0xAD, len(ack)) + ack + done())


def max_precision_reply():
    columns = struct.pack("<BHHHB", 0x81, 1, 0, 0, 0x30) + b_varchar("")
    return columns + bytes([0xD1, 38]) + done(status=0x10, count=1)


def error_reply(message):
    body = (struct.pack("<iBB", 50000, 1, 16) + struct.pack("<H", len(message)) + ucs2(message)
            + b_varchar("stand-in") + b_varchar("") + struct.pack("<H", 1))
    return struct.pack("<BH", 0xAA, len(body)) + body + done(0xFE, status=0x02)


class Reader:
    def __init__(self, data):
        self.data, self.pos = data, 0

    def take(self, n):
        chunk = self.data[self.pos:self.pos + n]
        self.pos += n
        return chunk

    def unpack(self, fmt):
        return struct.unpack(fmt, self.take(struct.calcsize(fmt)))[0]

    def more(self):
        return self.pos < len(self.data)


def read_param(r):
    """One RPC parameter: its name and its value (int, str or None)."""
    name = r.take(r.unpack("<B") * 2).decode("utf-16-le")
    r.take(1)  # status
    kind = r.unpack("<B")
    if kind == 0x26:  # INTN
        r.take(1)
        size = r.unpack("<B")
        return name, int.from_bytes(r.take(size), "little", signed=True) if size else None
    if kind in (0xE7, 0xA7):  # NVARCHAR, VARCHAR
        r.take(2 + 5)
        size = r.unpack("<H")
        raw = None if size == 0xFFFF else r.take(size)
    elif kind in (0x63, 0x23):  # NTEXT, TEXT
        r.take(4 + 5)
        raw = r.take(r.unpack("<I"))
    else:
        raise ValueError("tipo de parametro no soportado 0x%02x" % kind)
    if raw is None:
        return name, None
    return name, raw.decode("utf-16-le" if kind in (0xE7, 0x63) else "latin-1")


class Handler(socketserver.BaseRequestHandler):
    def read_message(self):
        kind, payload = None, b""
        while True:
            header = self.recv_exact(8)
            if header is None:
                return None, None
            kind, status, length = struct.unpack(">BBH", header[:4])
            body = self.recv_exact(length - 8)
            if body is None:
                return None, None
            payload += body
            if status & 0x01:
                return kind, payload

    def recv_exact(self, n):
        data = b""
        while len(data) < n:
            chunk = self.request.recv(n - len(data))
            if not chunk:
                return None
            data += chunk
        return data

    def send(self, data):
        size, number = 4096 - 8, 1
        for start in range(0, max(len(data), 1), size):
            part = data[start:start + size]
            last = 1 if start + size >= len(data) else 0
            self.request.sendall(struct.pack(">BBHHBB", 4, last, len(part) + 8, 0, number % 256, 0) + part)
            number += 1

    def handle(self):
        prepared = {}
        while True:
            kind, payload = self.read_message()
            if kind is None:
                return
            if kind == 0x10:
                self.send(login_reply())
            elif kind == 0x01:
                sql = payload.decode("utf-16-le")
                self.send(max_precision_reply() if "@@MAX_PRECISION" in sql.upper() else done())
            elif kind == 0x03:
                self.send(self.rpc(Reader(payload), prepared))
            else:
                self.send(done())

    def rpc(self, r, prepared):
        reply = b""
        while r.more():
            if r.unpack("<H") != 0xFFFF:
                raise ValueError("solo se aceptan procedimientos por numero")
            proc = r.unpack("<H")
            r.take(2)  # option flags
            params = []
            while r.more() and r.data[r.pos] not in (0x80, 0xFF):
                params.append(read_param(r))
            if r.more() and r.data[r.pos] in (0x80, 0xFF):
                r.take(1)
            if proc == 11:  # sp_prepare: @handle output, @params, @stmt
                handle = len(prepared) + 1
                prepared[handle] = params[2][1]
                value = bytes([0x26, 4, 4]) + struct.pack("<i", handle)
                reply += struct.pack("<BH", 0xAC, 0) + b_varchar(params[0][0]) + bytes([1, 0, 0, 0, 0]) + value + done(0xFE)
            elif proc == 12:  # sp_execute: @handle, then the statement's values
                reply += self.execute(prepared.get(params[0][1], ""), [value for _, value in params[1:]])
            else:
                reply += error_reply("procedimiento %d no soportado" % proc)
        return reply

    def execute(self, sql, values):
        sql = sql.replace("[dbo].", "")
        try:
            with lock, sqlite3.connect(DB_FILE) as db:
                count = db.execute(sql, {"P%d" % i: v for i, v in enumerate(values)}).rowcount
            return done(0xFE, status=0x10, count=max(count, 0))
        except sqlite3.Error as error:
            return error_reply(str(error))


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    with sqlite3.connect(DB_FILE) as db:
        db.executescript(SCHEMA)
    with Server(("127.0.0.1", PORT), Handler) as server:
        print("SQL Server stand-in on 127.0.0.1:%d, rows in %s" % (PORT, DB_FILE), flush=True)
        server.serve_forever()
