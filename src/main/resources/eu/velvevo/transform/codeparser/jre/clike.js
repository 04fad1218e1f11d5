// Mode "clike" of CodeMirror 5 (see codeMirror.js).
loadCodeMirrorFile("mode/clike/clike.js");
