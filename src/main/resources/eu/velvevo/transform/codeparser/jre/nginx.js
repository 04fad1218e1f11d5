// Mode "nginx" of CodeMirror 5 (see codeMirror.js).
loadCodeMirrorFile("mode/nginx/nginx.js");
