const $ = id => document.getElementById(id), msg = t => $('msg').textContent = t;
let base = '', users = [];
async function run(task) {
  $('stop').hidden = false; msg('');
  try { return await task(); } catch (e) { msg(e.message); } finally { $('stop').hidden = !busy; }
}
function ask(text, label, action) { $('text').textContent = text; $('act').textContent = label; $('act').hidden = !label; $('info').onclose = () => $('info').returnValue === 'act' && action(); $('info').showModal(); }
function show(kind, data) {
  const rows = data[kind] || []; if (kind === 'users') users = rows; $('list').innerHTML = '';
  for (const r of rows) {
    const li = document.createElement('li'), name = document.createElement('span'); name.textContent = r.username || r.name;
    if (r.countryCode) { const f = document.createElement('img'); f.src = `flags/${r.countryCode.toLowerCase()}.svg`; f.alt = r.countryName; f.width = 20; li.append(f, ' ' + r.countryName + ' '); }
    li.append(name);
    if (kind === 'users') for (const [label, go] of [['تفاصيل', () => run(async () => ask(JSON.stringify((await api('/api/user?id=' + r.id)).user, null, 1)))],
      ['الاتصال', () => run(async () => { const c = JSON.stringify((await api('/api/connection?id=' + r.id)).connection, null, 1); ask(c, 'نسخ', () => AndroidBridge.copyConnection(c)); })],
      ['تعديل', () => edit(r)], ['حذف', () => ask('حذف ' + r.username + '؟', 'حذف', () => run(async () => { await api('/api/delete', {id: r.id}); load('users'); }))]]) {
      const b = document.createElement('button'); b.textContent = label; b.onclick = go; li.append(b);
    }
    $('list').append(li);
  }
}
const load = kind => run(async () => show(kind, await api('/api/' + kind)));
function edit(user) {
  const f = $('edit').querySelector('form');
  for (const n of ['username', 'password', 'server', 'expires']) f.elements[n].value = user ? user[n] || '' : '';
  $('edit').onclose = () => {
    if ($('edit').returnValue !== 'save') return;
    const body = {}; for (const n of ['username', 'password', 'server', 'expires']) if (!user || f.elements[n].value !== (user[n] || '')) body[n] = f.elements[n].value;
    run(async () => { await api(user ? '/api/update' : '/api/create', user ? Object.assign({id: user.id}, body) : body); load('users'); });
  };
  $('edit').showModal();
}
async function session() {
  const s = await api('/api/session'); base = s.base_url; $('type').value = s.panel_type; $('restore').hidden = !s.remembered; $('login').hidden = s.connected;
}
$('stop').onclick = () => { stopWaiting(); $('stop').hidden = true; };
$('type').onchange = () => run(async () => { await api('/api/select-panel', {type: $('type').value}); await session(); });
$('connect').onclick = () => {
  const body = {url: $('url').value.trim(), username: $('user').value.trim(), password: $('pass').value};
  if (!body.url || !body.username || !body.password) return msg('املأ الرابط واسم المستخدم وكلمة المرور');
  run(async () => { show('users', await api('/api/connect', body)); await session(); });
};
$('restore').onclick = () => run(async () => { show('users', await api('/api/restore')); await session(); });
for (const b of document.querySelectorAll('[data-list]')) b.onclick = () => load(b.dataset.list);
$('add').onclick = () => edit(null);
$('csv').onclick = () => AndroidBridge.exportCsv('users.csv', ['id,username,server,expires,country', ...users.map(u => [u.id, u.username, u.server, u.expires, u.countryCode].join(','))].join('\n'));
$('open').onclick = () => AndroidBridge.openUrl(base + '/');
$('update').onclick = () => run(async () => { const u = await api('/api/check-update'); ask(`الإصدار الحالي ${u.current}\nأحدث إصدار ${u.latest}`, u.newer ? 'تنزيل' : '', () => AndroidBridge.openUpdate(u.url)); });
$('logout').onclick = () => run(async () => { await api('/api/logout'); $('list').innerHTML = ''; await session(); });
run(session);
