#!/usr/bin/env python3
"""Stand-in for an OpenBased media library server: serves a folder of video files in the JSON
form pritalio.core.OpenBased reads. Each video NAME.EXT may have a sidecar NAME.json with its
metadata, and images NAME.poster.jpg and NAME.backdrop.jpg:

  {"title": "Pilot", "type": "EPISODE", "series": "Show", "season": 1, "episode": 1,
   "year": 2020, "seconds": 1500, "position": 300, "overview": "...", "runtime": 25,
   "genres": ["Drama"]}

type is MOVIE (the default), EPISODE or TRACK. The id of a video is its file name without the
extension; the most recently changed files are "recent". Point WII-UU at it with
-Dpritalio.openBased=http://127.0.0.1:PORT
Usage: stubs/media_server.py PORT FOLDER
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

PORT, FOLDER = int(sys.argv[1]), sys.argv[2]
VIDEO = (".mp4", ".mkv", ".webm", ".mov", ".avi")
LISTED = ("title", "type", "series", "season", "episode", "year", "seconds", "position")


def videos():
    """Each video's id, file name and sidecar metadata."""
    found = []
    for name in sorted(os.listdir(FOLDER)):
        stem, ext = os.path.splitext(name)
        if ext.lower() not in VIDEO:
            continue
        meta = {"title": stem, "type": "MOVIE"}
        sidecar = os.path.join(FOLDER, stem + ".json")
        if os.path.exists(sidecar):
            with open(sidecar) as f:
                meta.update(json.load(f))
        found.append((stem, name, meta))
    return found


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, kind="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(body)

    def file(self, path, kind):
        if not os.path.isfile(path):
            self.reply(404, b"{}")
            return
        with open(path, "rb") as f:
            self.reply(200, f.read(), kind)

    def do_GET(self):
        parts = [unquote(p) for p in self.path.split("?")[0].strip("/").split("/")]
        found = {stem: (name, meta) for stem, name, meta in videos()}
        if parts == ["items"]:
            items = [dict({k: meta[k] for k in LISTED if k in meta}, id=stem, file=name)
                     for stem, (name, meta) in found.items()]
            recent = sorted(found, key=lambda s: -os.path.getmtime(os.path.join(FOLDER, found[s][0])))[:10]
            self.reply(200, json.dumps({"items": items, "recent": recent}).encode())
        elif len(parts) == 2 and parts[0] == "items" and parts[1] in found:
            meta = found[parts[1]][1]
            detail = {k: meta[k] for k in ("overview", "runtime", "genres") if k in meta}
            self.reply(200, json.dumps(detail).encode())
        elif len(parts) == 3 and parts[0] == "images" and parts[1] in found and parts[2] in ("poster", "backdrop"):
            self.file(os.path.join(FOLDER, parts[1] + "." + parts[2] + ".jpg"), "image/jpeg")
        elif len(parts) == 2 and parts[0] == "media" and parts[1] in found:
            self.file(os.path.join(FOLDER, found[parts[1]][0]), "application/octet-stream")
        else:
            self.reply(404, b"{}")


ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
