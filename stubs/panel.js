// Stand-in for the subscriber panel: a direct panel at / (HTTP Basic auth) and a credit panel in
// /credit/ (login.php form, session cookie), both answering /api/* from an in-memory store.
// Run: node stubs/panel.js [port]   (login admin / admin)
const http = require('http'), crypto = require('crypto');
const store = {account: {balance: 40}, servers: [{id: 1, name: 'b1'}], resellers: [{id: 1, name: 'Ali'}], users: [{id: 1, username: 'ahmed', password: 'p1', server: 'b1', expires: '2027-01-30', enabled: true, ip: '37.237.1.2'}]};
const sessions = new Set(), fields = ['username', 'password', 'server', 'expires', 'enabled', 'ip'];
const send = (res, status, body, headers = {}) => { res.writeHead(status, Object.assign({'Content-Type': typeof body === 'string' ? 'text/html; charset=utf-8' : 'application/json'}, headers)); res.end(typeof body === 'string' ? body : JSON.stringify(body)); };
const page = (title, inner = '') => `<!doctype html><meta charset="utf-8"><title>${title}</title>${inner}`;
const loginForm = error => page('login', `${error ? '<p class="error">' + error + '</p>' : ''}<form method="post" action="login.php"><input name="username"><input name="password" type="password"><button>Login</button></form>`);

function api(res, method, path, query, body) {
  const user = id => store.users.find(u => u.id == id);
  const pick = input => Object.fromEntries(fields.filter(f => f in input).map(f => [f, input[f]]));
  if (method === 'GET' && path === 'users') return send(res, 200, {users: store.users, account: store.account});
  if (method === 'GET' && (path === 'servers' || path === 'resellers')) return send(res, 200, {[path]: store[path]});
  if (method === 'GET' && (path === 'user' || path === 'connection')) {
    const u = user(query.get('id')); if (!u) return send(res, 404, {message: 'user not found'});
    return send(res, 200, path === 'user' ? {user: u} : {connection: {server: u.server, username: u.username, password: u.password}});
  }
  if (method === 'POST' && path === 'create') {
    if (!body.username || !body.password) return send(res, 400, {message: 'username and password are required'});
    if (store.users.some(u => u.username === body.username)) return send(res, 409, {message: 'username already exists'});
    const u = Object.assign({id: Math.max(0, ...store.users.map(x => x.id)) + 1, enabled: true, ip: ''}, pick(body)); store.users.push(u); return send(res, 200, {user: u});
  }
  if (method === 'POST' && (path === 'update' || path === 'delete')) {
    const u = user(body.id); if (!u) return send(res, 404, {message: 'user not found'});
    if (path === 'delete') { store.users.splice(store.users.indexOf(u), 1); return send(res, 200, {deleted: u.id}); }
    return send(res, 200, {user: Object.assign(u, pick(body))});
  }
  send(res, 404, {message: 'unknown endpoint'});
}

http.createServer((req, res) => {
  let raw = ''; req.on('data', c => raw += c); req.on('end', () => {
    const url = new URL(req.url, 'http://panel'), credit = url.pathname.startsWith('/credit/'), path = url.pathname.replace(/^\/(credit\/)?/, '');
    let body = {}; try { body = raw ? (req.headers['content-type'] || '').includes('json') ? JSON.parse(raw) : Object.fromEntries(new URLSearchParams(raw)) : {}; } catch (e) { return send(res, 400, {message: 'bad JSON'}); }
    if (credit) {
      if (path === 'login.php' && req.method === 'POST') {
        if (body.username !== 'admin' || body.password !== 'admin') return send(res, 200, loginForm('Wrong username or password'));
        const sid = crypto.randomBytes(16).toString('hex'); sessions.add(sid);
        return send(res, 302, '', {'Set-Cookie': `sid=${sid}; Path=/credit/; HttpOnly`, Location: 'index.php'});
      }
      if (path === 'login.php') return send(res, 200, loginForm());
      if (!sessions.has(((req.headers.cookie || '').match(/sid=(\w+)/) || [])[1]))
        return path.startsWith('api/') ? send(res, 401, {message: 'session ended'}) : send(res, 302, '', {Location: 'login.php'});
    } else if (req.headers.authorization !== 'Basic ' + Buffer.from('admin:admin').toString('base64')) {
      return send(res, 401, page('401'), {'WWW-Authenticate': 'Basic realm="panel"'});
    }
    if (path.startsWith('api/')) return api(res, req.method, path.slice(4), url.searchParams, body);
    if (['userconfig.html', 'status.html', 'index.php'].includes(path)) return send(res, 200, page(path));
    send(res, 404, {message: 'not found'});
  });
}).listen(Number(process.argv[2] || 21433), 'localhost');
