// Mode "sql" of CodeMirror 5 (see codeMirror.js).
loadCodeMirrorFile("mode/sql/sql.js");
