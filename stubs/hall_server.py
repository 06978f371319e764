#!/usr/bin/env python3
"""Stand-in for the conference hall's server (the operator's program), which can't be had.

Speaks the app's protocol on this machine:
- control port (30006, or the first argument): prints each phone's name, answers the audio port, prints
  each line a phone sends (5:0:0: request, 6:0:0: stopped), and sends each line typed on standard input
  (the operator's status:recorded:seconds:) to every connected phone as it is;
- registration port 65000: prints each name/job/email record and answers 1;
- audio on port 40001 and on the port it hands out: prints how many bytes each connection brought.
"""
import socketserver
import sys
import threading

CONTROL_PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 30006
AUDIO_PORT = 40002
phones = []


class Control(socketserver.StreamRequestHandler):
    def handle(self):
        name = self.rfile.readline().decode().strip()
        print("phone connected:", name, flush=True)
        self.wfile.write(b"%d\n" % AUDIO_PORT)
        phones.append(self.wfile)
        try:
            for line in self.rfile:
                if line.strip():
                    print(name + ":", line.decode().strip(), flush=True)
        finally:
            phones.remove(self.wfile)
            print("phone left:", name, flush=True)


class Registration(socketserver.StreamRequestHandler):
    def handle(self):
        for line in self.rfile:
            if line.strip():
                print("registered:", " / ".join(line.decode().strip("\n").split("\t")), flush=True)
                self.wfile.write(b"1\n")


class Audio(socketserver.BaseRequestHandler):
    def handle(self):
        total = 0
        while data := self.request.recv(65536):
            total += len(data)
        print("audio on port %d: %d bytes" % (self.server.server_address[1], total), flush=True)


socketserver.ThreadingTCPServer.allow_reuse_address = True
socketserver.ThreadingTCPServer.daemon_threads = True
for port, handler in ((CONTROL_PORT, Control), (65000, Registration), (40001, Audio), (AUDIO_PORT, Audio)):
    server = socketserver.ThreadingTCPServer(("", port), handler)
    threading.Thread(target=server.serve_forever, daemon=True).start()
print("hall server: control port %d; type status lines such as 0:1:0:" % CONTROL_PORT, flush=True)
for line in sys.stdin:
    for phone in list(phones):
        phone.write(line.encode())
