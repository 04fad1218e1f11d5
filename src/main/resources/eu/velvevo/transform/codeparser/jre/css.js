// Mode "css" of CodeMirror 5 (see codeMirror.js).
loadCodeMirrorFile("mode/css/css.js");
