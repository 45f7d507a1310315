"""Serves one Python function endpoint: loads the code file, then calls function(**params)."""
import time

from daltetra.apinode.predict import kernel_link

state = {}


def start(request):
    namespace = kernel_link.load_code_file(request["codeFilePath"], "dku_api_function",
                                           folders=request.get("resourceFolderPaths") or [])
    function = namespace.get(request["functionName"])
    if not callable(function):
        return "No function named '%s' in %s" % (request["functionName"], request["codeFilePath"])
    state["function"] = function
    return None


def handle(request):
    before = time.time()
    resp = state["function"](**(request.get("params") or {}))
    return {"ok": True, "resp": resp, "execTimeUS": int((time.time() - before) * 1e6)}


if __name__ == "__main__":
    kernel_link.serve(start, handle)
