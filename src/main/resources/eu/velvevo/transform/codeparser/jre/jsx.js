// Mode "jsx" of CodeMirror 5 (see codeMirror.js).
loadCodeMirrorFile("mode/jsx/jsx.js");
