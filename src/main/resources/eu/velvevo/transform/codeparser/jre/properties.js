// Mode "properties" of CodeMirror 5 (see codeMirror.js).
loadCodeMirrorFile("mode/properties/properties.js");
