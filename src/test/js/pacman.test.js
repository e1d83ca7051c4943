const test = require('node:test'), assert = require('node:assert');
const { load } = require('./arcade-harness');

// A run restored mid-game (so paused) at speed 4, a tile every 80 ms: frames of 85 ms move Pac-Man one tile each.
// The maze: a tunnel on row 1, Pac-Man's start P and the ghosts' home G. saved() lets the run go on afterwards.
const maze = ['#######', '  #.#..', '#.#P#.#', '#o..G.#', '#######'];
const pac = (x, y, d) => ({ x, y, d, want: null, acc: 0 });
const ghost = (x, y, more) => ({ x, y, d: 'up', acc: 0, wait: 99, scared: false, ...more });
const board = (game) => ({ state: 'playing', paused: true, best: 0, storage: {}, settings: { speed: 2, difficulty: 2 },
  game: { grid: maze, pac: pac(5, 2, 'down'), ghosts: [], fright: 0, chain: 0, score: 0, lives: 3, level: 1, speed: 4, difficulty: 2, ...game } });
const play = (game) => { const p = load('pacman', { saved: board(game) }); p.api.resume(); return p; };
const steps = (p, n = 1) => p.frames(n, 85);
const saved = (p) => { p.api.deactivate(); p.api.activate(); p.api.resume(); p.frames(1, 0); return JSON.parse(p.of('save').at(-1)).game; };
const where = (p) => { const g = saved(p); return [g.pac.x, g.pac.y, ...g.ghosts.slice(0, 1).map((e) => e.y)]; };
const stats = (p) => p.snap().stats.map((s) => s[1]);

test('reports ready with a first snapshot, and start sets Pac-Man off through the first maze', () => {
  const p = load('pacman');
  const first = JSON.parse(p.of('snapshot')[0]);
  assert.deepEqual([first.state, first.settings, first.stats], ['ready', { speed: 2, difficulty: 2 }, [['Score', 0], ['Best', 0], ['Lives', 3], ['Level', 1]]]);
  p.api.start();
  p.frames(10, 100);
  assert.deepEqual([p.snap().state, p.of('newRun').length, stats(p)], ['playing', 1, [50, 50, 3, 1]]);
  assert.deepEqual(where(p).slice(0, 2), [4, 15]);
});

test('a turn is taken on a press and waits for the next opening', () => {
  const p = play({ pac: pac(6, 1, 'left') });
  p.api.input('down', true);
  p.api.input('up', false);
  steps(p, 3);
  assert.deepEqual([where(p), p.stat('Score')], [[5, 3], 30]);
  p.api.input('left', true);
  steps(p, 3);
  assert.deepEqual([where(p), p.stat('Score')], [[2, 3], 50]);
});

test('pellets score 10, a power pellet 50 and frightens the ghosts', () => {
  const p = play({ pac: pac(1, 2, 'down'), ghosts: [ghost(4, 3)] });
  p.api.input('right', true);
  steps(p, 3);
  const g = saved(p);
  assert.deepEqual([stats(p), g.ghosts[0].scared, g.fright > 5], [[70, 70, 3, 1], true, true]);
});

test('ghosts eaten in a row score 200, 400, 800, 1,600, and a new power pellet starts the row again', () => {
  const row = '#      o  ##';
  const p = play({ grid: ['############', row, '#G#.########', '############'], pac: pac(1, 1, 'right'), fright: 5,
    ghosts: [2, 3, 4, 5].map((x) => ghost(x, 1, { scared: true })).concat([ghost(9, 1)]) });
  steps(p, 8);
  const g = saved(p);
  assert.equal(p.stat('Score'), 3250);
  assert.deepEqual(g.ghosts.map((e) => [e.x, e.y]), Array(5).fill([1, 2]));
});

test('a ghost takes a life and puts everyone back at the start', () => {
  const p = play({ pac: pac(6, 1, 'left'), ghosts: [ghost(5, 1)] });
  steps(p);
  const g = saved(p);
  assert.deepEqual([p.snap().state, stats(p)[2], g.pac, g.ghosts.map((e) => [e.x, e.y, e.wait])],
    ['playing', 2, pac(3, 2, 'left'), [[4, 3, 0], [4, 3, 2], [4, 3, 4], [4, 3, 6]]]);
});

test('the tunnel wraps Pac-Man to the other side', () => {
  const p = play({ pac: pac(1, 1, 'left') });
  steps(p, 2);
  assert.deepEqual([where(p), p.stat('Score')], [[6, 1], 10]);
});

test('eating the last pellet clears the level into the next maze, and the mazes take turns', () => {
  const first = saved(load('pacman')).grid, grids = [];
  for (const level of [1, 2, 3]) {
    const p = play({ grid: ['####', '#P.#', '#G##', '####'], pac: pac(1, 1, 'right'), level, score: 90 });
    steps(p);
    const g = saved(p);
    grids.push(g.grid);
    assert.deepEqual([stats(p), g.pac, g.ghosts[0].x, g.ghosts[0].y > 7], [[100, 100, 3, level + 1], pac(9, 15, 'left'), 9, true]);
    assert.deepEqual(p.events(), [{ type: 'pacman:progress', detail: { score: 100, level: level + 1 } }]);
  }
  assert.deepEqual([grids[0].length, grids[0][0].length, grids[2]], [21, 19, first]);
  assert.notDeepEqual(grids[0], first);
  assert.notDeepEqual(grids[1], grids[0]);
});

test('speed and ghost difficulty apply from the next game', () => {
  const p = load('pacman');
  const opening = (s) => { p.api.start(); p.frames(s * 10, 100); return where(p); };
  p.api.start();
  p.api.setting('speed', 4);
  p.api.setting('difficulty', 4);
  p.frames(3, 100);
  assert.deepEqual([p.snap().settings, where(p)], [{ speed: 4, difficulty: 4 }, [8, 15, 8]]);
  assert.deepEqual(opening(0.3), [6, 15, 7]);
  p.api.setting('speed', 2);
  assert.deepEqual(opening(0.3), [8, 15, 7]);
  p.api.setting('difficulty', 1);
  assert.deepEqual(opening(0.3), [8, 15, 8]);
  for (const [speed, x] of [[1, 7], [3, 5]]) {
    p.api.setting('speed', speed);
    assert.equal(opening(0.5)[0], x);
  }
});

test('the last life lost ends the run with its completed event', () => {
  const p = play({ pac: pac(5, 1, 'down'), ghosts: [ghost(5, 2)], lives: 1, score: 120, level: 2 });
  steps(p);
  assert.deepEqual([p.snap().state, stats(p)[2]], ['over', 0]);
  steps(p, 3);
  assert.deepEqual(p.events(), [{ type: 'pacman:completed', detail: { score: 130, level: 2 } }]);
});

test('pause holds everything still and resume lets it go on', () => {
  const p = play({ pac: pac(5, 1, 'down') });
  p.api.pause();
  p.api.input('left', true);
  steps(p, 3);
  assert.deepEqual([p.snap().paused, p.stat('Score')], [true, 0]);
  p.api.resume();
  steps(p, 3);
  assert.deepEqual([p.snap().paused, p.stat('Score'), where(p)], [false, 20, [5, 3]]);
});

test('a run saved on deactivate comes back paused where it was', () => {
  const p = play({ pac: pac(5, 1, 'down'), ghosts: [ghost(1, 1, { scared: true })], fright: 4, score: 40 });
  steps(p, 2);
  const g = saved(p);
  const q = load('pacman', { saved: p.of('save').at(-1) });
  assert.deepEqual([q.snap().state, q.snap().paused, stats(q), q.of('newRun').length], ['playing', true, [60, 60, 3, 1], 0]);
  assert.deepEqual(saved(q), g);
});

test('a frightened ghost recovers when the fright ends: 8 s on Easy, 2 s on Expert', () => {
  for (const [difficulty, scared] of [[1, true], [4, false]]) {
    const p = play({ pac: pac(2, 3, 'left'), ghosts: [ghost(4, 3)], difficulty });
    p.frames(30, 100);
    assert.equal(saved(p).ghosts[0].scared, scared);
  }
});

test('Expert ghosts always head for Pac-Man', () => {
  for (const [x, d] of [[1, 'left'], [5, 'right']]) {
    const p = play({ pac: pac(x, 2, 'down'), ghosts: [ghost(3, 3, { wait: 0, d: 'down' })], difficulty: 4 });
    p.frames(1, 70);
    assert.deepEqual(saved(p).ghosts[0].d, d);
  }
});
