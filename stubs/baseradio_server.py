#!/usr/bin/env python3
"""Stand-in for the app's update server (the "base radio", https://api.example:3000).

Not the product's server: a small replacement written from the app's calls so the radio can
run on this machine. It keeps the devices that enlisted and answers their hellos:
  POST /api/v1/baseradio/enlist  {"id": ..., "versionCode": ..., ...} -> {"acraAllowed": bool}
  POST /api/v1/baseradio/hello   {"id": ...} -> {"acraAllowed", "updateAvailable",
       "updateLocation", "updateName", "contingencyMessage", "contingencyUrl"}; unknown id -> 404
What it knows (latestVersionCode, updateLocation, updateName, contingencyMessage,
contingencyUrl, acraAllowed) and the enlisted devices live in a JSON state file, read on each
request and written on each enlist, so it can be edited while the server runs.
Start: python3 stubs/baseradio_server.py PORT [STATE_FILE]   (listens on 127.0.0.1)
"""
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

lock = threading.Lock()
state_file = sys.argv[2] if len(sys.argv) > 2 else None
memory = {}


def load():
    if state_file and os.path.exists(state_file):
        with open(state_file) as f:
            return json.load(f)
    return memory


def save(state):
    if state_file:
        with open(state_file, "w") as f:
            json.dump(state, f, indent=1)


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        try:
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            device_id = request["id"]
        except (ValueError, KeyError, TypeError):
            return self.answer(400, {"error": "a JSON body with an id is needed"})
        with lock:
            state = load()
            acra = state.get("acraAllowed", True)
            devices = state.setdefault("devices", {})
            if self.path == "/api/v1/baseradio/enlist":
                devices[device_id] = request
                save(state)
                return self.answer(200, {"acraAllowed": acra})
            if self.path != "/api/v1/baseradio/hello":
                return self.answer(404, {"error": "no such call"})
            if device_id not in devices:
                return self.answer(404, {"error": "unknown device"})
            reply = {"acraAllowed": acra,
                     "updateAvailable": state.get("latestVersionCode", 0) > devices[device_id].get("versionCode", 0)}
            if reply["updateAvailable"]:
                reply["updateLocation"] = state.get("updateLocation")
                reply["updateName"] = state.get("updateName")
            for key in ("contingencyMessage", "contingencyUrl"):
                if state.get(key):
                    reply[key] = state[key]
            return self.answer(200, reply)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
