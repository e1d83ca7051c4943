// Arcade runtime, part 2: the frame loop, fitting the canvases to the page, and start-up.
var __g = __host.element("game").getContext("2d"), __raf = 0, __last = 0;
var __next = window.requestAnimationFrame ? function (f) { return window.requestAnimationFrame(f); }
  : function (f) { return setTimeout(function () { f(Date.now()); }, 16); };

function __loop() { if (!__raf) __raf = __next(__frame); }
function __frame(t) {
  __raf = 0;
  if (!__active) return;
  try {
    var dt = __last ? Math.min(0.1, (t - __last) / 1000) : 0;
    __last = t;
    if (__state === "playing" && !__paused) { __game.step(dt); __dirty = true; }
    if (__dirty) { __dirty = false; __game.draw(__g); }
    __publish();
  } catch (e) { return __fail(e); }
  __loop();
}
// Scales every canvas alike so that, side by side with the page's 8px gaps, they fit the window.
function __fit() {
  var cs = document.getElementsByTagName("canvas"), w = 0, h = 0, s, i;
  for (i = 0; i < cs.length; i++) { w += cs[i].width; h = Math.max(h, cs[i].height); }
  s = Math.min((window.innerWidth - 8 * (cs.length - 1)) / w, window.innerHeight / h);
  if (!(s > 0)) return;
  for (i = 0; i < cs.length; i++) { cs[i].style.width = cs[i].width * s + "px"; cs[i].style.height = cs[i].height * s + "px"; }
}

window.addEventListener("resize", __fit);
try {
  // A run restored mid-game comes back paused.
  if (__saved) {
    for (var __k in __saved.settings) __game.settings[__k] = __saved.settings[__k];
    __top = __saved.best || 0;
    __game.restore(__saved.game);
    __state = __saved.state; __paused = __state === "playing";
  } else __game.reset();
  __publish();
  Android.ready();
} catch (e) { __fail(e); }
