const test = require('node:test'), assert = require('node:assert');
const { load } = require('./arcade-harness');

// A run restored mid-game (so paused): one invader at the far right of the bottom row, the fleet, bombs and the
// mothership held off unless a test says otherwise; Math.random gives 0.99 (the mothership enters from the right, 300).
const board = (game) => ({ state: 'playing', paused: true, best: 0, storage: {}, settings: {},
  game: { ship: 336, shot: null, bombs: [], aliens: [[10, 4]], fx: 72, fy: 120, dir: 1, marchIn: 99, bombIn: 99,
    ufo: null, ufoIn: 99, shields: [], score: 0, lives: 3, wave: 1, ...game } });
const play = (game, random = () => 0.99) => { const p = load('space-invaders', { saved: board(game), random }); p.api.resume(); return p; };
const hold = (p, action, s) => { p.api.input(action, true); p.frames(s * 10, 100); p.api.input(action, false); return p; };
// The saved board; the run then goes on (activate's first frame advances no time).
const peek = (p) => { p.api.deactivate(); p.api.activate(); p.api.resume(); p.frames(1, 0); return JSON.parse(p.of('save').at(-1)).game; };
const tap = (p) => { p.api.input('fire', true); p.frames(1, 16); p.api.input('fire', false); return p; };
const at = (p) => { const g = peek(p); return round([g.ship, g.shot]); };
const stats = (p) => p.snap().stats.map((s) => s[1]);
const round = (v) => JSON.parse(JSON.stringify(v, (k, x) => (typeof x === 'number' ? Math.round(x) : x)));

test('reports ready with a first snapshot, and start lays out a marching fleet', () => {
  const p = load('space-invaders');
  const first = JSON.parse(p.of('snapshot')[0]);
  assert.deepEqual([first.state, first.stats, p.of('ready').length], ['ready', [['Score', 0], ['Best', 0], ['Wave', 1], ['Lives', 3]], 1]);
  p.api.start();
  assert.deepEqual([p.snap().state, p.of('newRun').length], ['playing', 1]);
  p.frames(8, 100);
  const g = peek(p);
  assert.deepEqual([g.aliens.length, g.shields.length, g.fx, g.fy, g.ship], [55, 160, 84, 120, 336]);
});

test('the ship moves while left or right is held and fires while Fire is held, one shot in flight', () => {
  const p = hold(hold(play(), 'right', 1), 'left', 0.1);
  p.api.input('fire', true);
  p.frames(1, 100);
  assert.deepEqual(at(p), [552, [552, 616]]);
  p.api.input('fire', false);
  p.api.input('fire', true);
  p.frames(1, 100);
  assert.deepEqual(round(peek(p).shot), [552, 544]);
  p.api.input('fire', false);
  hold(p, 'left', 3);
  assert.deepEqual(at(p), [24, null]);
});

test('invaders hit score 30 in the top row, 20 in the middle and 10 in the bottom', () => {
  const p = play({ aliens: [[0, 0], [0, 2], [0, 4], [10, 4]], ship: 88 });
  p.api.input('fire', true);
  for (const [s, score] of [[0.6, 10], [0.7, 30], [0.8, 60]]) {
    p.frames(s * 10, 100);
    assert.deepEqual(stats(p).slice(0, 2), [score, score]);
  }
  assert.deepEqual(peek(p).aliens, [[10, 4]]);
});

test('shields lose a block to a shot from below and to a bomb from above', () => {
  const p = play({ ship: 92, bombs: [[92, 500]], shields: [[88, 592], [88, 600], [88, 608]] });
  tap(p).frames(10, 100);
  const g = peek(p);
  assert.deepEqual([g.shields, g.shot, g.bombs, g.lives], [[[88, 600]], null, [], 3]);
});

test('a passing mothership hit gives a bonus', () => {
  const p = play({ ship: 590, ufoIn: 0 });
  p.api.input('fire', true);
  p.frames(7, 100);
  assert.deepEqual([peek(p).ufo.dir, p.stat('Score')], [-1, 0]);
  p.frames(2, 100);
  assert.deepEqual([peek(p).ufo, p.stat('Score')], [null, 300]);
});

test('a bomb on the ship costs a life and clears the other bombs', () => {
  const p = play({ ship: 330, bombs: [[336, 600], [100, 300]] });
  p.frames(5, 100);
  const g = peek(p);
  assert.deepEqual([stats(p), g.bombs, g.ship, p.snap().state], [[0, 0, 1, 2], [], 336, 'playing']);
});

test('clearing the fleet starts the next wave a row lower, with a progress event', () => {
  const p = play({ aliens: [[0, 3]], ship: 88 });
  tap(p).frames(7, 100);
  const g = peek(p);
  assert.deepEqual([stats(p), g.aliens.length, g.shields.length, g.fy], [[10, 10, 2, 3], 55, 160, 144]);
  assert.deepEqual(p.events(), [{ type: 'space-invaders:progress', detail: { score: 10, wave: 2 } }]);
});

test('the run ends with the last life or when the fleet reaches the ship, with one completed event', () => {
  for (const game of [{ lives: 1, bombs: [[336, 600]] }, { fx: 160, fy: 500, marchIn: 0 }]) {
    const p = play({ score: 40, wave: 3, ...game });
    p.frames(20, 100);
    assert.equal(p.snap().state, 'over');
    assert.deepEqual(p.events(), [{ type: 'space-invaders:completed', detail: { score: 40, wave: 3 } }]);
  }
});

test('pause holds the bombs still and resume lets them fall', () => {
  const p = play({ bombs: [[336, 600]] });
  p.api.pause();
  p.frames(10, 100);
  assert.deepEqual([p.snap().paused, p.stat('Lives')], [true, 3]);
  p.api.resume();
  p.frames(5, 100);
  assert.deepEqual([p.snap().paused, p.stat('Lives')], [false, 2]);
});

test('a run saved on deactivate comes back paused where it was, and goes on from there', () => {
  const p = play({ score: 70, lives: 2, wave: 4, ufo: { x: 300, dir: 1 } });
  p.api.input('right', true);
  p.frames(3, 100);
  p.api.deactivate();
  const q = load('space-invaders', { saved: p.of('save').at(-1) });
  assert.deepEqual([q.snap().state, q.snap().paused, stats(q), q.of('newRun').length], ['playing', true, [70, 70, 4, 2], 0]);
  assert.deepEqual(peek(q), JSON.parse(p.of('save').at(-1)).game);
  q.frames(5, 100);
  assert.deepEqual(round(peek(q).ufo), { x: 396, dir: 1 });
});

test('the fleet steps sideways, drops a row and turns at an edge, and quickens as it thins', () => {
  const p = play({ aliens: [[0, 0], [10, 0]], fx: 132, marchIn: 0.01 });
  p.frames(2, 100);
  const g = peek(p);
  assert.deepEqual([g.fx, g.fy, g.dir], [132, 144, -1]);
});

test('bombs fall from the lowest invader of a column, at most three at once', () => {
  let p = play({ aliens: [[0, 2], [0, 0], [5, 1]], bombIn: 0.05 }, () => 0);
  p.frames(1, 100);
  assert.deepEqual(round(peek(p).bombs), [[88, 236]]);
  p = play({ bombs: [[300, 0], [310, 0], [320, 0]], bombIn: 0.05 });
  p.frames(1, 100);
  assert.equal(peek(p).bombs.length, 3);
});
