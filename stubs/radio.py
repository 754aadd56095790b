#!/usr/bin/env python3
"""Stub radio server: a stand-in for the real radios and their ad-marking service.

    python3 stubs/radio.py PORT     (port 0: it picks one) serves on 127.0.0.1 and prints the port.

Any path is an endless live stream of silent audio bytes at 16 kB/s, with an ICY metadata block
every half second when the client sends `Icy-MetaData: 1`: `StreamTitle='path';` first, empty
blocks after. Paths starting with /mort are not served (404). The query may ask for:
  pub=T,D[,A]  an ad break T s after connecting, lasting D s, announced as A s (default D):
               `adw_ad='true' durationMilliseconds='A*1000'`, then a StreamTitle again when it ends;
  duree=S      a finite track of S s.
"""
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

RATE, METAINT = 16000, 8000  # bytes a second, audio bytes between two metadata blocks
STEP = METAINT / RATE


def icy(text):
    data = text.encode()
    blocks = -(-len(data) // 16)
    return bytes([blocks]) + data.ljust(blocks * 16, b"\0")


class Radio(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path.startswith("/mort"):
            return self.send_error(404)
        query = parse_qs(url.query)
        pub = [float(x) for x in query["pub"][0].split(",")] if "pub" in query else None
        duree = float(query["duree"][0]) if "duree" in query else None
        meta = self.headers.get("Icy-MetaData") == "1"
        self.send_response(200)
        self.send_header("Content-Type", "audio/mpeg")
        if meta:
            self.send_header("icy-metaint", str(METAINT))
        self.end_headers()
        title = "StreamTitle='%s';" % url.path.strip("/")
        start, sent = time.monotonic(), 0.0
        try:
            while duree is None or sent < duree:
                self.wfile.write(bytes(METAINT))
                sent += STEP
                if meta:
                    # This block closes the half second [sent - STEP, sent).
                    text = title if sent == STEP else ""
                    if pub and sent - STEP <= pub[0] + pub[1] < sent:
                        text = title
                    if pub and sent - STEP <= pub[0] < sent:
                        text = "adw_ad='true' durationMilliseconds='%d';" % (pub[-1] * 1000)
                    self.wfile.write(icy(text))
                self.wfile.flush()
                time.sleep(max(0.0, start + sent - time.monotonic()))
        except (BrokenPipeError, ConnectionResetError):
            pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Radio)
    server.daemon_threads = True
    print(server.server_address[1], flush=True)
    server.serve_forever()
