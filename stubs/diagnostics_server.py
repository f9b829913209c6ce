#!/usr/bin/env python3
"""Stand-in for the WII-UU diagnostics archive server: stores each report POSTed to it as a file
in FOLDER, and DELETE ?device=ID deletes the stored reports of that device. Point WII-UU at it
with -Dpritalio.diagnostics=http://127.0.0.1:PORT/report
Usage: stubs/diagnostics_server.py PORT FOLDER
"""
import json
import os
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PORT, FOLDER = int(sys.argv[1]), sys.argv[2]
os.makedirs(FOLDER, exist_ok=True)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        with open(os.path.join(FOLDER, "report-%d.json" % time.time_ns()), "wb") as f:
            f.write(body)
        self.send_response(201)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def do_DELETE(self):
        device = parse_qs(urlparse(self.path).query).get("device", [""])[0]
        for name in os.listdir(FOLDER):
            with open(os.path.join(FOLDER, name), "rb") as f:
                stored = json.load(f).get("device")
            if device and stored == device:
                os.remove(os.path.join(FOLDER, name))
        self.send_response(204)
        self.end_headers()


ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
