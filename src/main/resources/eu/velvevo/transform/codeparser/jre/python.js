// Mode "python" of CodeMirror 5 (see codeMirror.js).
loadCodeMirrorFile("mode/python/python.js");
