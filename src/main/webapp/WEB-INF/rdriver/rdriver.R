# HTTP server run by the R driver service (SvcRDriver):
#   Rscript --vanilla rdriver.R <port> <workingDir> [args...]
# It answers on the port one request at a time (base R only):
#   GET  /                      200 (the driver waits for it after the start)
#   POST /setAuthorization      {"user":..,"pw":..}: from then on requests need this Basic token
#   POST /addSource/<id>        the source's params (a flat JSON object), e.g. {"path":"logins.csv"}
#   POST /refreshSource/<id>    same
#   GET  /removeSource/<id>
#   POST /registerAlgo/<id>     {"path":"file.R"}: the file defines algo <- function(params, sources)
#                               returning the JSON text of the answer
#   POST /execAlgo/<id>         params (a flat JSON object) -> the algo's JSON
#   GET  /viewSources, /viewAlgos  the ids, as a JSON array
args <- commandArgs(trailingOnly = TRUE)
port <- as.integer(args[1])
if (length(args) > 1 && nzchar(args[2])) setwd(args[2])

sources <- list()
algos <- list()
authToken <- NULL

# Flat JSON object -> named list of strings (no nested values, no escaped quotes).
parseFlat <- function(txt) {
  m <- regmatches(txt, gregexpr('"[^"]*"\\s*:\\s*("[^"]*"|[^,}]*)', txt))[[1]]
  res <- list()
  for (kv in m) {
    key <- sub('^"([^"]*)".*$', "\\1", kv)
    val <- trimws(sub('^"[^"]*"\\s*:\\s*', "", kv))
    res[[key]] <- sub('^"(.*)"$', "\\1", val)
  }
  res
}

jsonStrings <- function(v) {
  if (length(v) == 0) return("[]")
  paste0("[", paste0('"', gsub('"', '\\\\"', v), '"', collapse = ","), "]")
}

base64 <- function(s) {
  chars <- c(LETTERS, letters, 0:9, "+", "/")
  b <- as.integer(charToRaw(s))
  pad <- (3 - length(b) %% 3) %% 3
  b <- c(b, rep(0L, pad))
  out <- character(0)
  for (i in seq(1, length(b), by = 3)) {
    n <- b[i] * 65536 + b[i + 1] * 256 + b[i + 2]
    out <- c(out, chars[c(n %/% 262144, (n %/% 4096) %% 64, (n %/% 64) %% 64, n %% 64) + 1])
  }
  if (pad > 0) out[(length(out) - pad + 1):length(out)] <- "="
  paste(out, collapse = "")
}

handle <- function(method, path, headers, body) {
  if (!is.null(authToken) && !identical(headers[["authorization"]], authToken))
    return(list(401, "{}"))
  parts <- strsplit(sub("^/", "", path), "/")[[1]]
  verb <- if (length(parts) > 0) parts[1] else ""
  id <- if (length(parts) > 1) URLdecode(parts[2]) else ""
  if (verb == "") return(list(200, "{}"))
  if (verb == "setAuthorization") {
    p <- parseFlat(body)
    authToken <<- paste("Basic", base64(paste0(p$user, ":", p$pw)))
    return(list(200, "{}"))
  }
  if (verb == "addSource" || verb == "refreshSource") {
    sources[[id]] <<- parseFlat(body)
    return(list(200, "{}"))
  }
  if (verb == "removeSource") {
    sources[[id]] <<- NULL
    return(list(200, "{}"))
  }
  if (verb == "registerAlgo") {
    env <- new.env()
    sys.source(parseFlat(body)$path, envir = env)
    algos[[id]] <<- env$algo
    return(list(200, "{}"))
  }
  if (verb == "execAlgo") {
    if (is.null(algos[[id]])) return(list(404, "{}"))
    return(list(200, algos[[id]](parseFlat(body), sources)))
  }
  if (verb == "viewSources") return(list(200, jsonStrings(names(sources))))
  if (verb == "viewAlgos") return(list(200, jsonStrings(names(algos))))
  list(404, "{}")
}

# The server ends when the program that started it is gone (its parent process changes).
ppid <- function() as.integer(strsplit(readLines("/proc/self/stat"), " ")[[1]][4])
parent <- ppid()

srv <- serverSocket(port)
repeat {
  # Reads time out after 1 s, so a client that connects without sending anything (a probe) is
  # dropped; the accept times out too, and is made again.
  con <- tryCatch(suppressWarnings(socketAccept(srv, blocking = TRUE, open = "r+b", timeout = 1)), error = function(e) NULL)
  if (is.null(con)) {
    if (ppid() != parent) quit(save = "no")
    next
  }
  try({
    # Head, byte by byte up to the empty line.
    head <- raw(0)
    while (length(head) < 4 || !identical(head[(length(head) - 3):length(head)], charToRaw("\r\n\r\n"))) {
      b <- readBin(con, "raw", 1)
      if (length(b) == 0) break
      head <- c(head, b)
    }
    lines <- strsplit(rawToChar(head), "\r\n")[[1]]
    first <- strsplit(lines[1], " ")[[1]]
    headers <- list()
    for (l in lines[-1]) {
      i <- regexpr(":", l)
      if (i > 0) headers[[tolower(substr(l, 1, i - 1))]] <- trimws(substring(l, i + 1))
    }
    len <- if (is.null(headers[["content-length"]])) 0 else as.integer(headers[["content-length"]])
    body <- if (len > 0) rawToChar(readBin(con, "raw", len)) else ""
    res <- tryCatch(handle(first[1], sub("\\?.*$", "", first[2]), headers, body),
                    error = function(e) list(500, jsonStrings(conditionMessage(e))))
    out <- charToRaw(enc2utf8(res[[2]]))
    writeBin(c(charToRaw(paste0("HTTP/1.1 ", res[[1]], " X\r\nContent-Type: application/json; charset=UTF-8\r\n",
                                "Content-Length: ", length(out), "\r\nConnection: close\r\n\r\n")), out), con)
    flush(con)
  })
  close(con)
}
