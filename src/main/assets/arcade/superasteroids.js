// Super Asteroids: Left/Right rotate the ship while held, Thrust accelerates it and burns fuel (of 600; green
// pods refill it). Fire: a tap shoots the cannon (power 1-3 shots) or drops a mine (a 1.5 s fuse, then 4 + 4 x
// power shrapnel); held, it runs the laser (200 + 100 x power long) or the shield (30 + 10 x power round) off a
// charge of 100 that recharges on release. C, L, S and M powerups switch weapon (power 1) or raise the matching
// one's power up to 3. Rocks of size 3, 2, 1 score 20, 50, 100 and split; a UFO scores 200 and fires at the
// ship. Rocks, UFOs and their shots, a shot of the ship's own that has wrapped round, and shrapnel cost a life
// (the shield wards them off). Clearing every rock starts the next level with one rock more.
var sa; // { ship: {x, y, a, vx, vy}, safe, fuel, weapon, power, charge, beam, rocks, shots, mines, bits, bolts, items, ufo, ufoIn, level, score, lives, time, fired, hits }
var saKeys = {}, saOn = {};
var saNames = { C: "cannon", L: "laser", S: "shield", M: "mine" }, saR = [0, 12, 24, 44], saPts = [0, 100, 50, 20];
var saColours = { C: "#facc15", L: "#f43f5e", S: "#22d3ee", M: "#fb923c", F: "#4ade80" };
var saCalls = [["Ace", "Nova", "Comet", "Rogue", "Blaze", "Ion", "Vega", "Orbit"], ["Fox", "Hawk", "Viper", "Wolf", "Raven", "Lynx", "Drake", "Jet"]];

function saShip() { return { x: __host.width / 2, y: __host.height / 2, a: -Math.PI / 2, vx: 0, vy: 0 }; }
function saNear(a, b, d) { return (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y) < d * d; }
// Moves o by its velocity for h seconds, wrapping at the edges; true when it wrapped.
function saMove(o, h) {
  var w = __host.width, ht = __host.height, x = o.x + o.vx * h, y = o.y + o.vy * h;
  o.x = x < 0 ? x + w : x >= w ? x - w : x;
  o.y = y < 0 ? y + ht : y >= ht ? y - ht : y;
  return o.x !== x || o.y !== y;
}
function saRock(x, y, s) {
  var a = Math.random() * 2 * Math.PI, v = 40 + 10 * sa.level + Math.random() * 40;
  return { x: x, y: y, vx: v * Math.cos(a), vy: v * Math.sin(a), s: s };
}
// Level n: 3 + n big rocks, well away from the ship.
function saWave() {
  var s = sa.ship, i;
  for (i = 0; i < 3 + sa.level; i++)
    sa.rocks.push(saRock((s.x + __host.width * (0.3 + 0.4 * Math.random())) % __host.width, (s.y + __host.height * (0.3 + 0.4 * Math.random())) % __host.height, 3));
}
function saItem(k, x, y) { sa.items.push({ k: k, x: x, y: y, t: 10 }); }
// A wreck leaves a fuel pod 6% of the time and a powerup 8%.
function saDrop(x, y) {
  var r = Math.random();
  if (r < 0.14) saItem(r < 0.06 ? "F" : "CLSM".charAt(Math.floor((r - 0.06) / 0.02)), x, y);
}
function saUfo() {
  var left = Math.random() < 0.5;
  sa.ufo = { x: left ? -30 : __host.width + 30, y: 0, b: 60 + Math.random() * (__host.height - 120), vx: left ? 120 : -120, t: 1.5 };
  sa.ufoIn = 15 + Math.random() * 10;
}
// The ship's weapons strike the first rock or UFO within d of p: true if anything was hit.
function saStrike(p, d) {
  var i = sa.rocks.findIndex(function (r) { return saNear(r, p, saR[r.s] + d); }), r = sa.rocks[i], u = sa.ufo;
  if (r) {
    sa.rocks.splice(i, 1); sa.score += saPts[r.s];
    if (r.s > 1) sa.rocks.push(saRock(r.x, r.y, r.s - 1), saRock(r.x, r.y, r.s - 1));
  } else if (u && saNear(u, p, 20 + d)) { sa.ufo = null; sa.score += 200; r = u; }
  else return false;
  sa.hits++; __sound("boom"); saDrop(r.x, r.y);
  return true;
}
function saShielded() { return sa.weapon === "shield" && saKeys.fire && sa.charge > 0; }
function saDetail(done) {
  var d = { level: sa.level, gameTimeSeconds: Math.floor(sa.time) };
  if (done) { d.shotsFired = sa.fired; d.hits = sa.hits; }
  return d;
}
function saHurt() {
  if (sa.safe > 0 || saShielded() || __state !== "playing") return;
  __sound("boom");
  if (!--sa.lives) return __finish(saDetail(true));
  sa.ship = saShip(); sa.safe = 2;
}
function saTake(k) {
  __sound("pickup");
  if (k === "F") sa.fuel = 600;
  else if (saNames[k] === sa.weapon) sa.power = Math.min(3, sa.power + 1);
  else { sa.weapon = saNames[k]; sa.power = 1; }
}
// Projectiles in list move (the ship's own strike rocks and UFOs); those that reach the ship (within d) hurt it and go.
function saFly(list, h, d, wrapOnly) {
  return list.filter(function (p) {
    p.t -= h;
    if (saMove(p, h)) p.w = 1;
    if (p.own && saStrike(p, 2)) return false;
    if ((p.w || !wrapOnly) && saNear(p, sa.ship, d)) { saHurt(); return false; }
    return p.t > 0;
  });
}
function saTick(h) {
  var s = sa.ship, k = saKeys, held = k.fire && (sa.weapon === "laser" || sa.weapon === "shield"), on = held && sa.charge > 0, d, u;
  sa.time += h; sa.safe -= h;
  s.a += 3.5 * ((k.right ? 1 : 0) - (k.left ? 1 : 0)) * h;
  if (k.thrust && sa.fuel > 0) { s.vx += 220 * Math.cos(s.a) * h; s.vy += 220 * Math.sin(s.a) * h; sa.fuel = Math.max(0, sa.fuel - 40 * h); }
  s.vx -= s.vx * 0.5 * h; s.vy -= s.vy * 0.5 * h;
  saMove(s, h);
  sa.charge = held ? Math.max(0, sa.charge - (sa.weapon === "laser" ? 40 : 30) * h) : Math.min(100, sa.charge + 25 * h);
  sa.beam = 0;
  if (on && sa.weapon === "laser") {
    for (d = 20; d < 200 + 100 * sa.power; d += 8) if (saStrike({ x: s.x + d * Math.cos(s.a), y: s.y + d * Math.sin(s.a) }, 3)) break;
    sa.beam = d;
  }
  if (on && sa.weapon === "shield") saStrike(s, 30 + 10 * sa.power);
  sa.shots = saFly(sa.shots, h, 14, true);
  sa.bits = saFly(sa.bits, h, 12);
  sa.bolts = saFly(sa.bolts, h, 12);
  sa.mines = sa.mines.filter(function (m) {
    if ((m.t -= h) > 0) return true;
    for (var i = 0, n = 4 + 4 * m.p; i < n; i++)
      sa.bits.push({ x: m.x, y: m.y, vx: 260 * Math.cos(i * 2 * Math.PI / n), vy: 260 * Math.sin(i * 2 * Math.PI / n), t: 0.5, own: 1 });
    __sound("boom");
    return false;
  });
  sa.rocks.forEach(function (r) { saMove(r, h); if (saNear(r, sa.ship, saR[r.s] + 12)) saHurt(); });
  sa.items = sa.items.filter(function (it) {
    if (saNear(it, sa.ship, 22)) { saTake(it.k); return false; }
    return (it.t -= h) > 0;
  });
  if ((u = sa.ufo)) {
    u.x += u.vx * h; u.y = u.b + 40 * Math.sin(u.x / 60);
    if ((u.t -= h) <= 0) {
      u.t = 1.5; d = Math.atan2(sa.ship.y - u.y, sa.ship.x - u.x);
      sa.bolts.push({ x: u.x, y: u.y, vx: 220 * Math.cos(d), vy: 220 * Math.sin(d), t: 2.5 });
    }
    if (saNear(u, sa.ship, 28)) saHurt();
    if (u.x < -40 || u.x > __host.width + 40) sa.ufo = null;
  } else if ((sa.ufoIn -= h) <= 0) saUfo();
  if (!sa.rocks.length && __state === "playing") { sa.level++; __progress(saDetail()); saWave(); }
}
// Starts or stops the thrust and laser loops to match want (checked on every snapshot).
function saLoops(want) {
  ["thrust", "laser"].forEach(function (n) {
    if (!want[n] !== !saOn[n]) { saOn[n] = want[n]; __sound(n, want[n] ? "loop" : "stop"); }
  });
}
function saPoly(g, x, y, a, pts, colour) {
  g.fillStyle = colour; g.beginPath();
  pts.forEach(function (p, i) { g[i ? "lineTo" : "moveTo"](x + p[0] * Math.cos(a) - p[1] * Math.sin(a), y + p[0] * Math.sin(a) + p[1] * Math.cos(a)); });
  g.closePath(); g.fill();
}
function saDots(g, list, r, colour) {
  g.fillStyle = colour;
  list.forEach(function (p) { g.beginPath(); g.arc(p.x, p.y, r, 0, 7); g.fill(); });
}

var __game = {
  settings: { sound: true, debug: false },
  reset: function () {
    sa = { ship: saShip(), safe: 2, fuel: 600, weapon: "cannon", power: 1, charge: 100, beam: 0, rocks: [], shots: [], mines: [], bits: [],
      bolts: [], items: [], ufo: null, ufoIn: 20, level: 1, score: 0, lives: 3, time: 0, fired: 0, hits: 0 };
    saKeys = {};
    saWave();
  },
  step: function (dt) {
    var n = Math.ceil(dt * 100), i;
    for (i = 0; i < n && __state === "playing"; i++) saTick(dt / n);
  },
  input: function (a, down) {
    var s = sa.ship, i, d;
    saKeys[a] = down;
    if (a !== "fire" || !down) return;
    if (sa.weapon === "cannon") {
      for (i = 0; i < sa.power; i++) {
        d = s.a + (i - (sa.power - 1) / 2) * 0.15;
        sa.shots.push({ x: s.x + 16 * Math.cos(d), y: s.y + 16 * Math.sin(d), vx: 500 * Math.cos(d), vy: 500 * Math.sin(d), t: 1.2, own: 1 });
      }
      sa.fired += sa.power; __sound("fire");
    } else if (sa.weapon === "mine") { sa.mines.push({ x: s.x, y: s.y, t: 1.5, p: sa.power }); sa.fired++; __sound("fire"); }
    else if (sa.weapon === "laser" && sa.charge > 0) sa.fired++;
  },
  // spawn (debug only) puts that powerup ahead of the ship, or sends a UFO; it is not kept as a setting.
  setting: function (key, value) {
    var s = sa.ship;
    if (key !== "spawn") __game.settings[key] = value;
    else if (__game.settings.debug && value === "ufo") saUfo();
    else if (__game.settings.debug) saItem(value.charAt(0).toUpperCase(), (s.x + 90 * Math.cos(s.a) + __host.width) % __host.width, (s.y + 90 * Math.sin(s.a) + __host.height) % __host.height);
    return false;
  },
  resize: function (w, h) {
    [sa.ship].concat(sa.rocks, sa.shots, sa.mines, sa.bits, sa.bolts, sa.items).forEach(function (o) { o.x %= w; o.y %= h; });
  },
  draw: function (g) {
    var w = __host.width, h = __host.height, s = sa.ship, u = sa.ufo;
    g.fillStyle = "#05070f"; g.fillRect(0, 0, w, h);
    g.strokeStyle = "#94a3b8"; g.lineWidth = 2;
    sa.rocks.forEach(function (r) { g.beginPath(); g.arc(r.x, r.y, saR[r.s], 0, 7); g.stroke(); });
    sa.items.forEach(function (it) { saDots(g, [it], 9, saColours[it.k]); saDots(g, [it], 4, "#05070f"); });
    saDots(g, sa.mines, 6, "#fb923c");
    saDots(g, sa.bits, 2, "#fdba74");
    saDots(g, sa.shots, 2.5, "#f8fafc");
    saDots(g, sa.bolts, 3, "#f43f5e");
    if (u) { saDots(g, [u], 14, "#a78bfa"); g.fillRect(u.x - 24, u.y, 48, 7); }
    if (sa.beam) {
      g.strokeStyle = "#f43f5e"; g.lineWidth = 3; g.beginPath(); g.moveTo(s.x, s.y);
      g.lineTo(s.x + sa.beam * Math.cos(s.a), s.y + sa.beam * Math.sin(s.a)); g.stroke();
    }
    if (saShielded()) { g.strokeStyle = "#22d3ee"; g.lineWidth = 2; g.beginPath(); g.arc(s.x, s.y, 30 + 10 * sa.power, 0, 7); g.stroke(); }
    if (saKeys.thrust && sa.fuel > 0) saPoly(g, s.x, s.y, s.a, [[-10, -5], [-20, 0], [-10, 5]], "#f97316");
    if (sa.safe <= 0 || Math.floor(sa.time * 8) % 2) saPoly(g, s.x, s.y, s.a, [[15, 0], [-10, -9], [-6, 0], [-10, 9]], "#e2e8f0");
    if (__paused || __state === "over") { g.fillStyle = "rgba(0,0,0,0.45)"; g.fillRect(0, 0, w, h); }
  },
  // The call sign is the pilot's: kept in the page's storage across runs.
  view: function () {
    var st = __host.storage, r = function (i) { return saCalls[i][Math.floor(Math.random() * 8)]; };
    saLoops(__paused || __state !== "playing" || __game.settings.sound === false ? {}
      : { thrust: saKeys.thrust && sa.fuel > 0, laser: saKeys.fire && sa.weapon === "laser" && sa.charge > 0 });
    if (!st.nickname) st.nickname = r(0) + " " + r(1);
    return { stats: [["Score", sa.score], ["Best", __best(sa.score)], ["Level", sa.level], ["Lives", sa.lives]],
      weapon: sa.weapon.charAt(0).toUpperCase() + sa.weapon.slice(1), power: sa.power, fuel: Math.round(sa.fuel),
      charge: sa.weapon === "laser" || sa.weapon === "shield" ? Math.round(sa.charge) : null,
      nickname: st.nickname, seconds: Math.floor(sa.time) };
  },
  save: function () { return sa; },
  restore: function (o) { sa = o; saKeys = {}; }
};
