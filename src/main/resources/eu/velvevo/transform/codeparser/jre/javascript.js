// Mode "javascript" of CodeMirror 5 (see codeMirror.js).
loadCodeMirrorFile("mode/javascript/javascript.js");
