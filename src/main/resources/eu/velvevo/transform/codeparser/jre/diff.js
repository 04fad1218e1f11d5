// Mode "diff" of CodeMirror 5 (see codeMirror.js).
loadCodeMirrorFile("mode/diff/diff.js");
