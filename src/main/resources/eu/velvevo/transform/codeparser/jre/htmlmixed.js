// Mode "htmlmixed" of CodeMirror 5 (see codeMirror.js).
loadCodeMirrorFile("mode/htmlmixed/htmlmixed.js");
