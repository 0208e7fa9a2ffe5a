const {test, before, after} = require('node:test'), assert = require('node:assert'), fs = require('fs');
let browser, page;
before(async () => {
  browser = await require('./browser').launch(); page = await browser.newPage();
  await page.setRequestInterception(true);
  page.on('request', r => { const name = new URL(r.url()).pathname.slice(1); const file = `${__dirname}/../../main/assets/${name}`;
    r.respond(fs.existsSync(file) ? {status: 200, contentType: /svg$/.test(name) ? 'image/svg+xml' : 'text/html', body: fs.readFileSync(file)} : {status: 200, body: ''}); });
  await page.evaluateOnNewDocument(() => {
    const users = {users: [{id: 1, username: 'ahmed', countryCode: 'IQ', countryName: 'العراق'}]};
    window.sent = [];
    window.AndroidBridge = {request(id, endpoint, body) {
      sent.push([endpoint, JSON.parse(body)]);
      const data = endpoint === '/api/session' ? {connected: false, panel_type: 'direct', remembered: false, base_url: ''} : endpoint === '/api/update' ? {} : users;
      setTimeout(() => skyNativeReply(id, true, JSON.stringify(data)));
    }};
  });
  await page.goto('https://sky.local/index.html');
});
after(() => browser.close());

test('an empty field is refused, a login shows the users with flags, an edit sends the changes', async () => {
  await page.click('#connect');
  assert.deepStrictEqual(await page.evaluate(() => sent.map(s => s[0])), ['/api/session']);
  await page.type('#url', 'http://panel.example:21433/userconfig.html'); await page.type('#user', 'admin'); await page.type('#pass', 'admin');
  await page.click('#connect');
  await page.waitForSelector('#list img[src="flags/iq.svg"]');
  assert.deepStrictEqual(await page.evaluate(() => sent[1]), ['/api/connect', {url: 'http://panel.example:21433/userconfig.html', username: 'admin', password: 'admin'}]);
  await page.evaluate(() => [...document.querySelectorAll('#list button')].find(b => b.textContent === 'تعديل').click());
  await page.$eval('#edit [name=server]', i => i.value = 'b2');
  await page.click('#edit button[value=save]');
  await page.waitForFunction(() => sent.some(s => s[0] === '/api/update'));
  assert.deepStrictEqual(await page.evaluate(() => sent.find(s => s[0] === '/api/update')[1]), {id: 1, server: 'b2'});
});
