// Tetris: a 10 x 20 well. Left/right move and the spins turn on a press (a spin blocked in place tries one and
// two columns either side); down held soft-drops (1 point a row); drop hard-drops (2 a row) and locks; hold swaps
// the piece once a turn. Clearing 1-4 lines scores 100, 300, 500, 800 x level; a level every ten lines; the run
// ends when a new piece cannot enter. The shadow shows the landing spot; the "next" canvas shows three pieces.
// Shapes: [box size, four cells as y * size + x]; a turn clockwise maps (x, y) to (size - 1 - y, x).
var tsShapes = { I: [4, 4, 5, 6, 7], J: [3, 0, 3, 4, 5], L: [3, 2, 3, 4, 5], O: [2, 0, 1, 2, 3], S: [3, 1, 2, 3, 4], T: [3, 1, 3, 4, 5], Z: [3, 0, 1, 4, 5] };
var tsColours = { I: "#22d3ee", J: "#3b82f6", L: "#f97316", O: "#facc15", S: "#22c55e", T: "#a855f7", Z: "#ef4444" };
var tsEmpty = "..........";
var tt; // { well: 20 rows of 10 ("." or a piece letter), piece: {t, r, x, y}, queue, hold, canHold, score, lines, level, acc }
var tsSoft = false; // down is held

function tsCells(p) {
  var s = tsShapes[p.t], n = s[0], out = [], i, x, y, k, r;
  for (i = 1; i < 5; i++) {
    x = s[i] % n; y = (s[i] - x) / n;
    for (r = 0; r < p.r; r++) { k = x; x = n - 1 - y; y = k; }
    out.push([p.x + x, p.y + y]);
  }
  return out;
}
function tsFits(p) {
  return tsCells(p).every(function (c) { return c[0] >= 0 && c[0] < 10 && c[1] < 20 && tt.well[c[1]][c[0]] === "."; });
}
// Moves the piece by dx, dy and dr quarter turns clockwise if it fits there.
function tsTry(dx, dy, dr) {
  var p = tt.piece, q = { t: p.t, r: (p.r + dr) % 4, x: p.x + dx, y: p.y + dy };
  if (!tsFits(q)) return false;
  tt.piece = q;
  return true;
}
function tsDetail() { return { score: tt.score, lines: tt.lines, level: tt.level }; }
function tsSpawn(t) {
  while (tt.queue.length < 3) tt.queue.push("IJLOSTZ".charAt(Math.floor(Math.random() * 7)));
  tt.piece = { t: t, r: 0, x: (10 - tsShapes[t][0]) >> 1, y: 0 };
  tt.acc = 0;
  if (!tsFits(tt.piece)) __finish(tsDetail());
}
function tsLock() {
  var p = tt.piece, was = tt.level, kept, n;
  tsCells(p).forEach(function (c) { var row = tt.well[c[1]]; tt.well[c[1]] = row.slice(0, c[0]) + p.t + row.slice(c[0] + 1); });
  kept = tt.well.filter(function (row) { return row.indexOf(".") >= 0; });
  n = 20 - kept.length;
  while (kept.length < 20) kept.unshift(tsEmpty);
  tt.well = kept;
  tt.score += [0, 100, 300, 500, 800][n] * was;
  tt.lines += n;
  tt.level = Math.floor(tt.lines / 10) + 1;
  if (tt.level > was) __progress(tsDetail());
  tt.canHold = true;
  tsSpawn(tt.queue.shift());
}
function tsFall() {
  if (!tsTry(0, 1, 0)) tsLock();
  else if (tsSoft) tt.score++;
}
function tsBlock(g, px, py, c, colour) { g.fillStyle = colour; g.fillRect(px + 1, py + 1, c - 2, c - 2); }
// A lone piece centred in the w x h box at (0, top) of a side canvas.
function tsMini(g, t, top, w, h) {
  if (!t) return;
  var cs = tsCells({ t: t, r: 0, x: 0, y: 0 }), c = 24, x0 = 9, x1 = 0, y0 = 9, y1 = 0, ox, oy;
  cs.forEach(function (p) { x0 = Math.min(x0, p[0]); x1 = Math.max(x1, p[0]); y0 = Math.min(y0, p[1]); y1 = Math.max(y1, p[1]); });
  ox = (w - (x0 + x1 + 1) * c) / 2; oy = top + (h - (y0 + y1 + 1) * c) / 2;
  cs.forEach(function (p) { tsBlock(g, ox + p[0] * c, oy + p[1] * c, c, tsColours[t]); });
}
function tsPanel(id) {
  var e = __host.element(id), g = e.getContext("2d");
  g.globalAlpha = 1; g.fillStyle = "#17112a"; g.fillRect(0, 0, e.width, e.height);
  return g;
}

var __game = {
  settings: {},
  reset: function () {
    var well = [], i;
    for (i = 0; i < 20; i++) well.push(tsEmpty);
    tt = { well: well, piece: null, queue: [], hold: null, canHold: true, score: 0, lines: 0, level: 1, acc: 0 };
    tsSoft = false;
    tsSpawn("IJLOSTZ".charAt(Math.floor(Math.random() * 7)));
  },
  // Level 1 falls a row a second, each level 0.8 times that (at least 50 ms); soft drop every 50 ms.
  step: function (dt) {
    var every = tsSoft ? 0.05 : Math.max(0.05, Math.pow(0.8, tt.level - 1));
    tt.acc += dt;
    while (tt.acc >= every && __state === "playing") { tt.acc -= every; tsFall(); }
  },
  input: function (a, down) {
    var t;
    if (a === "down") { tsSoft = down; if (down) { tt.acc = 0; tsFall(); } return; }
    if (!down) return;
    if (a === "left" || a === "right") tsTry(a === "left" ? -1 : 1, 0, 0);
    else if (a === "rotate-cw" || a === "rotate-ccw") {
      [0, -1, 1, -2, 2].some(function (dx) { return tsTry(dx, 0, a === "rotate-cw" ? 1 : 3); });
    } else if (a === "drop") {
      while (tsTry(0, 1, 0)) tt.score += 2;
      tsLock();
    } else if (a === "hold" && tt.canHold) {
      t = tt.hold; tt.hold = tt.piece.t; tt.canHold = false;
      tsSpawn(t || tt.queue.shift());
    }
  },
  draw: function (g) {
    var w = __host.width, h = __host.height, c = w / 10, p = tt.piece, s = p, x, y, n;
    g.fillStyle = "#0f0a1e"; g.fillRect(0, 0, w, h);
    g.fillStyle = "#1a1330";
    for (x = 1; x < 10; x++) g.fillRect(x * c, 0, 1, h);
    for (y = 0; y < 20; y++) for (x = 0; x < 10; x++) if (tt.well[y][x] !== ".") tsBlock(g, x * c, y * c, c, tsColours[tt.well[y][x]]);
    if (__state !== "over") {
      while (tsFits({ t: p.t, r: p.r, x: p.x, y: s.y + 1 })) s = { t: p.t, r: p.r, x: p.x, y: s.y + 1 };
      tsCells(s).forEach(function (q) { tsBlock(g, q[0] * c, q[1] * c, c, "rgba(255,255,255,0.16)"); });
      tsCells(p).forEach(function (q) { tsBlock(g, q[0] * c, q[1] * c, c, tsColours[p.t]); });
    }
    if (__paused || __state === "over") { g.fillStyle = "rgba(0,0,0,0.45)"; g.fillRect(0, 0, w, h); }
    g = tsPanel("hold");
    if (!tt.canHold) g.globalAlpha = 0.35;
    tsMini(g, tt.hold, 0, 128, 128);
    g = tsPanel("next");
    for (n = 0; n < 3; n++) tsMini(g, tt.queue[n], n * 96, 128, 96);
  },
  view: function () {
    return { stats: [["Score", tt.score], ["Best", __best(tt.score)], ["Lines", tt.lines], ["Level", tt.level]],
      canHold: __state === "playing" && tt.canHold };
  },
  save: function () { return tt; },
  restore: function (o) { tt = o; tsSoft = false; }
};
