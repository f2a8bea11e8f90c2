# Stand-in for the desktop peer that the phone synchronizes with
# (DirectSync on port 8080, ServerSync on the relay port derived from the password hash).
import argparse, hashlib, os, sys, threading, time
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

FIELDS = ["Category", "Title", "Content", "Created", "LastModified", "LastSynchronized", "Removed"]
EMPTY = '<?xml version="1.0" encoding="UTF-8"?><SafeCatalog version="2"></SafeCatalog>'


def parse_catalog(data):
    """Parse catalog bytes/str into a list of dicts (tags in any order, whitespace tolerated)."""
    if isinstance(data, str):
        data = data.encode("utf-8")
    if not data.strip():
        return []
    root = ET.fromstring(data)
    elements = []
    for el in root.iter("EncryptedSafeElement"):
        entry = {f: "" for f in FIELDS}
        entry["Removed"] = "false"
        for child in el:
            if child.tag in entry:
                entry[child.tag] = (child.text or "").strip()
        elements.append(entry)
    return elements


def write_catalog(elements):
    parts = ['<?xml version="1.0" encoding="UTF-8"?><SafeCatalog version="2">']
    for e in elements:
        parts.append("<EncryptedSafeElement>")
        parts.extend("<%s>%s</%s>" % (f, escape(e[f]), f) for f in FIELDS)
        parts.append("</EncryptedSafeElement>")
    parts.append("</SafeCatalog>")
    return "".join(parts)


def load_file(path):
    with open(path, "rb") as f:
        return parse_catalog(f.read())


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--password", required=True)
    ap.add_argument("--catalog", required=True)
    ap.add_argument("--new", action="append", default=[])
    ap.add_argument("--changed", action="append", default=[])
    ap.add_argument("--deleted", action="append", default=[])
    ap.add_argument("--batch", type=int, default=5)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port-direct", type=int, default=8080)
    args = ap.parse_args()

    pw_hash = hashlib.sha256(args.password.encode("utf-8")).hexdigest()
    relay_port = 20000 + int(pw_hash[0:4], 16) % 2600
    if relay_port % 2 == 0:
        relay_port -= 1

    lock = threading.Lock()
    if not os.path.exists(args.catalog):
        with open(args.catalog, "w", encoding="utf-8") as f:
            f.write(EMPTY)
    desktop = load_file(args.catalog)
    pending = {
        "fetchNew": [e for p in args.new for e in load_file(p)],
        "fetchChanged": [e for p in args.changed for e in load_file(p)],
        "fetchDeleted": [e for p in args.deleted for e in load_file(p)],
    }

    def save():
        with open(args.catalog, "w", encoding="utf-8") as f:
            f.write(write_catalog(desktop))

    def put(entry):
        for i, e in enumerate(desktop):
            if e["Created"] == entry["Created"]:
                desktop[i] = entry
                return
        desktop.append(entry)

    def remove(created):
        desktop[:] = [e for e in desktop if e["Created"] != created]

    def log(msg):
        sys.stderr.write("sync peer: %s\n" % msg)
        sys.stderr.flush()

    class Handler(BaseHTTPRequestHandler):
        def log_message(self, fmt, *a):
            pass

        def reply(self, code, body, ctype="text/plain"):
            data = body.encode("utf-8")
            self.send_response(code)
            self.send_header("Content-Type", ctype + "; charset=UTF-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_POST(self):
            length = int(self.headers.get("Content-Length") or 0)
            body = self.rfile.read(length).decode("utf-8")
            op = self.path[len("/services/"):] if self.path.startswith("/services/") else None
            with lock:
                if op == "authenticate":
                    ok = body.strip() == pw_hash
                    log("authenticate -> %s" % ("true" if ok else "false"))
                    return self.reply(200, "true" if ok else "false")
                if op in ("uploadNew", "uploadUpdated", "uploadDeleted"):
                    elements = parse_catalog(body)
                    for e in elements:
                        if op == "uploadDeleted":
                            remove(e["Created"])
                        else:
                            put(e)
                    save()
                    log("%s: %d element(s), desktop catalog now %d" % (op, len(elements), len(desktop)))
                    return self.reply(200, "")
                if op in pending:
                    batch = pending[op][:args.batch]
                    del pending[op][:args.batch]
                    now = int(time.time() * 1000)
                    for e in batch:
                        lm = int(e["LastModified"]) if e["LastModified"].lstrip("-").isdigit() else 0
                        e["LastSynchronized"] = str(max(now, lm))
                        if op == "fetchDeleted":
                            e["Removed"] = "true"
                            remove(e["Created"])
                        else:
                            e["Removed"] = "false"
                            put(e)
                    if batch:
                        save()
                    log("%s: handed out %d, %d left" % (op, len(batch), len(pending[op])))
                    return self.reply(200, write_catalog(batch), "text/xml")
            log("unknown request %s" % self.path)
            self.reply(404, "not found")

        do_GET = lambda self: self.reply(404, "not found")

    servers = [ThreadingHTTPServer((args.host, p), Handler) for p in (args.port_direct, relay_port)]
    threads = [threading.Thread(target=s.serve_forever, daemon=True) for s in servers]
    for t in threads:
        t.start()
    print("sync peer listening on %d and %d" % (args.port_direct, relay_port), flush=True)
    try:
        for t in threads:
            t.join()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
