// Mode "dtd" of CodeMirror 5 (see codeMirror.js).
loadCodeMirrorFile("mode/dtd/dtd.js");
