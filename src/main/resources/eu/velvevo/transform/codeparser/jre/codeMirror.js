// Loaded first by eu.velvevo.transform.codeparser.jre.NativeCodeParser into each JavaScript engine
// (Nashorn). It loads the runMode of CodeMirror 5 (npm package codemirror@5, not shipped: its folder
// is named by the system property codemirror.dir, see init.xml) and defines parseText, the function
// the parser calls. Each mode file beside this one (clike.js, css.js...) loads the mode of that name
// from the package.

// runmode-standalone.js puts CodeMirror on globalThis, or on window in older engines.
var window = this;

var CODEMIRROR_DIR = java.lang.System.getProperty("codemirror.dir");
if (CODEMIRROR_DIR == null) {
  throw new Error("CodeMirror 5 not found: the system property codemirror.dir must name the folder of the npm package codemirror@5.");
}

/** Runs the file pPath (relative to the folder of the package) in this engine. */
function loadCodeMirrorFile(pPath) {
  load(new java.io.File(CODEMIRROR_DIR, pPath).getPath());
}

loadCodeMirrorFile("addon/runmode/runmode-standalone.js");

/**
 * Parses pText with the mode of the mime type pMimeType (options of the mode: pJsonOptions, a JSON
 * object, or null) and calls pTokenHandler.token(text, style) for each token (style null for plain
 * text) and pTokenHandler.newLine() between lines. With pMaxLines > 0, only the first pMaxLines
 * lines are parsed.
 */
function parseText(pText, pMimeType, pJsonOptions, pTokenHandler, pMaxLines) {
  var vSpec = pJsonOptions ? JSON.parse(String(pJsonOptions)) : {};
  vSpec.name = pMimeType ? String(pMimeType) : "text/plain";
  var vText = String(pText);
  var vMaxLines = Number(pMaxLines);
  if (vMaxLines > 0) {
    var vLines = CodeMirror.splitLines(vText);
    if (vLines.length > vMaxLines) vText = vLines.slice(0, vMaxLines).join("\n");
  }
  CodeMirror.runMode(vText, vSpec, function(pToken, pStyle) {
    if (pToken == "\n") pTokenHandler.newLine();
    else pTokenHandler.token(pToken, pStyle ? String(pStyle) : null);
  });
}
