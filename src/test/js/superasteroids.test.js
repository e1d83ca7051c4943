const test = require('node:test'), assert = require('node:assert'), same = assert.deepEqual;
const { load } = require('./arcade-harness');

// A fresh board, restored mid-run (so paused): ship at rest mid-screen facing right, a still rock far off, no UFO due.
const rock = (x, y, s = 1, vx = 0) => ({ x, y, vx, vy: 0, s }), ship = (x, y, a = 0, vx = 0) => ({ x, y, a, vx, vy: 0 });
const fresh = load('superasteroids');
fresh.api.deactivate();
const board = (game, settings) => ({ state: 'playing', storage: { nickname: 'Ace Fox' }, settings,
  game: { ...JSON.parse(fresh.of('save')[0]).game, ship: ship(450, 325), safe: 0, rocks: [rock(100, 100, 3)], ufoIn: 99, ...game } });
const play = (game, settings, random = () => 0.99) => { const p = load('superasteroids', { saved: board(game, settings), random }); p.api.resume(); return p; };
const secs = (p, s) => p.frames(Math.round(s * 10), 100);
const hold = (p, a, s) => { p.api.input(a, true); secs(p, s); p.api.input(a, false); return p; };
const peek = (p) => { p.api.deactivate(); p.api.activate(); p.api.resume(); p.frames(1, 0); return JSON.parse(p.of('save').at(-1)).game; };
const stat = (p, i) => p.snap().stats[i][1];
const ufo = (b, t) => ({ ufo: { x: 565.49, y: 0, b, vx: 0, t } });
const sounds = (p) => p.calls.filter((c) => c[0] === 'sound').map((c) => c[1] + ' ' + c[2]);

test('ready with its readouts; start lays out level 1', () => {
  const p = load('superasteroids'), s = p.snap();
  same([s.state, s.stats, s.weapon, s.fuel, s.charge], ['ready', [['Score', 0], ['Best', 0], ['Level', 1], ['Lives', 3]], 'Cannon', 600, null]);
  assert.match(s.nickname, /^\w+ \w+$/);
  p.api.start();
  same([secs(p, 1.5).snap().state, p.of('newRun').length, p.snap().seconds, peek(p).rocks.length], ['playing', 1, 1, 4]);
});

test('held, Left/Right rotate and Thrust accelerates till the fuel is gone', () => {
  const p = hold(hold(play(), 'right', 0.5), 'left', 0.2);
  assert.equal(peek(p).ship.a.toFixed(2), '1.05');
  hold(p, 'thrust', 0.5);
  same([Math.round(peek(p).ship.vy), p.snap().fuel, sounds(p)], [84, 580, ['thrust loop', 'thrust stop']]);
  const q = hold(play({ fuel: 5 }), 'thrust', 1);
  same([Math.round(peek(q).ship.vx), q.snap().fuel], [18, 0]);
});

test('a tap fires the cannon or drops a mine, each stronger with power', () => {
  const p = hold(play({ power: 2, rocks: [rock(100, 100, 3), rock(650, 310), rock(650, 340)] }), 'fire', 0.5);
  same([stat(p, 0), peek(p).fired, sounds(p)[0]], [200, 2, 'fire undefined']);
  const q = hold(play({ weapon: 'mine', power: 2, ship: ship(450, 325, 0, 300) }), 'fire', 0.1);
  same([q.snap().charge, peek(q).mines.length, peek(secs(q, 1.5)).bits.length], [null, 1, 12]);
});

test('held, laser and shield reach farther with power, off a recharging charge', () => {
  for (const [weapon, x, c] of [['laser', 790, 60], ['shield', 505, 70]]) {
    for (const power of [1, 2]) {
      const p = hold(play({ weapon, power, rocks: [rock(100, 100, 3), rock(x, 325)] }), 'fire', 1);
      same([stat(p, 0), p.snap().charge, secs(p, 0.4).snap().charge], [power === 2 ? 100 : 0, c, c + 10]);
    }
  }
});

test('powerups switch weapon or raise a matching one to 3; fuel pods refill', () => {
  for (const [k, game, power] of [['L', {}, 1], ['L', { weapon: 'laser' }, 2], ['L', { weapon: 'laser', power: 3 }, 3], ['F', { fuel: 20 }, 1]]) {
    const v = secs(play({ ...game, items: [{ ...rock(460, 325), k, t: 9 }] }), 0.1).snap();
    same([v.weapon, v.power, v.fuel], [k === 'L' ? 'Laser' : 'Cannon', power, 600]);
  }
});

test('rocks split, scoring 20, 50 and 100 by size; a wreck may leave a pod', () => {
  for (const [s, score, left] of [[3, 20, 2], [2, 50, 2], [1, 100, 0]]) {
    const p = hold(play({ rocks: [rock(100, 100, 3), rock(600, 325, s)] }, {}, () => 0.05), 'fire', 0.5), g = peek(p);
    same([stat(p, 0), g.hits, g.rocks.filter((r) => r.s === s - 1).length, g.items[0].k], [score, 1, left, 'F']);
  }
});

test('a UFO comes, fires at the ship and scores 200 when shot', () => {
  assert.ok(peek(secs(play({ ufoIn: 0.05 }), 0.2)).ufo.x > 900);
  let p = secs(play(ufo(100, 0.05)), 1.5);
  same([stat(p, 3), peek(p).bolts.length], [2, 0]);
  p = hold(play(ufo(325, 9)), 'fire', 0.5);
  same([stat(p, 0), peek(p).ufo], [200, null]);
});

test('a rock on the ship costs a life; it respawns mid-screen, safe for 2 s', () => {
  const p = secs(play({ ship: ship(100, 150), rocks: [rock(100, 100, 3), rock(450, 325)] }), 1.5);
  same([stat(p, 3), peek(p).ship], [2, ship(450, 325, -Math.PI / 2)]);
  assert.equal(stat(secs(p, 1), 3), 1);
});

test('clearing every rock starts the next level, one rock more', () => {
  const p = hold(play({ time: 42, rocks: [rock(600, 325)] }), 'fire', 0.5);
  same([stat(p, 2), peek(p).rocks.length], [2, 5]);
  same(p.events(), [{ type: 'superasteroids:progress', detail: { level: 2, gameTimeSeconds: 42 } }]);
});

test('resize wraps everything into the new world', () => {
  const p = play({ ship: ship(630, 300, 0, 200), rocks: [rock(800, 600, 3)] });
  p.api.resize(640, 480);
  same(peek(p).rocks, [rock(160, 120, 3)]);
  assert.equal(Math.round(peek(secs(p, 0.1)).ship.x), 9);
});

test('settings: sound mutes; spawn needs debug and scores nothing', () => {
  const p = hold(play({}, { sound: false }), 'fire', 0.1), spawn = () => ['mine', 'ufo'].forEach((v) => p.api.setting('spawn', v));
  spawn();
  same([sounds(p), peek(p).items, peek(p).ufo], [[], [], null]);
  p.api.setting('debug', true);
  spawn();
  const g = peek(p);
  same([g.items.map((i) => [i.k, i.x, i.y]), !!g.ufo, stat(p, 0), p.snap().settings], [[['M', 540, 325]], true, 0, { sound: false, debug: true }]);
});

test('the last life ends the run: one completed event', () => {
  const p = secs(play({ lives: 1, time: 61.5, fired: 9, hits: 4, level: 3, rocks: [rock(470, 325, 3)] }), 1);
  assert.equal(p.snap().state, 'over');
  same(p.events(), [{ type: 'superasteroids:completed', detail: { level: 3, gameTimeSeconds: 61, shotsFired: 9, hits: 4 } }]);
});

test('pause holds the run and its loops; resume goes on', () => {
  const p = play({ ship: ship(450, 325, Math.PI), rocks: [rock(100, 100, 3), rock(300, 325, 1, 200)] });
  p.api.input('thrust', true);
  secs(p, 0.1).api.pause();
  same([stat(secs(p, 1), 3), sounds(p)], [3, ['thrust loop', 'thrust stop']]);
  p.api.resume();
  assert.equal(stat(secs(p, 1), 3), 2);
});

test('a run saved on deactivate comes back paused', () => {
  const p = secs(play({ score: 70, weapon: 'shield', power: 2, charge: 50, time: 125 }), 0.2);
  p.api.deactivate();
  const q = load('superasteroids', { saved: p.of('save').at(-1) });
  same([q.snap(), q.of('newRun').length, p.snap().paused], [p.snap(), 0, true]);
});

test('own shots hurt once wrapped, shrapnel at once; a shield wards both off', () => {
  const shot = (w) => ({ ...rock(450, 200), vy: 500, t: 1, own: 1, w });
  for (const [game, lives] of [[{ shots: [shot(0)] }, 3], [{ shots: [shot(1)] }, 2], [{ bits: [{ ...rock(450, 300), vy: 260, t: 0.5, own: 1 }] }, 2]]) {
    assert.equal(stat(secs(play(game), 0.5), 3), lives);
    assert.equal(stat(hold(play({ ...game, weapon: 'shield' }), 'fire', 0.5), 3), 3);
  }
});
