// Mode "php" of CodeMirror 5 (see codeMirror.js).
loadCodeMirrorFile("mode/php/php.js");
