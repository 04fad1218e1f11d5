// Mode "stex" of CodeMirror 5 (see codeMirror.js).
loadCodeMirrorFile("mode/stex/stex.js");
