// Mode "shell" of CodeMirror 5 (see codeMirror.js).
loadCodeMirrorFile("mode/shell/shell.js");
