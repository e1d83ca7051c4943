// Galactic Swarm, part 2 (galaga.js holds the rules): how the swarm flies. The formation has 32 slots in rows of
// 4 (bosses), 6, 6 (escorts), 8 and 8 (drones), 60 px apart around x 336 from y 96, 44 px a row, swaying 20 px
// either side. A foe's mode m: "in" (entering along a curve to its slot, waiting while t < 0), "form" (in its
// slot), "dive" (falls while steering toward the ship, then wraps to the top), "back" (straight to its slot at
// 180 px/s), "beam" (a boss flying to (tx, 420) to open its tractor ring; ring counts the seconds it has been open)
// and "pass" (a challenge foe crossing the screen on a 3-second curve, then "gone").
var gsRows = [4, 6, 6, 8, 8];

// [x, y, row] of slot s.
function gsSlot(s) {
  var r = 0;
  while (s >= gsRows[r]) s -= gsRows[r++];
  return [336 + (s - (gsRows[r] - 1) / 2) * 60 + 20 * Math.sin(gs.clock * 0.5), 96 + 44 * r, r];
}
// A point u (0..1) along the curve from a toward b, pulled by c.
function gsBez(a, c, b, u) {
  var v = 1 - u;
  return [v * v * a[0] + 2 * u * v * c[0] + u * u * b[0], v * v * a[1] + 2 * u * v * c[1] + u * u * b[1]];
}
// Moves f up to d px straight toward (x, y); true once there.
function gsToward(f, x, y, d) {
  var dx = x - f.x, dy = y - f.y, n = Math.sqrt(dx * dx + dy * dy);
  if (n <= d) { f.x = x; f.y = y; return true; }
  f.x += dx / n * d; f.y += dy / n * d;
  return false;
}
// Advances foe f by h seconds.
function gsFly(f, h) {
  var p = gsSlot(f.s), q, u, e = f.side ? 712 : -40;
  f.t += h;
  if (f.m === "in" || f.m === "pass") {
    if (f.t < 0) return;
    u = Math.min(1, f.t / (f.m === "in" ? 2 : 3));
    q = f.m === "in" ? gsBez([f.side ? 560 : 112, -40], [f.side ? 40 : 632, 560], p, u) : gsBez([e, 160], [336, 1000], [672 - e, 160], u);
    f.x = q[0]; f.y = q[1];
    if (u === 1) f.m = f.m === "in" ? "form" : "gone";
  } else if (f.m === "form") { f.x = p[0]; f.y = p[1]; }
  else if (f.m === "dive") {
    f.x += Math.max(-150 * h, Math.min(150 * h, gs.ship - f.x));
    f.y += (220 + 10 * gs.stage) * h;
    if (f.y > 800) { f.y = -30; f.m = "back"; }
  } else if (f.m === "back") { if (gsToward(f, p[0], p[1], 180 * h)) f.m = "form"; }
  else if (f.m === "beam" && gsToward(f, f.tx, 420, 200 * h) && (f.ring += h) >= 4) f.m = "back";
}
// Sends one foe in formation off: a boss without a captive around may open a tractor ring over the ship instead.
function gsLaunch() {
  var ready = gs.foes.filter(function (f) { return f.m === "form"; }), f;
  if (!ready.length) return;
  f = ready[Math.floor(Math.random() * ready.length)];
  if (!f.k && !gs.dual && Math.random() < 0.4 && !gs.foes.some(function (o) { return o.cap || o.m === "beam"; })) {
    f.m = "beam"; f.tx = gs.ship; f.ring = 0;
  } else { f.m = "dive"; f.bomb = 0; }
}
// A fresh swarm of 32 for the stage, entering in eight groups of four after a 1.5-second pause.
function gsWave() {
  var i, m = gs.stage % 4 === 3 ? "pass" : "in", g;
  gs.foes = []; gs.shots = []; gs.bombs = []; gs.hits = 0;
  for (i = 0; i < 32; i++) {
    g = i >> 2;
    gs.foes.push({ k: i < 4 ? 0 : i < 16 ? 1 : 2, s: i, x: -99, y: -99, m: m, t: -1.5 - g * (m === "in" ? 0.3 : 0.5) - (i & 3) * 0.12, hp: i < 4 ? 2 : 1, side: g & 1 });
  }
}
