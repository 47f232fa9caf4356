#!/usr/bin/env python3
"""Stand-in for the company's photo server, which can't be had here.

POST /subirdia.php with the form fields name and photo (base64), as the app sends them: the
photo is saved as <folder>/<dd>/<name>, dd the day of the month, and the answer is "true".

    python3 stubs/subirdia.py [folder] [port]     (defaults: fotos, 8088)
"""
import base64
import datetime
import http.server
import os
import sys
import urllib.parse

FOLDER = sys.argv[1] if len(sys.argv) > 1 else "fotos"
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 8088


class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        form = urllib.parse.parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())
        answer = "false"
        if self.path.split("?")[0] == "/subirdia.php" and "name" in form and "photo" in form:
            folder = os.path.join(FOLDER, datetime.date.today().strftime("%d"))
            os.makedirs(folder, exist_ok=True)
            with open(os.path.join(folder, os.path.basename(form["name"][0])), "wb") as photo:
                photo.write(base64.b64decode(form["photo"][0]))
            answer = "true"
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(answer)))
        self.end_headers()
        self.wfile.write(answer.encode())


if __name__ == "__main__":
    server = http.server.ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print("subirdia.php stand-in on 127.0.0.1:%d, photos in %s" % (PORT, FOLDER), flush=True)
    server.serve_forever()
