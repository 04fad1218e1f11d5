# Algo of the R driver (see rdriver.R): accounts by their last login.
# Source params: path of a CSV file without header, one login a line: account,date (ISO, e.g.
# 2024-05-01 or 2024-05-01T10:00:00). Params: source (id of the source) and either
#   from:           the accounts whose last login is on or after this day,
#   notLogguedFrom: the accounts whose last login is before this day.
algo <- function(params, sources) {
  logins <- read.csv(sources[[params$source]]$path, header = FALSE, colClasses = "character")
  last <- tapply(substr(logins[[2]], 1, 10), logins[[1]], max)
  accounts <- if (!is.null(params$from)) names(last)[last >= params$from] else names(last)[last < params$notLogguedFrom]
  jsonStrings(accounts)
}
