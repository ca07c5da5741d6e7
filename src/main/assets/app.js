// Was die Seiten teilen: Code aus dem Anker lesen, Text zeigen, als Base64 geben, drucken.
function anker(name) {
  var m = location.hash.match(new RegExp('[#&]' + name + '=([^&]*)'));
  return m ? m[1] : null;
}
function zeige(id, text) { document.getElementById(id).textContent = text; }
function base64(text) { return btoa(unescape(encodeURIComponent(text))); }
function drucken(titel, text) {
  var d = document.createElement('pre');
  d.textContent = text;
  AndroidApp.printHtml('<!DOCTYPE html><meta charset="utf-8"><title>' + titel + '</title>'
    + d.outerHTML, titel);
}
