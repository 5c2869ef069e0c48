#!/usr/bin/env python3
"""STAND-IN for the parental-control backend (ApiClient.BASE_URL), which this machine can't reach.

It serves the four calls ApiClient makes:
  POST /api/v1/enroll            {code, device_id, ...} -> token and enrollment, or 404 for an unknown code
  POST /api/v1/device/heartbeat  Bearer token {screen_min, health} -> policy, soft_lock, frp_google, parent_email
  GET  /api/v1/device/policy     Bearer token -> {policy}
  POST /api/v1/device/tamper     Bearer token {reason, detail} -> recorded
An unknown token gets 401. The parent's side is the STATE file, read at each request, so editing it
while this runs is how a parent changes a policy:
  {"codes": {"<pairing code>": {"child_name", "parent_email", "frp_google",
             "policy": {"blocked_domains", "soft_lock", "bedtime", "screen_limit_min"}}}}
Heartbeats and tamper reports are appended to the RECORDS file, one JSON object a line.

Usage: backend.py STATE RECORDS [PORT]   (port 0 takes a free one; the address is printed)
"""
import itertools
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

STATE, RECORDS = sys.argv[1], sys.argv[2]
PORT = int(sys.argv[3]) if len(sys.argv) > 3 else 8080
tokens = {}  # token -> (pairing code, device id), for this run
device_ids = itertools.count(1)


def codes():
    with open(STATE, encoding="utf-8") as f:
        return json.load(f).get("codes", {})


def record(entry):
    with open(RECORDS, "a", encoding="utf-8") as f:
        f.write(json.dumps(entry) + "\n")


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}")

    def device(self):
        """The pairing code's entry and the device id for the request's token, or None."""
        auth = self.headers.get("Authorization", "")
        code, device_id = tokens.get(auth.removeprefix("Bearer "), (None, None))
        entry = codes().get(code) if code else None
        return (entry, device_id) if entry is not None else None

    def do_GET(self):
        if self.path != "/api/v1/device/policy":
            return self.reply(404, {"ok": False, "error": "not_found"})
        found = self.device()
        if not found:
            return self.reply(401, {"ok": False, "error": "unauthorized"})
        self.reply(200, {"ok": True, "policy": found[0].get("policy", {})})

    def do_POST(self):
        body = self.body()
        if self.path == "/api/v1/enroll":
            entry = codes().get(body.get("code", ""))
            if entry is None:
                return self.reply(404, {"ok": False, "error": "unknown_code"})
            token, device_id = secrets.token_hex(16), f"dev-{next(device_ids)}"
            tokens[token] = (body["code"], device_id)
            return self.reply(200, {"ok": True, "token": token, "device_id": device_id,
                                    "child_name": entry.get("child_name", ""),
                                    "parent_email": entry.get("parent_email", ""),
                                    "frp_google": entry.get("frp_google", "")})
        if self.path not in ("/api/v1/device/heartbeat", "/api/v1/device/tamper"):
            return self.reply(404, {"ok": False, "error": "not_found"})
        found = self.device()
        if not found:
            return self.reply(401, {"ok": False, "error": "unauthorized"})
        entry, device_id = found
        if self.path.endswith("/tamper"):
            record({"type": "tamper", "device_id": device_id, "reason": body.get("reason"),
                    "detail": body.get("detail")})
            return self.reply(200, {"ok": True})
        record({"type": "heartbeat", "device_id": device_id, "screen_min": body.get("screen_min"),
                "health": body.get("health")})
        policy = entry.get("policy", {})
        self.reply(200, {"ok": True, "policy": policy, "soft_lock": bool(policy.get("soft_lock")),
                         "frp_google": entry.get("frp_google", ""),
                         "parent_email": entry.get("parent_email", "")})

    def log_message(self, *args):
        pass


server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
print(f"backend stand-in on http://127.0.0.1:{server.server_port}", flush=True)
server.serve_forever()
