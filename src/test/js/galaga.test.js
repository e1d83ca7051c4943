const test = require('node:test'), assert = require('node:assert');
const { load } = require('./arcade-harness');

// A run restored mid-game (so paused), no dives. Slot 1 is a boss at (306, 96), slot 27 a drone at (306, 272),
// swaying 20 px at most; foe(slot, mode, more) is a foe of that slot's kind.
const foe = (s, m = 'form', more) => ({ k: s < 4 ? 0 : s < 16 ? 1 : 2, s, x: 0, y: 0, m, t: 0, hp: s < 4 ? 2 : 1, side: 0, ...more });
const board = (game) => ({ state: 'playing', paused: true, best: 0, storage: {}, settings: {},
  game: { ship: 336, dual: false, dead: 0, shots: [], cool: 0, bombs: [], foes: [foe(0)], stage: 1, score: 0, lives: 3, hits: 0, clock: 0, diveIn: 99, ...game } });
const play = (game, random = () => 0) => { const p = load('galaga', { saved: board(game), random }); p.api.resume(); return p; };
const secs = (p, s) => p.frames(Math.round(s * 10), 100);
const fire = (p, s) => { p.api.input('fire', true); return secs(p, s); };
const peek = (p) => { p.api.deactivate(); p.api.activate(); p.api.resume(); p.frames(1, 0); return JSON.parse(p.of('save').at(-1)).game; };
const stats = (p) => p.snap().stats.map((s) => s[1]);
const swarm = (p) => ['Remaining', 'Hits', 'Challenge', 'Dual', 'Captured'].map((k) => p.snap()['swarm' + k]);
const round = (v) => JSON.parse(JSON.stringify(v, (k, x) => (typeof x === 'number' ? Math.round(x) : x)));

test('reports ready, and start sends a swarm of 32 into formation', () => {
  const p = load('galaga');
  const first = JSON.parse(p.of('snapshot')[0]);
  assert.deepEqual([first.state, first.stats, first.swarmRemaining], ['ready', [['Score', 0], ['Best', 0], ['Stage', 1], ['Lives', 3]], 32]);
  p.api.start();
  assert.deepEqual([p.snap().state, p.of('newRun').length, swarm(p)], ['playing', 1, [32, 0, false, false, false]]);
  secs(p, 7.5);
  assert.deepEqual([peek(p).foes.length, peek(p).foes.filter((f) => f.m === 'in').length], [32, 0]);
});

test('the ship moves while left/right is held and fires while Fire is held, two shots in flight (a dual fighter four)', () => {
  const p = play();
  p.api.input('right', true); secs(p, 0.5); p.api.input('right', false);
  fire(p, 0.7);
  assert.deepEqual(round(peek(p).shots.map((s) => s[0])), [486, 486]);
  const d = fire(play({ ship: 600, dual: true, shots: [[100, 300]] }), 0.4); // three in flight: no room for a pair
  assert.equal(peek(d).shots.length, 3);
  p.api.input('left', true); secs(p, 2);
  assert.equal(peek(p).ship, 24);
});

test('drones score 50 in formation; bosses take two hits, 150 in formation, 400 away', () => {
  let p = fire(play({ ship: 306, foes: [foe(27), foe(1), foe(0)] }), 1.2);
  assert.deepEqual([stats(p), peek(p).foes[0].hp], [[50, 50, 1, 3], 1]);
  secs(p, 0.4);
  assert.deepEqual([stats(p)[0], swarm(p)[0]], [200, 1]);
  p = fire(play({ foes: [foe(0), foe(1, 'dive', { x: 336, y: 450, hp: 1 })] }), 0.5);
  assert.equal(p.stat('Score'), 400);
});

test('a diver drops a bomb and tracks the ship, and a hit costs a life', () => {
  const p = play({ ship: 100, foes: [foe(0), foe(27)], diveIn: 0.05 }, () => 0.99);
  secs(p, 0.3);
  const f = peek(p).foes[1];
  assert.deepEqual(round([f.m, f.x, f.y]), ['dive', 269, 330]);
  assert.equal(peek(p).bombs.length, 1);
  secs(p, 1.6);
  assert.deepEqual([stats(p), swarm(p)[0]], [[100, 100, 1, 2], 1]);
});

test('a green ring captures the ship (gold is harmless); its boss shot away from formation frees a dual fighter', () => {
  let p = play({ foes: [foe(0, 'beam', { x: 336, y: 420, tx: 336, ring: 0 })] });
  secs(p, 0.9);
  assert.deepEqual([p.stat('Lives'), swarm(p)[4]], [3, false]);
  secs(p, 0.2);
  assert.deepEqual([p.stat('Lives'), swarm(p)[4], peek(p).foes[0].m], [2, true, 'back']);
  p = fire(play({ foes: [foe(0), foe(1, 'dive', { x: 336, y: 450, hp: 1, cap: 1 })] }), 0.5);
  assert.deepEqual(swarm(p), [1, 1, false, true, false]);
  assert.deepEqual(round(peek(p).shots.map((s) => s[0])), [318, 354]);
});

test('stages 3, 7, ... fly past: 100 a hit, 10,000 more for all 32', () => {
  const pass = foe(20, 'pass', { t: 1.35 });
  for (let [ship, score, stage] of [[336, 10100, 3], [100, 0, 7]]) {
    const p = play({ stage, hits: 31, foes: [pass], ship });
    assert.deepEqual(swarm(p), [1, 31, true, false, false]);
    fire(p, 2);
    assert.deepEqual([stats(p), p.events()], [[score, score, ++stage, 3], [{ type: 'galaga:progress', detail: { score, highestStage: stage } }]]);
  }
});

test('clearing the swarm starts the next stage, 32 more', () => {
  const p = fire(play({ ship: 306, stage: 2, foes: [foe(27)] }), 0.8);
  assert.deepEqual([stats(p), swarm(p)], [[50, 50, 3, 3], [32, 0, true, false, false]]);
  assert.ok(peek(p).foes.every((f) => f.m === 'pass'));
  assert.deepEqual(p.events(), [{ type: 'galaga:progress', detail: { score: 50, highestStage: 3 } }]);
});

test('the run ends with the last life, one completed event', () => {
  for (const game of [{ bombs: [[336, 600]] }, { foes: [foe(0, 'beam', { x: 336, y: 420, tx: 336, ring: 1 })] }]) {
    const p = play({ score: 40, stage: 5, lives: 1, ...game });
    secs(p, 2);
    assert.equal(p.snap().state, 'over');
    assert.deepEqual(p.events(), [{ type: 'galaga:completed', detail: { score: 40, highestStage: 5 } }]);
  }
});

test('pause holds the bombs still and resume lets them fall', () => {
  const p = play({ bombs: [[336, 600]] });
  p.api.pause();
  secs(p, 1);
  assert.deepEqual([p.snap().paused, p.stat('Lives')], [true, 3]);
  p.api.resume();
  secs(p, 1);
  assert.deepEqual([p.snap().paused, p.stat('Lives')], [false, 2]);
});

test('a run saved on deactivate comes back paused where it was and goes on', () => {
  const p = play({ score: 70, lives: 2, stage: 4, dual: true, foes: [foe(0, 'back', { x: 246, y: -300 })] });
  secs(p, 0.5);
  p.api.deactivate();
  const q = load('galaga', { saved: p.of('save').at(-1) });
  assert.deepEqual([q.snap().state, q.snap().paused, stats(q), swarm(q), q.of('newRun').length], ['playing', true, [70, 70, 4, 2], [1, 0, false, true, false], 0]);
  assert.deepEqual(peek(q), JSON.parse(p.of('save').at(-1)).game);
  secs(q, 0.5);
  assert.equal(Math.round(peek(q).foes[0].y), -120);
});

test('returning ships fly back at a limited speed', () => {
  const p = play({ foes: [foe(0, 'back', { x: 246, y: 456 })] });
  secs(p, 1);
  assert.deepEqual(round([peek(p).foes[0].y, peek(p).foes[0].m]), [276, 'back']);
  secs(p, 1.1);
  assert.equal(peek(p).foes[0].m, 'form');
});

test('a ship outside a green ring is safe; it closes after 4 s', () => {
  const p = play({ ship: 420, foes: [foe(0, 'beam', { x: 336, y: 420, tx: 336, ring: 0 })] });
  secs(p, 3.9);
  assert.deepEqual([p.stat('Lives'), peek(p).foes[0].m], [3, 'beam']);
  secs(p, 0.2);
  assert.deepEqual([p.stat('Lives'), peek(p).foes[0].m], [3, 'back']);
});

test('a boss shot in formation turns its captive hostile in its slot', () => {
  const p = fire(play({ ship: 306, foes: [foe(1, 'form', { hp: 1, cap: 1 })] }), 0.8);
  assert.deepEqual([p.stat('Score'), swarm(p)], [150, [1, 1, false, false, false]]);
  assert.deepEqual(round(peek(p).foes).map((f) => [f.k, f.s, f.m]), [[3, 1, 'form']]);
});

test('a dual fighter hit loses its second ship, not a life', () => {
  const p = play({ dual: true, bombs: [[350, 600]] });
  secs(p, 1);
  assert.deepEqual([p.stat('Lives'), swarm(p)[3]], [3, false]);
});
