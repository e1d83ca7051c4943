const test = require('node:test'), assert = require('node:assert');
const { load } = require('./arcade-harness');

// A run restored mid-game (so paused): a T at the top of the well over the given bottom rows; every new piece is an O.
const E = '..........', full = 'JJJJJJJJJ.';
const well = (...bottom) => [...Array(20 - bottom.length).fill(E), ...bottom];
const board = (game) => ({ state: 'playing', paused: true, best: 0, storage: {}, settings: {},
  game: { well: well(), piece: { t: 'T', r: 0, x: 3, y: 0 }, queue: ['O', 'O', 'O'], hold: null, canHold: true, score: 0, lines: 0, level: 1, acc: 0, ...game } });
const play = (game = {}) => { const p = load('tetris', { saved: board(game), random: () => 0.45 }); p.api.resume(); return p; };
const press = (p, ...actions) => { for (const a of actions) p.api.input(a, true); return p; };
const saved = (p) => { p.api.deactivate(); return JSON.parse(p.of('save').at(-1)).game; };
const stats = (p) => p.snap().stats.map((s) => s[1]);
const done = (score, lines, level) => [{ type: 'tetris:completed', detail: { score, lines, level } }];

test('reports ready with a first snapshot, and start begins a falling run', () => {
  const p = load('tetris');
  const first = JSON.parse(p.of('snapshot')[0]);
  assert.deepEqual([first.state, first.stats, p.of('ready').length], ['ready', [['Score', 0], ['Best', 0], ['Lines', 0], ['Level', 1]], 1]);
  p.api.start();
  assert.deepEqual([p.snap().state, p.snap().canHold, p.of('newRun').length], ['playing', true, 1]);
  p.frames(25, 100);
  assert.equal(saved(p).piece.y, 2);
});

test('left, right and the spins act on presses only', () => {
  const p = play();
  for (const a of ['left', 'right', 'rotate-cw', 'drop', 'hold']) p.api.input(a, false);
  press(p, 'left', 'left', 'right', 'rotate-cw');
  assert.deepEqual(saved(p).piece, { t: 'T', r: 1, x: 2, y: 0 });
  assert.deepEqual(saved(press(play(), 'rotate-ccw')).piece.r, 3);
});

test('down held soft-drops a point a row; released, the piece falls unscored', () => {
  const p = press(play(), 'down');
  p.frames(2, 100);
  p.api.input('down', false);
  p.frames(12, 100);
  assert.deepEqual([saved(p).piece.y, p.stat('Score')], [6, 5]);
});

test('drop lands the piece at once for 2 points a row, and the next piece enters', () => {
  const p = press(play(), 'drop');
  const g = saved(p);
  assert.deepEqual([g.well.slice(18), g.piece, g.queue, p.stat('Score')], [['....T.....', '...TTT....'], { t: 'O', r: 0, x: 4, y: 0 }, ['O', 'O', 'O'], 36]);
});

test('a full line clears for 100 x level and the stack above falls into place', () => {
  const p = press(play({ well: well('......J...', 'JJJ...JJJJ') }), 'drop');
  assert.deepEqual(saved(p).well.slice(18), [E, '....T.J...']);
  assert.deepEqual(stats(p), [136, 136, 1, 1]);
});

test('clearing 1, 2, 3 or 4 lines at once scores 100, 300, 500 or 800 x level', () => {
  for (const [n, points] of [[1, 100], [2, 300], [3, 500], [4, 800]]) {
    const p = press(play({ piece: { t: 'I', r: 1, x: 7, y: 0 }, well: well(...Array(n).fill(full)), lines: 10, level: 2 }), 'drop');
    assert.deepEqual(stats(p), [points * 2 + 32, points * 2 + 32, 10 + n, 2]);
    assert.deepEqual(saved(p).well.slice(20 - (4 - n)), Array(4 - n).fill('.........I'));
  }
});

test('the tenth line raises the level, with a progress event, and the pieces fall faster', () => {
  const p = press(play({ well: well('JJJ...JJJJ'), lines: 9, score: 50 }), 'drop');
  assert.deepEqual(stats(p).slice(2), [10, 2]);
  assert.deepEqual(p.events(), [{ type: 'tetris:progress', detail: { score: 186, lines: 10, level: 2 } }]);
  p.frames(9, 100);
  assert.equal(saved(p).piece.y, 1);
});

test('hold takes the piece once a turn, and swaps it back after the next piece lands', () => {
  const p = press(play(), 'hold');
  assert.equal(p.snap().canHold, false);
  press(p, 'left', 'hold');
  let g = saved(p);
  assert.deepEqual([g.hold, g.piece], ['T', { t: 'O', r: 0, x: 3, y: 0 }]);
  p.api.resume();
  press(p, 'drop', 'hold');
  g = saved(p);
  assert.deepEqual([g.hold, g.piece.t, g.canHold], ['O', 'T', false]);
});

test('a piece that cannot enter ends the run with its completed event', () => {
  const p = press(play({ well: well(...Array(18).fill('JJJ.JJJJJJ')), score: 500, lines: 3 }), 'drop');
  assert.deepEqual([p.snap().state, p.snap().canHold], ['over', false]);
  assert.deepEqual(p.events(), done(500, 3, 1));
  press(p, 'drop');
  p.frames(20, 100);
  assert.equal(p.events().length, 1);
});

test('pause holds the piece still and resume lets it fall', () => {
  const p = play();
  p.api.pause();
  press(p, 'drop');
  p.frames(20, 100);
  assert.deepEqual([p.snap().paused, p.stat('Score')], [true, 0]);
  p.api.resume();
  p.frames(11, 100);
  assert.deepEqual([p.snap().paused, saved(p).piece.y], [false, 1]);
});

test('a run saved on deactivate comes back paused where it was', () => {
  const p = press(play({ score: 70, lines: 4 }), 'hold', 'right', 'rotate-cw');
  const g = saved(p);
  const q = load('tetris', { saved: p.of('save').at(-1) });
  assert.deepEqual([q.snap().state, q.snap().paused, q.snap().canHold, stats(q), q.of('newRun').length], ['playing', true, false, [70, 70, 4, 1], 0]);
  assert.deepEqual(saved(q), g);
});

test('a spin blocked by a wall shifts up to two columns; one blocked by the stack is refused', () => {
  let p = press(play({ piece: { t: 'I', r: 1, x: -2, y: 0 } }), 'rotate-cw');
  assert.deepEqual(saved(p).piece, { t: 'I', r: 2, x: 0, y: 0 });
  p = press(play({ piece: { t: 'I', r: 1, x: 2, y: 12 }, well: well(...Array(10).fill('JJJJ.JJJJJ')) }), 'rotate-cw', 'rotate-ccw', 'left');
  assert.deepEqual(saved(p).piece, { t: 'I', r: 1, x: 2, y: 12 });
});
