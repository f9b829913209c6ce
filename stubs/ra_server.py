#!/usr/bin/env python3
"""Stand-in for RetroAchievements' server: answers the form-encoded POSTs to dorequest.php that
RaConnect sends (login2, gameid, patch, startsession, unlocks, awardachievement). It keeps its
users, one game set and the unlocks, read from a JSON file the run supplies:

  {"users": {"ann": "secret"},
   "game": {"id": 1, "title": "Test", "console": 4, "md5": "<rom md5>",
            "achievements": [{"id": 7, "title": "Press A", "description": "", "points": 5,
                              "memaddr": "0xHc002=1"}]},
   "unlocks": {"ann": [7]}}

Unlocks made while it runs are written back to the file. Point WII-UU at it with
-Dpritalio.raConnect=http://127.0.0.1:PORT/dorequest.php
Usage: stubs/ra_server.py PORT FILE
"""
import hashlib
import json
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

PORT, FILE = int(sys.argv[1]), sys.argv[2]
with open(FILE) as f:
    DATA = json.load(f)
DATA.setdefault("unlocks", {})
TOKENS = {}
LOCK = threading.Lock()


def user_of(form):
    """The user whose token the request carries, or None."""
    user = form.get("u", "")
    token = form.get("t", "")
    return user if token and TOKENS.get(user.lower()) == token else None


def answer(form):
    r = form.get("r")
    game = DATA["game"]
    if r == "login2":
        for name, password in DATA["users"].items():
            if name.lower() == form.get("u", "").lower() and password == form.get("p"):
                token = TOKENS.setdefault(name.lower(), secrets.token_hex(8))
                return {"Success": True, "User": name, "Token": token}
        return {"Success": False, "Error": "Invalid user/password combination. Please try again."}
    if r == "gameid":
        return {"Success": True, "GameID": game["id"] if form.get("m") == game["md5"] else 0}
    user = user_of(form)
    if user is None:
        return {"Success": False, "Error": "Invalid user/token combination."}
    earned = DATA["unlocks"].setdefault(user, [])
    if r == "patch":
        if str(game["id"]) != form.get("g"):
            return {"Success": False, "Error": "Unknown game"}
        return {"Success": True, "PatchData": {
            "ID": game["id"], "Title": game["title"], "ConsoleID": game["console"],
            "Achievements": [{"ID": a["id"], "Title": a["title"], "Description": a["description"],
                              "Points": a["points"], "MemAddr": a["memaddr"], "Flags": 3,
                              "BadgeName": "00000"} for a in game["achievements"]]}}
    if r == "startsession":
        return {"Success": True, "Unlocks": [{"ID": i, "When": 0} for i in earned],
                "HardcoreUnlocks": []}
    if r == "unlocks":
        return {"Success": True, "UserUnlocks": earned}
    if r == "awardachievement":
        achievement = form.get("a", "")
        check = hashlib.md5((achievement + user + form.get("h", "")).encode()).hexdigest()
        if form.get("v") != check:
            return {"Success": False, "Error": "Verification failed."}
        if not any(str(a["id"]) == achievement for a in game["achievements"]):
            return {"Success": False, "Error": "Unknown achievement"}
        if int(achievement) in earned:
            return {"Success": False, "Error": "User already has this achievement unlocked."}
        earned.append(int(achievement))
        with open(FILE, "w") as f:
            json.dump(DATA, f, indent=1)
        return {"Success": True, "AchievementID": int(achievement)}
    return {"Success": False, "Error": "Unknown request"}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path.split("?")[0] != "/dorequest.php":
            self.send_error(404)
            return
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        with LOCK:
            reply = json.dumps(answer(form)).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(reply)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(reply)


ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
