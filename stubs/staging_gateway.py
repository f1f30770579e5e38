#!/usr/bin/env python3
"""Stand-in for the staging gateway server, which cannot be had here.

It takes the payment events that the app delivers, checking the device ID and the HMAC-SHA256
signature of each body, and serves a staging update (info and APK). On start it prints the setup
code for its own endpoint, to paste into the app.

    python3 stubs/staging_gateway.py --port 8080 --device-id device-7 --wallet-id wallet-test-b \
        --secret s3cret [--apk build.apk --version-code 2 --version-name 1.1]
"""
import argparse
import base64
import hashlib
import hmac
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

EVENTS_PATH = "/v1/payment-events"
UPDATE_INFO_PATH = "/v1/app-update"
APK_PATH = "/staging.apk"
REQUIRED_FIELDS = ("event_id", "transaction_id", "amount", "sender_phone", "recipient_phone",
                   "occurred_at", "received_at_epoch_ms")


def setup_code(endpoint, device_id, wallet_id, secret):
    def part(value):
        return base64.urlsafe_b64encode(value.encode()).decode().rstrip("=")
    return (f"vfcash://setup?endpoint={part(endpoint)}&device_id={part(device_id)}"
            f"&wallet_id={part(wallet_id)}&secret={part(secret)}")


def make_handler(options, apk):
    taken_event_ids, taken_transaction_ids = set(), set()

    class Handler(BaseHTTPRequestHandler):
        def reply(self, code, body, content_type="application/json"):
            data = body if isinstance(body, bytes) else json.dumps(body).encode()
            self.send_response(code)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_POST(self):
            if self.path != EVENTS_PATH:
                return self.reply(404, {"error": "not found"})
            body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
            expected = hmac.new(options.secret.encode(), body, hashlib.sha256).hexdigest()
            if (self.headers.get("X-Device-Id") != options.device_id
                    or not hmac.compare_digest(self.headers.get("X-Signature", ""), expected)):
                print(f"refused: bad device ID or signature from {self.client_address[0]}", flush=True)
                return self.reply(401, {"error": "device ID or signature does not match"})
            try:
                event = json.loads(body)
                if event.get("event_type") != "vfcash.receipt" or any(k not in event for k in REQUIRED_FIELDS):
                    raise ValueError
            except (ValueError, AttributeError):
                return self.reply(400, {"error": "not a payment event"})
            duplicate = event["event_id"] in taken_event_ids or event["transaction_id"] in taken_transaction_ids
            taken_event_ids.add(event["event_id"])
            taken_transaction_ids.add(event["transaction_id"])
            status = "duplicate" if duplicate else "verified"
            print(f"{status}: {event['transaction_id']} {event['amount']} EGP from {event['sender_phone']} "
                  f"to wallet {event.get('wallet_id', '')}", flush=True)
            self.reply(200, {"status": status})

        def do_GET(self):
            if apk is None or self.path not in (UPDATE_INFO_PATH, APK_PATH):
                return self.reply(404, {"error": "not found"})
            if self.path == APK_PATH:
                return self.reply(200, apk, "application/vnd.android.package-archive")
            self.reply(200, {
                "version_code": options.version_code,
                "version_name": options.version_name,
                "apk_url": f"http://{self.headers.get('Host')}{APK_PATH}",
                "sha256": hashlib.sha256(apk).hexdigest(),
            })

        def log_message(self, *args):
            pass

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--host", default="127.0.0.1", help="address to listen on and put in the setup code")
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--device-id", required=True)
    parser.add_argument("--wallet-id", required=True)
    parser.add_argument("--secret", required=True)
    parser.add_argument("--apk", help="APK file to offer as the staging update")
    parser.add_argument("--version-code", type=int, default=2)
    parser.add_argument("--version-name", default="staging")
    options = parser.parse_args()
    apk = open(options.apk, "rb").read() if options.apk else None
    server = ThreadingHTTPServer((options.host, options.port), make_handler(options, apk))
    host = f"[{options.host}]" if ":" in options.host else options.host
    endpoint = f"http://{host}:{server.server_address[1]}{EVENTS_PATH}"
    print("Setup code:", setup_code(endpoint, options.device_id, options.wallet_id, options.secret), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
