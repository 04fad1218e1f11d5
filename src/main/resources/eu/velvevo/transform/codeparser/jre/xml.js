// Mode "xml" of CodeMirror 5 (see codeMirror.js).
loadCodeMirrorFile("mode/xml/xml.js");
