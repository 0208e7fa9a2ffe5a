// Injected on a credit panel's login.php: skyCreditLogin fills the page's own login form and sends
// it from script, so the page stays, then reads /api/users for the same id.
window.skyCreditLogin = (id, username, password) => {
  const form = document.querySelector('input[name=username]') && document.querySelector('input[name=username]').form;
  if (!form) return SkyRemote.deliver(id, false, 'لم يُعثر على نموذج تسجيل الدخول في الموقع');
  form.elements.username.value = username; form.elements.password.value = password;
  fetch(form.action, {method: 'POST', body: new URLSearchParams(new FormData(form)), credentials: 'same-origin'}).then(r => r.text().then(text => {
    if (r.ok && !/\/login\.php$/.test(new URL(r.url).pathname)) return SkyBrowser.request(id, '/api/users', null);
    const error = new DOMParser().parseFromString(text, 'text/html').querySelector('.error');
    SkyRemote.deliver(id, false, error ? error.textContent.trim() : 'اسم المستخدم أو كلمة المرور غير صحيحين');
  })).catch(() => SkyRemote.deliver(id, false, 'تعذّر الوصول إلى لوحة المشتركين'));
};
