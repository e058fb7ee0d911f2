#!/usr/bin/env python3
"""Stand-in for the app's outside servers, for runs and tests on this machine.

It stands in for (1) the download site (MainApp.downloadUrl, preference DownUrl) and
(2) the account/registration server (lib.RegisterClient, MainApp.registerServer).

Download site: GET serves the files of the --root folder as they are: <loc>_group.xml,
<loc>_list.xml (the app itself falls back to en_group.xml/en_list.xml), <path>/<id>.xml book
details, the book files (Content-Length; "Range: bytes=a-b" gets 206 with that part),
dict_pro.txt (version number) and update_pro.txt/index.php?ver=&lang= (answered with the
file update_pro.txt; the query is ignored).

Account server: POST <command> with a form body, reply text "<code>[\\n<value>]" as
RegisterClient reads it. It ALWAYS refuses and makes no key: login and report (device report)
-> 10003 wrong password, password (change) -> 10007 error, pin and reset (lost password)
-> 10008 no such user.

Usage: python3 server.py --port 0 --root SITE_FOLDER  (the first stdout line is the port;
point the app at it with DownUrl = http://127.0.0.1:PORT/).
"""
import argparse
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

REFUSALS = {"login": "10003", "report": "10003", "password": "10007",
            "pin": "10008", "reset": "10008"}


class Handler(BaseHTTPRequestHandler):
    root = "."

    def log_message(self, fmt, *args):
        pass

    def reply(self, code, body, ctype="application/octet-stream", extra=None):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        self.rfile.read(length)
        command = urlsplit(self.path).path.rstrip("/").rsplit("/", 1)[-1]
        if command not in REFUSALS:
            return self.reply(404, b"", "text/plain")
        self.reply(200, (REFUSALS[command] + "\n").encode(), "text/plain; charset=utf-8")

    def do_GET(self):
        rel = unquote(urlsplit(self.path).path).lstrip("/")
        if rel.endswith("update_pro.txt/index.php"):
            rel = rel[:-len("/index.php")]
        root = os.path.realpath(self.root)
        full = os.path.realpath(os.path.join(root, rel))
        if not full.startswith(root + os.sep) or not os.path.isfile(full):
            return self.reply(404, b"", "text/plain")
        with open(full, "rb") as f:
            data = f.read()
        size = len(data)
        rng = self.headers.get("Range")
        if rng and rng.startswith("bytes="):
            first, _, last = rng[6:].split(",")[0].partition("-")
            try:
                if first:
                    start = int(first)
                    end = min(int(last), size - 1) if last else size - 1
                else:
                    start, end = max(size - int(last), 0), size - 1
            except ValueError:
                start, end = 0, size - 1
            if start >= size or start > end:
                return self.reply(416, b"", extra={"Content-Range": "bytes */%d" % size})
            return self.reply(206, data[start:end + 1],
                              extra={"Content-Range": "bytes %d-%d/%d" % (start, end, size)})
        self.reply(200, data)


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        # a client that hangs up early (the app's first GET before a Range request) is normal
        if not isinstance(sys.exc_info()[1], ConnectionError):
            super().handle_error(request, client_address)


def main():
    ap = argparse.ArgumentParser(description="local stand-in of the download site and account server")
    ap.add_argument("--port", type=int, default=0, help="0 picks a free port")
    ap.add_argument("--root", default=".", help="download-site folder")
    args = ap.parse_args()
    Handler.root = args.root
    httpd = Server(("127.0.0.1", args.port), Handler)
    print(httpd.server_address[1], flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
