# The R kernel of the API node: serves one R function endpoint or one R prediction endpoint over the
# node's link (blocks of a 4-byte big-endian length, then UTF-8 JSON).
library(jsonlite)

con <- socketConnection("127.0.0.1", as.integer(commandArgs(trailingOnly = TRUE)[1]), blocking = TRUE, open = "r+b")

readBlock <- function() {
    n <- readBin(con, "integer", size = 4, endian = "big")
    if (length(n) == 0) quit(save = "no")
    fromJSON(rawToChar(readBin(con, "raw", n)))
}

sendBlock <- function(x) {
    bytes <- charToRaw(enc2utf8(as.character(toJSON(x, auto_unbox = TRUE, null = "null", na = "null", digits = NA))))
    writeBin(c(writeBin(length(bytes), raw(), size = 4, endian = "big"), bytes), con)
    flush(con)
}

start <- readBlock()
env <- new.env()
reason <- tryCatch({
    sys.source(start$codeFilePath, envir = env)
    if (exists(start$functionName, envir = env, inherits = FALSE)) NULL
    else paste0("No function named '", start$functionName, "' in ", start$codeFilePath)
}, error = function(e) conditionMessage(e))
sendBlock(list(ok = is.null(reason), reason = reason))
if (!is.null(reason)) quit(save = "no")
fn <- get(start$functionName, envir = env)

# Cells arrive as strings: columns whose cells all parse as numbers become numeric.
toFrame <- function(records) {
    as.data.frame(lapply(records, function(col) {
        num <- suppressWarnings(as.numeric(col))
        if (all(is.na(num) == is.na(col))) num else col
    }), stringsAsFactors = FALSE)
}

usSince <- function(t) round(as.numeric(Sys.time() - t, units = "secs") * 1e6)

handle <- function(req) {
    before <- Sys.time()
    if (is.null(req$records)) {
        return(list(ok = TRUE, resp = do.call(fn, as.list(req$params)), execTimeUS = usSince(before)))
    }
    preds <- fn(toFrame(req$records))
    items <- lapply(preds, function(p) list(prediction = p))
    out <- list(execTimeUS = usSince(before))
    out[[if (is.numeric(preds)) "regression" else "classification"]] <- items
    out
}

repeat {
    req <- readBlock()
    reply <- tryCatch(handle(req), error = function(e) {
        message("Error: ", conditionMessage(e))
        list(kernelError = list(message = conditionMessage(e)))
    })
    sendBlock(reply)
}
