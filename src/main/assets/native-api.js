// api(endpoint, body) sends AndroidBridge.request and resolves on window.skyNativeReply; busy is
// true while a reply is awaited (the back button reads it).
var busy = false, waiting = {}, nextId = 1;
window.skyNativeReply = (id, ok, data) => {
  const w = waiting[id]; if (!w) return; delete waiting[id]; busy = Object.keys(waiting).length > 0;
  ok ? w[0](JSON.parse(data)) : w[1](new Error(data));
};
function api(endpoint, body) {
  return new Promise((ok, no) => { const id = nextId++; waiting[id] = [ok, no]; busy = true; AndroidBridge.request(id, endpoint, body == null ? null : JSON.stringify(body)); });
}
function stopWaiting() { for (const id in waiting) skyNativeReply(Number(id), false, 'أُوقفت العملية'); }
