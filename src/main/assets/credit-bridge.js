// The browser bridge for a credit panel: endpoints relative to its directory, ended sessions told.
window.SkyBrowser = window.SkyBrowser || {
  url: endpoint => new URL(endpoint.replace(/^\//, ''), location.href).href,
  ended: r => r.status === 401 || r.redirected && /\/login\.php$/.test(new URL(r.url).pathname),
  request(id, endpoint, body) {
    const init = body == null ? {} : {method: 'POST', headers: {'Content-Type': 'application/json'}, body: JSON.stringify(body)};
    fetch(this.url(endpoint), init).then(r => r.text().then(text => {
      if (this.ended(r)) return SkyRemote.deliver(id, false, 'انتهت جلسة اللوحة؛ سجّل الدخول مرة أخرى');
      if (r.ok) return SkyRemote.deliver(id, true, text);
      let message = text; try { message = JSON.parse(text).message || text; } catch (e) {}
      SkyRemote.deliver(id, false, message || 'رفضت اللوحة الطلب (HTTP ' + r.status + ')');
    })).catch(() => SkyRemote.deliver(id, false, 'تعذّر الوصول إلى لوحة المشتركين'));
  }
};
