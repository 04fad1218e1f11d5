// Mode "vb" of CodeMirror 5 (see codeMirror.js).
loadCodeMirrorFile("mode/vb/vb.js");
