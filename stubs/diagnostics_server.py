#!/usr/bin/env python3
"""Stand-in for the WII-UU diagnostics archive server: stores each report POSTed to it as a file
in FOLDER. Point WII-UU at it with -Dpritalio.diagnostics=http://127.0.0.1:PORT/report
Usage: stubs/diagnostics_server.py PORT FOLDER
"""
import os
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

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


ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
