// Space Invaders: a fleet of 5 rows of 11 marches sideways, dropping a row and turning back at an edge, and
// quickens as it thins. Left/right move the ship while held; Fire held fires whenever no player shot is in
// flight. Shots and bombs both chip away the shield blocks they meet. Top-row invaders score 30, the two middle
// rows 20 and the bottom two 10; a mothership passes now and then for a bonus. A bomb costs a life; the run ends
// with the last life or when the fleet reaches the ship. Clearing the fleet brings the next wave, a row lower.
// Projectiles are [x centre, y top], 4 x 12; shield blocks [x, y], 8 x 8; invaders [column, row], 32 x 24 at
// (fx + 48 column, fy + 40 row); the mothership 48 x 20 at (ufo.x, 64); the ship 40 x 20 centred on ship at y 700.
var si; // { ship, shot, bombs, aliens, fx, fy, dir, marchIn, bombIn, ufo: {x, dir} or null, ufoIn, shields, score, lives, wave }
var siKeys = {}; // actions held
var siRows = [30, 20, 20, 10, 10], siBonus = [50, 100, 150, 300], siRowColours = ["#f472b6", "#a78bfa", "#a78bfa", "#38bdf8", "#38bdf8"];

function siDetail() { return { score: si.score, wave: si.wave }; }
function siHit(x, y, w, h, p) { return p[0] + 2 > x && p[0] - 2 < x + w && p[1] + 12 > y && p[1] < y + h; }
// Removes the first shield block projectile p meets; true if there was one.
function siErode(p) {
  var i = si.shields.findIndex(function (b) { return siHit(b[0], b[1], 8, 8, p); });
  if (i >= 0) si.shields.splice(i, 1);
  return i >= 0;
}
// A fresh fleet and shields; each wave starts a row lower, down to the sixth.
function siWave() {
  var c, r, s, x, y;
  si.aliens = []; si.shields = []; si.bombs = []; si.shot = null;
  for (r = 0; r < 5; r++) for (c = 0; c < 11; c++) si.aliens.push([c, r]);
  for (s = 0; s < 4; s++) for (y = 0; y < 6; y++) for (x = 0; x < 8; x++)
    if (y < 4 || x < 2 || x > 5) si.shields.push([52 + 168 * s + 8 * x, 600 + 8 * y]);
  si.fx = 72; si.fy = 120 + 24 * Math.min(si.wave - 1, 5); si.dir = 1; si.marchIn = 0.8;
}
// One march step: 12 px sideways, or 24 down and turn at an edge. Invaders wipe out shield blocks they reach.
function siMarch() {
  var xs = si.aliens.map(function (a) { return si.fx + 48 * a[0]; });
  if (si.dir > 0 ? Math.max.apply(null, xs) + 44 > 664 : Math.min.apply(null, xs) - 12 < 8) { si.fy += 24; si.dir = -si.dir; }
  else si.fx += 12 * si.dir;
  si.aliens.forEach(function (a) {
    var x = si.fx + 48 * a[0], y = si.fy + 40 * a[1];
    si.shields = si.shields.filter(function (b) { return b[0] + 8 <= x || b[0] >= x + 32 || b[1] + 8 <= y || b[1] >= y + 24; });
    if (y + 24 >= 700) __finish(siDetail());
  });
}
// A bomb from the lowest invader of a random invader's column.
function siBomb() {
  var c = si.aliens[Math.floor(Math.random() * si.aliens.length)][0], r = 0;
  si.aliens.forEach(function (a) { if (a[0] === c) r = Math.max(r, a[1]); });
  si.bombs.push([si.fx + 48 * c + 16, si.fy + 40 * r + 24]);
}
function siShoot(h) {
  var p = si.shot, i;
  p[1] -= 720 * h;
  i = si.aliens.findIndex(function (a) { return siHit(si.fx + 48 * a[0], si.fy + 40 * a[1], 32, 24, p); });
  if (i >= 0) {
    si.score += siRows[si.aliens[i][1]];
    si.aliens.splice(i, 1);
    si.shot = null;
    if (!si.aliens.length) { si.wave++; siWave(); __progress(siDetail()); }
  } else if (si.ufo && siHit(si.ufo.x, 64, 48, 20, p)) {
    si.score += siBonus[Math.floor(Math.random() * 4)];
    si.ufo = null; si.shot = null;
  } else if (p[1] < -12 || siErode(p)) si.shot = null;
}
// Advances h seconds (at most 0.01).
function siTick(h) {
  var move = (siKeys.right ? 1 : 0) - (siKeys.left ? 1 : 0), hit = false;
  si.ship = Math.max(24, Math.min(648, si.ship + 240 * move * h));
  if (siKeys.fire && !si.shot) si.shot = [si.ship, 688];
  if (si.shot) siShoot(h);
  si.bombs = si.bombs.filter(function (b) {
    b[1] += 240 * h;
    if (siHit(si.ship - 20, 700, 40, 20, b)) hit = true;
    return !hit && b[1] < 768 && !siErode(b);
  });
  // A bomb on the ship costs a life and clears the other bombs; the ship comes back in the middle.
  if (hit) {
    si.lives--; si.bombs = []; si.ship = 336;
    if (!si.lives) return __finish(siDetail());
  }
  if ((si.marchIn -= h) <= 0) { si.marchIn += 0.04 + 0.014 * si.aliens.length; siMarch(); }
  if ((si.bombIn -= h) <= 0) { si.bombIn = Math.max(0.4, 1.3 - 0.1 * si.wave); if (si.bombs.length < 3) siBomb(); }
  if (si.ufo) {
    si.ufo.x += 120 * si.ufo.dir * h;
    if (si.ufo.x < -48 || si.ufo.x > 672) si.ufo = null;
  } else if ((si.ufoIn -= h) <= 0) {
    si.ufoIn = 25;
    si.ufo = Math.random() < 0.5 ? { x: -48, dir: 1 } : { x: 672, dir: -1 };
  }
}

var __game = {
  settings: {},
  reset: function () {
    si = { ship: 336, score: 0, lives: 3, wave: 1, bombIn: 1.5, ufo: null, ufoIn: 20 };
    siKeys = {};
    siWave();
  },
  step: function (dt) {
    var n = Math.ceil(dt * 100), i;
    for (i = 0; i < n && __state === "playing"; i++) siTick(dt / n);
  },
  input: function (a, down) { siKeys[a] = down; },
  draw: function (g) {
    var w = __host.width, h = __host.height, i;
    g.fillStyle = "#05060f"; g.fillRect(0, 0, w, h);
    si.aliens.forEach(function (a) {
      var x = si.fx + 48 * a[0], y = si.fy + 40 * a[1];
      g.fillStyle = siRowColours[a[1]];
      g.fillRect(x + 4, y, 24, 16); g.fillRect(x, y + 8, 32, 8);
      g.fillRect(x + (si.fx % 24 ? 2 : 6), y + 16, 6, 8); g.fillRect(x + (si.fx % 24 ? 24 : 20), y + 16, 6, 8);
      g.fillStyle = "#05060f"; g.fillRect(x + 9, y + 5, 4, 4); g.fillRect(x + 19, y + 5, 4, 4);
    });
    if (si.ufo) { g.fillStyle = "#ef4444"; g.fillRect(si.ufo.x, 70, 48, 10); g.fillRect(si.ufo.x + 12, 64, 24, 20); }
    g.fillStyle = "#22c55e";
    si.shields.forEach(function (b) { g.fillRect(b[0], b[1], 8, 8); });
    g.fillRect(si.ship - 20, 708, 40, 12); g.fillRect(si.ship - 3, 700, 6, 8);
    g.fillRect(0, 740, w, 2);
    for (i = 1; i < si.lives; i++) { g.fillRect(i * 48 - 32, 752, 28, 8); g.fillRect(i * 48 - 20, 747, 4, 5); }
    g.fillStyle = "#ffffff";
    if (si.shot) g.fillRect(si.shot[0] - 2, si.shot[1], 4, 12);
    g.fillStyle = "#facc15";
    si.bombs.forEach(function (b) { g.fillRect(b[0] - 2, b[1], 4, 12); });
    if (__paused || __state === "over") { g.fillStyle = "rgba(0,0,0,0.45)"; g.fillRect(0, 0, w, h); }
  },
  view: function () {
    return { stats: [["Score", si.score], ["Best", __best(si.score)], ["Wave", si.wave], ["Lives", si.lives]] };
  },
  save: function () { return si; },
  restore: function (o) { si = o; siKeys = {}; }
};
