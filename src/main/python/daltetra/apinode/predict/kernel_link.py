"""The kernel's end of the node's link: blocks of a 4-byte big-endian length, then UTF-8 JSON."""
import json
import socket
import struct
import sys
import traceback

from daltetra.apinode.predict import DkuCustomApiException


def _read_exactly(sock, n):
    data = b""
    while len(data) < n:
        chunk = sock.recv(n - len(data))
        if not chunk:
            return None
        data += chunk
    return data


def _send(sock, obj):
    data = json.dumps(obj).encode("utf-8")
    sock.sendall(struct.pack(">i", len(data)) + data)


def load_code_file(path, module_name, **globals_):
    """The namespace of the user's code file, run as the module named module_name with globals_."""
    namespace = dict(globals_, __name__=module_name, __file__=path)
    with open(path) as f:
        exec(compile(f.read(), path, "exec"), namespace)
    return namespace


def kernel_error(e):
    """The reply for an exception of the user code."""
    traceback.print_exc()
    return {"kernelError": {
        "message": "%s: %s" % (type(e).__name__, e),
        "pythonExceptionClassName": type(e).__name__,
        "customHttpStatusCode": e.http_code if isinstance(e, DkuCustomApiException) else None,
    }}


def serve(start, handle):
    """Connects to the node on the port given as argument, answers the start request with
    start(request) (which returns None when ready, or the reason it is not) and every other
    request with handle(request)."""
    sock = socket.create_connection(("127.0.0.1", int(sys.argv[1])))
    started = False
    while True:
        header = _read_exactly(sock, 4)
        if header is None:
            return
        request = json.loads(_read_exactly(sock, struct.unpack(">i", header)[0]).decode("utf-8"))
        if not started:
            try:
                reason = start(request)
            except Exception as e:
                traceback.print_exc()
                reason = "%s: %s" % (type(e).__name__, e)
            started = reason is None
            _send(sock, {"ok": started, "reason": reason})
            if not started:
                return
            continue
        try:
            reply = handle(request)
        except Exception as e:
            reply = kernel_error(e)
        sys.stdout.flush()
        _send(sock, reply)
