/* Arcade runtime, part 1 (runner.js is part 2). All page scripts share one function scope; names starting
 * with __ belong to the runtime. A game script (<id>.js) sets
 *   var __game = {
 *     settings: {key: value},  current settings: echoed in snapshots, kept in saves ({} if none)
 *     reset(),                 lay out a fresh board: on start(), and at load when nothing is restored
 *     step(dt),                advance dt seconds (at most 0.1); only while a run plays, not paused
 *     input(action, down),     only during a run; down=true never arrives while paused
 *     draw(g),                 paint g, the 2D context of canvas "game" (others: __host.element(id))
 *     view(),                  snapshot fields besides state/paused/settings: {stats, message, canHold, ...}
 *     save(), restore(o),      the board as JSON data; restore(o) gets what save() returned
 *     setting(key, value),     optional (default settings[key] = value); true = drop the run for a fresh board
 *     resize(w, h)             optional (superasteroids): the world is now w x h
 *   };
 * It may call at run time: __finish(detail) ends the run (state "over", one "<id>:completed" event with
 * detail {numbers}); __progress(detail) sends a "<id>:progress" event; __best(score) returns the larger of
 * the seeded/saved best and score; __sound(name, action) plays unless settings.sound === false (loops stop
 * on deactivate). It may read __state ("ready" | "playing" | "over") and __paused. Randomness: Math.random.
 */
var __state = "ready", __paused = false, __top = 0, __loops = {}, __active = false, __dirty = true, __sent = "";

function __emit(type, detail) { Android.events(JSON.stringify([{ type: __kind + ":" + type, detail: detail }])); }
function __finish(detail) {
  if (__state !== "playing") return;
  __state = "over"; __paused = false; __dirty = true;
  __emit("completed", detail);
}
function __progress(detail) { __emit("progress", detail); }
function __best(score) { if (score > __top) __top = score; return __top; }
function __sound(name, action) {
  if (action === "stop") delete __loops[name];
  else if (__game.settings.sound === false) return;
  else if (action === "loop") __loops[name] = 1;
  __nativeSound(name, action);
}
function __hush() { for (var n in __loops) __sound(n, "stop"); }
function __fail(e) { Android.error(String(e && e.message || e)); }

// Sends a snapshot only when it differs from the last one sent.
function __publish() {
  var s = { state: __state, paused: __paused, settings: __game.settings, message: "" };
  var v = __game.view(), k, j;
  for (k in v) s[k] = v[k];
  j = JSON.stringify(s);
  if (j !== __sent) { __sent = j; Android.snapshot(j); }
}
// The save is spliced into the next page's script, so "</" is written as "<\/" (same JSON).
function __persist() {
  Android.save(JSON.stringify({ state: __state, paused: __paused, best: __top, settings: __game.settings,
    game: __game.save(), storage: __host.storage }).replace(/<\//g, "<\\/"));
}

function __call(f) {
  return function (a, b) { try { __dirty = true; f(a, b); __publish(); } catch (e) { __fail(e); } };
}
window.__api = {
  activate: __call(function () { __active = true; __last = 0; __fit(); __loop(); }),
  deactivate: __call(function () { __active = false; if (__state === "playing") __paused = true; __hush(); __persist(); }),
  start: __call(function () { __game.reset(); __state = "playing"; __paused = false; Android.newRun(); }),
  pause: __call(function () { if (__state === "playing") __paused = true; }),
  resume: __call(function () { if (__state === "playing") __paused = false; }),
  input: __call(function (action, down) { if (__state === "playing" && !(__paused && down)) __game.input(action, down); }),
  setting: __call(function (key, value) {
    if (key === "sound" && value === false) __hush();
    if (__game.setting ? __game.setting(key, value) : (__game.settings[key] = value, false)) {
      __game.reset(); __state = "ready"; __paused = false;
    }
  }),
  seed: __call(function (best) { __best(+best || 0); }),
  resize: __call(function (w, h) {
    var c = __host.element("game");
    __host.width = c.width = w; __host.height = c.height = h;
    if (__game.resize) __game.resize(w, h);
    __fit();
  }),
  configureViewport: __call(function () { __fit(); })
};
