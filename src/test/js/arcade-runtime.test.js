// The shared runtime (host.js, adapter.js, runner.js), driven through Snake.
const test = require('node:test'), assert = require('node:assert'), fs = require('node:fs');
const { load, asset, dir } = require('./arcade-harness');

test('every start is a new run, and every finished run sends exactly one completed event', () => {
  const p = load('snake');
  p.api.start();
  p.api.start();
  assert.deepEqual([p.of('newRun').length, p.events().length], [2, 0]);
  for (let run = 1; run <= 2; run++) {
    if (run === 2) p.api.start();
    p.frames(40, 100);
    p.api.deactivate();
    p.api.activate();
    p.frames(5);
    assert.deepEqual([p.of('newRun').length, p.events().length, p.snap().state], [run + 1, run, 'over']);
  }
  assert.ok(p.events().every((e) => e.type === 'snake:completed' && typeof e.detail.score === 'number'));
});

test('pause and resume act only on a run in progress; presses wait out a pause', () => {
  const p = load('snake');
  p.api.pause();
  assert.deepEqual([p.snap().state, p.snap().paused], ['ready', false]);
  p.api.start();
  p.api.pause();
  assert.deepEqual([p.snap().paused, p.snap().message], [true, '']); // the screen shows its own Paused
  p.api.input('up', true);
  p.api.resume();
  p.frames(40, 100);
  p.api.deactivate();
  assert.equal(JSON.parse(p.of('save').at(-1)).game.body[0][1], 10); // it went straight on, along row 10
});

test('deactivate pauses the run and saves it each time, storage and all, and the save restores paused', () => {
  const p = load('snake');
  p.api.start();
  p.api.deactivate();
  p.api.deactivate();
  const [a, b] = p.of('save').map((s) => JSON.parse(s));
  assert.deepEqual([a.state, a.paused, a.storage], ['playing', true, {}]);
  assert.deepEqual(b, a);
  const q = load('snake', { saved: { ...a, storage: { note: '</script>' } } });
  q.api.deactivate();
  const saved = q.of('save').at(-1);
  assert.ok(!saved.includes('</script>'));
  assert.deepEqual(JSON.parse(saved).storage, { note: '</script>' });
  const r = load('snake', { saved });
  assert.deepEqual([r.snap().state, r.snap().paused, r.of('newRun').length], ['playing', true, 0]);
});

test('snapshots are sent only on a visible change', () => {
  const p = load('snake');
  const n = p.of('snapshot').length;
  p.frames(30);
  p.api.seed(0);
  p.api.activate();
  assert.equal(p.of('snapshot').length, n);
  p.api.setting('speed', 9);
  assert.equal(p.of('snapshot').length, n + 1);
});

test('no page script contains a closing script tag', () => {
  for (const f of fs.readdirSync(dir).filter((f) => f.endsWith('.js'))) assert.ok(!asset(f).includes('</script>'), f);
});
