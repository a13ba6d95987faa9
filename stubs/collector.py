# Stand-in for the collector server: accepts the agent's TCP frames on port 6600 and prints each
# one as a line: oid, pack type and the pack decoded.
import socket
import struct
import sys
import threading


def read(conn, n):
    data = b""
    while len(data) < n:
        chunk = conn.recv(n - len(data))
        if not chunk:
            raise EOFError
        data += chunk
    return data


def decode(body):
    pos = 0

    def take(fmt):
        nonlocal pos
        value = struct.unpack_from(fmt, body, pos)
        pos += struct.calcsize(fmt)
        return value[0]

    def utf():
        nonlocal pos
        n = take(">H")
        pos += n
        return body[pos - n:pos].decode("utf-8")

    time, pcode, oid, onode = take(">q"), take(">q"), take(">i"), take(">i")
    category = utf()
    tags = {}
    for _ in range(take(">i")):
        key = utf()
        tags[key] = utf() if take(">b") == 1 else take(">q")
    return "time=%d pcode=%d oid=%d onode=%d category=%s tags=%s" % (time, pcode, oid, onode, category, tags)


def serve(conn):
    try:
        while True:
            oid, pack_type, length = struct.unpack(">ihi", read(conn, 10))
            print("oid=%d type=%d %s" % (oid, pack_type, decode(read(conn, length))), flush=True)
    except EOFError:
        conn.close()


server = socket.socket()
server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
server.bind(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 6600))
server.listen()
while True:
    threading.Thread(target=serve, args=(server.accept()[0],), daemon=True).start()
