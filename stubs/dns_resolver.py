#!/usr/bin/env python3
"""STAND-IN for the upstream DNS server (1.1.1.1 in DnsFilterVpnService), which no run may call.

A small resolver on this machine: it answers A queries for the names in its table and NXDOMAIN for
any other name. Point the app at it with -Dbeldeza.upstreamDns=ADDRESS.

Usage: dns_resolver.py ADDRESS NAME=IPv4...   (listens on ADDRESS port 53, UDP; needs root)
"""
import socket
import struct
import sys

table = dict(arg.lower().split("=", 1) for arg in sys.argv[2:])


def qname_end(query):
    """Returns the question's name and the offset after it."""
    i, labels = 12, []
    while query[i]:
        labels.append(query[i + 1:i + 1 + query[i]].decode("ascii"))
        i += 1 + query[i]
    return ".".join(labels).lower(), i + 1


def answer(query):
    name, end = qname_end(query)
    qtype = struct.unpack(">H", query[end:end + 2])[0]
    question = query[12:end + 4]
    flags = 0x8180 | (struct.unpack(">H", query[2:4])[0] & 0x0100)
    if name not in table:
        return query[:2] + struct.pack(">HHHHH", flags | 3, 1, 0, 0, 0) + question
    records = b""
    if qtype == 1:
        records = struct.pack(">HHHIH", 0xC00C, 1, 1, 60, 4) + socket.inet_aton(table[name])
    return query[:2] + struct.pack(">HHHHH", flags, 1, 1 if records else 0, 0, 0) + question + records


sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
sock.bind((sys.argv[1], 53))
print(f"DNS stand-in on {sys.argv[1]}:53", flush=True)
while True:
    data, client = sock.recvfrom(4096)
    try:
        sock.sendto(answer(data), client)
    except (IndexError, UnicodeDecodeError, struct.error):
        pass  # a malformed query gets no answer
