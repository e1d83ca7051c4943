// A stand-in arcade page: the real asset scripts, assembled as ArcadeEngine.buildHtml does, run in a vm
// context with do-nothing 2D contexts, a recording Android object and a frame clock the test advances.
const vm = require('node:vm'), fs = require('node:fs'), path = require('node:path');
const dir = path.join(__dirname, '../../main/assets/arcade');
const worlds = { superasteroids: [900, 650], 'space-invaders': [672, 768], galaga: [672, 768], tetris: [300, 600], pacman: [456, 504], snake: [720, 720] };
const asset = (name) => fs.readFileSync(path.join(dir, name), 'utf8');

// load(kind, { saved, best, random }): saved is an object or a string from page.of('save') (none: a fresh page);
// random replaces Math.random (default: a fixed sequence). Like the app, it answers Android.ready() with
// seed(best) (when best is given) and activate(), then runs one frame.
function load(kind, { saved = null, best, random } = {}) {
  const [w, h] = worlds[kind], calls = [], queue = [];
  const g = new Proxy({}, { get: (o, k) => (k in o ? o[k] : () => {}) });
  const canvases = (kind === 'tetris' ? ['hold', 'game', 'next'] : ['game'])
    .map((id) => ({ id, width: 300, height: 150, style: {}, getContext: () => g }));
  const Android = {};
  for (const m of ['ready', 'error', 'snapshot', 'newRun', 'save', 'events', 'sound']) Android[m] = (...a) => { calls.push([m, ...a]); };
  const win = vm.createContext({
    Android, console, innerWidth: 400, innerHeight: 600, addEventListener() {},
    requestAnimationFrame: (f) => queue.push(f),
    document: { getElementById: (id) => canvases.find((c) => c.id === id) || null, getElementsByTagName: () => canvases },
  });
  win.window = win;
  let seed = 7;
  vm.runInContext('Math', win).random = random || (() => (seed = (seed * 16807) % 2147483647) / 2147483647);
  const size = (id, cw, ch) => `__host.element("${id}").width=${cw};__host.element("${id}").height=${ch};\n`;
  vm.runInContext(`(function(){\nvar __worldW=${w}, __worldH=${h}, __saved=${typeof saved === 'string' ? saved : JSON.stringify(saved)};
function __nativeSound(n,a){Android.sound(n,a);}\n${asset('host.js')}\nvar __kind="${kind}";
__host.width=${w};__host.height=${h};\nif(__saved&&__saved.storage)__host.storage=__saved.storage;\n` +
    size('game', w, h) + size('hold', 128, 128) + size('next', 128, 288) +
    `${asset(kind + '.js')}\n${kind === 'galaga' ? asset('swarm-native.js') : ''}\n${asset('adapter.js')}\n${asset('runner.js')}\n})();`,
  win, { filename: kind + '.html' });

  const page = {
    calls, api: win.__api, t: 1000,
    // Runs n frames, ms apart (whole ms keep the clock exact).
    frames(n = 1, ms = 16) { for (let i = 0; i < n; i++) { page.t += ms; queue.splice(0).forEach((f) => f(page.t)); } return page; },
    of: (name) => calls.filter((c) => c[0] === name).map((c) => c[1]),
    snap: () => JSON.parse(page.of('snapshot').at(-1)),
    stat: (label) => page.snap().stats.find((s) => s[0] === label)[1],
    events: () => page.of('events').flatMap((e) => JSON.parse(e)),
  };
  if (page.of('ready').length) {
    if (best !== undefined) page.api.seed(best);
    page.api.activate();
    page.frames();
  }
  return page;
}

module.exports = { load, asset, dir };
