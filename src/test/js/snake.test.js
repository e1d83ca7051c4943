const test = require('node:test'), assert = require('node:assert');
const { load } = require('./arcade-harness');

// A run restored mid-game (so paused) on a 16x16 board at speed 10, one move every 70 ms; new food lands at (0, 0).
const board = (game = {}, settings = {}) => ({ state: 'playing', paused: true, best: 0, storage: {},
  settings: { size: 16, speed: 10, bonusChance: 0, ...settings },
  game: { body: [[5, 5], [4, 5], [3, 5]], dir: 'right', turns: [], grow: 0, food: [0, 15], bonus: null, score: 0, acc: 0, ...game } });
const play = (game, settings) => { const p = load('snake', { saved: board(game, settings), random: () => 0 }); p.api.resume(); return p; };
const moves = (p, n = 1) => p.frames(n, 70);
const stats = (p) => p.snap().stats.slice(0, 3).map((s) => s[1]);

test('reports ready with a first snapshot, and start begins a run', () => {
  const p = load('snake');
  assert.equal(p.of('ready').length, 1);
  const first = JSON.parse(p.of('snapshot')[0]);
  assert.equal(first.state, 'ready');
  assert.deepEqual(first.settings, { size: 20, speed: 5, bonusChance: 25 });
  assert.deepEqual(first.stats.slice(0, 3), [['Score', 0], ['Best', 0], ['Length', 3]]);
  p.api.start();
  assert.equal(p.of('newRun').length, 1);
  assert.equal(p.snap().state, 'playing');
  moves(p, 5);
  assert.equal(p.snap().state, 'playing');
});

test('turns on presses only, buffered, never straight back', () => {
  const p = play({ food: [4, 4] });
  for (const [a, down] of [['down', false], ['left', true], ['up', true], ['left', true]]) p.api.input(a, down);
  moves(p, 2);
  assert.deepEqual(stats(p), [10, 10, 4]);
});

test('red food scores 10 and grows the snake by one', () => {
  const p = play({ food: [6, 5] });
  moves(p);
  assert.deepEqual(stats(p), [10, 10, 4]);
  moves(p);
  assert.deepEqual(stats(p), [10, 10, 4]);
});

test('blue bonus food scores 50 and grows the snake by five', () => {
  const p = play({ bonus: [6, 5] });
  moves(p, 6);
  assert.deepEqual(stats(p), [50, 50, 8]);
});

test('a wall or its own body ends the run with its completed event', () => {
  for (const [game, turn] of [[{ body: [[15, 5], [14, 5], [13, 5]] }], [{ body: [[5, 5], [6, 5], [6, 6], [5, 6], [4, 6]], dir: 'left' }, 'down']]) {
    const p = play({ ...game, score: 30 });
    if (turn) p.api.input(turn, true);
    moves(p, 3);
    assert.equal(p.snap().state, 'over');
    assert.deepEqual(p.events(), [{ type: 'snake:completed', detail: { score: 30 } }]);
  }
});

test('pause stops the snake and resume lets it go on', () => {
  const p = play({ body: [[15, 5], [14, 5], [13, 5]] });
  p.api.pause();
  moves(p, 3);
  assert.deepEqual([p.snap().state, p.snap().paused], ['playing', true]);
  p.api.resume();
  moves(p);
  assert.deepEqual([p.snap().state, p.snap().paused], ['over', false]);
});

test('settings: a new size starts a fresh board, speed sets the pace, bonusChance the blue food', () => {
  let p = play({ score: 40 });
  p.api.setting('size', 16);
  assert.equal(p.snap().state, 'playing');
  p.api.setting('size', 18);
  assert.deepEqual([p.snap().state, p.snap().settings.size, p.stat('Score')], ['ready', 18, 0]);
  for (const [speed, state] of [[1, 'playing'], [10, 'over']]) {
    p = play({ body: [[13, 5], [12, 5], [11, 5]] }, { speed: 5 });
    p.api.setting('speed', speed);
    moves(p, 4);
    assert.equal(p.snap().state, state);
  }
  for (const chance of [0, 100]) {
    p = play({ food: [6, 5] }, { bonusChance: 50 });
    p.api.setting('bonusChance', chance);
    moves(p);
    p.api.deactivate();
    assert.equal(JSON.parse(p.of('save').at(-1)).game.bonus !== null, chance === 100);
  }
});

test('a run saved on deactivate comes back paused where it was', () => {
  const p = play({ food: [6, 5], score: 20 });
  moves(p);
  p.api.deactivate();
  const q = load('snake', { saved: p.of('save').at(-1) });
  assert.deepEqual(stats(q), [30, 30, 4]);
  assert.deepEqual([q.snap().state, q.snap().paused, q.of('newRun').length], ['playing', true, 0]);
  q.api.resume();
  moves(q, 9);
  assert.deepEqual(q.events(), []);
  moves(q);
  assert.deepEqual(q.events(), [{ type: 'snake:completed', detail: { score: 30 } }]);
});

test('Best shows the larger of the seeded or saved best and the score', () => {
  assert.equal(load('snake', { best: 500 }).stat('Best'), 500);
  assert.equal(load('snake', { saved: { ...board({ score: 60 }), best: 80 }, best: 20 }).stat('Best'), 80);
});
