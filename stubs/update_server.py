# Stand-in for the update server that serves version.txt (the phone's update check).
import argparse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ap = argparse.ArgumentParser()
ap.add_argument("--version", required=True)
ap.add_argument("--status", type=int, default=200)
ap.add_argument("--port", type=int, default=80)
ap.add_argument("--host", default="127.0.0.1")
args = ap.parse_args()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == "/version.txt":
            code, body = args.status, (args.version + "\n").encode("utf-8")
        else:
            code, body = 404, b"not found\n"
        self.send_response(code)
        self.send_header("Content-Type", "text/plain; charset=UTF-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


server = ThreadingHTTPServer((args.host, args.port), Handler)
print("update server listening on %d" % args.port, flush=True)
try:
    server.serve_forever()
except KeyboardInterrupt:
    pass
