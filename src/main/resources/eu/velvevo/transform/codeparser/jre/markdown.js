// Mode "markdown" of CodeMirror 5 (see codeMirror.js); meta.js names the modes of fenced code blocks.
loadCodeMirrorFile("mode/meta.js");
loadCodeMirrorFile("mode/markdown/markdown.js");
