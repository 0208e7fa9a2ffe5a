const {test, before, after} = require('node:test'), assert = require('node:assert'), fs = require('fs'), {spawn} = require('child_process');
const asset = name => fs.readFileSync(`${__dirname}/../../main/assets/${name}`, 'utf8');
let panel, browser;
before(async () => {
  panel = spawn('node', [`${__dirname}/../../../stubs/panel.js`, '21433']); await new Promise(r => setTimeout(r, 500));
  browser = await require('./browser').launch();
});
after(async () => { await browser.close(); panel.kill(); });

async function open(url, password) {
  const page = await browser.newPage();
  if (password) await page.authenticate({username: 'admin', password});
  await page.evaluateOnNewDocument(() => { window.deliveries = []; window.SkyRemote = {deliver: (id, ok, data) => deliveries.push({id, ok, data})}; });
  await page.goto(url);
  page.run = async (script, count) => { await page.evaluate(script); await page.waitForFunction(n => deliveries.length >= n, {}, count); return page.evaluate(() => deliveries[deliveries.length - 1]); };
  return page;
}

test('direct panel: users, a create that the users then show, a wrong endpoint', async () => {
  const page = await open('http://panel.example:21433/userconfig.html', 'admin'), bridge = asset('browser-bridge.js');
  let d = await page.run(bridge + ';SkyBrowser.request(1,"/api/users",null)', 1);
  assert.ok(d.ok && JSON.parse(d.data).users.length === 1);
  d = await page.run(bridge + ';SkyBrowser.request(2,"/api/create",{"username":"sara","password":"x1"})', 2);
  assert.ok(d.ok, d.data);
  d = await page.run(bridge + ';SkyBrowser.request(3,"/api/users",null)', 3);
  assert.deepStrictEqual(JSON.parse(d.data).users.map(u => u.username), ['ahmed', 'sara']);
  d = await page.run(bridge + ';SkyBrowser.request(4,"/api/nothing",null)', 4);
  assert.deepStrictEqual([d.id, d.ok, d.data], [4, false, 'unknown endpoint']);
});

test('credit panel: a wrong password is told, the right one logs in and reads the users', async () => {
  const login = asset('credit-bridge.js') + ';' + asset('credit-login.js');
  let page = await open('http://panel.example:21433/credit/login.php');
  let d = await page.run(login + ';skyCreditLogin(1,"admin","wrong")', 1);
  assert.deepStrictEqual([d.ok, d.data], [false, 'Wrong username or password']);
  d = await page.run(login + ';skyCreditLogin(2,"admin","admin")', 2);
  assert.ok(d.ok && JSON.parse(d.data).users.length >= 1, d.data);
  assert.ok(page.url().endsWith('/credit/login.php'));
});
