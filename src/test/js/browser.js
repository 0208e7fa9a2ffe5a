// Starts Debian's headless Chromium, with panel.example mapped to this machine.
const puppeteer = require('puppeteer-core');
exports.launch = () => puppeteer.launch({executablePath: '/usr/bin/chromium', headless: true, args: ['--no-sandbox', '--disable-gpu',
  '--disable-background-networking', '--disable-component-update', '--no-first-run', '--host-resolver-rules=MAP panel.example localhost']});
