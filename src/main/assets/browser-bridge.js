// SkyBrowser.request sends the endpoint to this direct panel and answers through SkyRemote.deliver.
window.SkyBrowser = window.SkyBrowser || {
  request(id, endpoint, body) {
    const init = body == null ? {} : {method: 'POST', headers: {'Content-Type': 'application/json'}, body: JSON.stringify(body)};
    fetch(endpoint, init).then(r => r.text().then(text => {
      if (r.ok) return SkyRemote.deliver(id, true, text);
      let message = text; try { message = JSON.parse(text).message || text; } catch (e) {}
      SkyRemote.deliver(id, false, message || 'رفضت اللوحة الطلب (HTTP ' + r.status + ')');
    })).catch(() => SkyRemote.deliver(id, false, 'تعذّر الوصول إلى لوحة المشتركين'));
  }
};
