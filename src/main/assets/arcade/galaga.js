// Galactic Swarm (swarm-native.js holds the flight paths): left/right move the ship at y 700 while held; Fire held
// fires every 0.3 s, two shots in flight (a dual fighter fires pairs, four in flight). Each stage sends a swarm of
// 32 that enters, settles into formation and dives. Drones score 50 in formation and 100 away from it, escorts
// 80/160, bosses (two hits) 150/400 and a hostile fighter 500/1000. Divers drop a bomb; a bomb or a diver on the
// ship costs a life (a dual fighter only loses its second ship). A tractor ring is gold for a second, then green for
// three: a ship under it is captured (a life lost) and its boss carries it. Destroying that boss away from the
// formation rescues it as a dual fighter; shooting it in formation turns the captive hostile. Stage 3 and every
// fourth stage after are challenge stages: the swarm only flies past, 100 a hit, 10,000 more for all 32.
// Shots are [x centre, y top] 4 x 12; foes are about 36 x 28 centred on (x, y).
var gs; // { ship, dual, dead (respawn seconds), shots, cool, bombs, foes, stage, score, lives, hits, clock, diveIn }
var gsKeys = {};
var gsPts = [[150, 400], [80, 160], [50, 100], [500, 1000]], gsColours = ["#2dd4bf", "#e879f9", "#fbbf24", "#fb7185"];

function gsDetail() { return { score: gs.score, highestStage: gs.stage }; }
function gsChallenge() { return gs.stage % 4 === 3; }
function gsNear(f, x, y, w, h) { return Math.abs(f.x - x) < w && Math.abs(f.y - y) < h; }
// A hit on foe i: bosses take two. A boss carrying the captive frees it as a dual fighter when away from the
// formation; in formation the captive turns hostile and takes the boss's slot.
function gsHit(i) {
  var f = gs.foes[i], away = f.m !== "form";
  if (--f.hp > 0) return;
  gs.foes.splice(i, 1); gs.hits++;
  gs.score += gsChallenge() ? 100 : gsPts[f.k][away ? 1 : 0];
  if (f.cap && away) gs.dual = true;
  else if (f.cap) gs.foes.push({ k: 3, s: f.s, x: f.x, y: f.y, m: "form", t: 0, hp: 1 });
}
// The ship is hit (or, taken, captured): a dual fighter loses its second ship, else a life goes.
function gsLose(taken) {
  if (gs.dual && !taken) { gs.dual = false; return; }
  gs.lives--; gs.dead = 2; gs.bombs = [];
  if (!gs.lives) __finish(gsDetail());
}
function gsTick(h) {
  var move = (gsKeys.right ? 1 : 0) - (gsKeys.left ? 1 : 0), w = gs.dual ? 42 : 24, live = gs.dead <= 0, i, f;
  gs.clock += h; gs.cool -= h;
  if (!live && (gs.dead -= h) <= 0) gs.ship = 336;
  if (live) {
    gs.ship = Math.max(w, Math.min(672 - w, gs.ship + 300 * move * h));
    if (gsKeys.fire && gs.cool <= 0 && gs.shots.length <= (gs.dual ? 2 : 1)) {
      gs.cool = 0.3;
      gs.shots = gs.shots.concat(gs.dual ? [[gs.ship - 18, 676], [gs.ship + 18, 676]] : [[gs.ship, 676]]);
    }
  }
  gs.shots = gs.shots.filter(function (p) {
    p[1] -= 720 * h;
    var j = gs.foes.findIndex(function (f) { return gsNear(f, p[0], p[1] + 6, 20, 20); });
    if (j >= 0) gsHit(j);
    return j < 0 && p[1] > -12;
  });
  for (i = gs.foes.length - 1; i >= 0; i--) {
    f = gs.foes[i];
    gsFly(f, h);
    if (f.m === "gone") { gs.foes.splice(i, 1); continue; }
    if (f.m === "dive" && !f.bomb && f.y > 300) { f.bomb = 1; gs.bombs.push([f.x, f.y]); }
    if (!live || f.m === "pass" || __state !== "playing") continue;
    if (gsNear(f, gs.ship, 700, w, 24)) { f.hp = 1; gsHit(i); gsLose(); }
    else if (f.m === "beam" && f.ring >= 1 && !gs.dual && Math.abs(f.x - gs.ship) < 48) {
      f.cap = 1; f.m = "back"; gsLose(true); live = false;
    }
  }
  gs.bombs = gs.bombs.filter(function (b) {
    b[1] += 320 * h;
    var hit = gs.dead <= 0 && Math.abs(b[0] - gs.ship) < w && b[1] > 684 && b[1] < 716;
    if (hit) gsLose();
    return !hit && b[1] < 768;
  });
  if (!gsChallenge() && (gs.diveIn -= h) <= 0) { gs.diveIn = Math.max(0.7, 2.2 - 0.1 * gs.stage); if (gs.dead <= 0) gsLaunch(); }
  if (!gs.foes.length && __state === "playing") {
    if (gsChallenge() && gs.hits === 32) gs.score += 10000;
    gs.stage++;
    gsWave();
    __progress(gsDetail());
  }
}
// A closed shape of points [dx, dy] around (x, y), flipped upside down when flip.
function gsShape(g, x, y, pts, colour, flip) {
  g.fillStyle = colour; g.beginPath();
  pts.forEach(function (p, i) { g[i ? "lineTo" : "moveTo"](x + p[0], y + (flip ? -p[1] : p[1])); });
  g.closePath(); g.fill();
}
var gsShip = [[0, -16], [8, 0], [18, 12], [6, 10], [0, 16], [-6, 10], [-18, 12], [-8, 0]];
var gsForms = [[[0, -14], [18, -2], [10, 14], [-10, 14], [-18, -2]], [[-18, -10], [0, 2], [18, -10], [10, 12], [-10, 12]],
  [[-16, -12], [16, -12], [0, 14]], gsShip];

var __game = {
  settings: {},
  reset: function () {
    gs = { ship: 336, dual: false, dead: 0, shots: [], cool: 0, bombs: [], foes: [], stage: 1, score: 0, lives: 3, hits: 0, clock: 0, diveIn: 4 };
    gsKeys = {};
    gsWave();
  },
  step: function (dt) {
    var n = Math.ceil(dt * 100), i;
    for (i = 0; i < n && __state === "playing"; i++) gsTick(dt / n);
  },
  input: function (a, down) { gsKeys[a] = down; },
  draw: function (g) {
    var w = __host.width, h = __host.height, i;
    g.fillStyle = "#070b1d"; g.fillRect(0, 0, w, h);
    g.fillStyle = "#64748b";
    for (i = 0; i < 48; i++) g.fillRect(i * 97 % w, (i * 151 + gs.clock * (20 + i % 3 * 15)) % h, 2, 2);
    gs.foes.forEach(function (f) {
      if (f.m === "beam" && f.y >= 420) {
        g.strokeStyle = f.ring < 1 ? "#facc15" : "#4ade80"; g.lineWidth = 3;
        for (i = 1; i < 5; i++) { g.beginPath(); g.arc(f.x, f.y + 70 * i, 12 + 10 * i, 0, 7); g.stroke(); }
      }
      gsShape(g, f.x, f.y, gsForms[f.k], f.k || f.hp > 1 ? gsColours[f.k] : "#818cf8", f.k === 3);
      if (f.cap) gsShape(g, f.x, f.y - 32, gsShip, "#e2e8f0", true);
    });
    if (gs.dead <= 0) {
      if (gs.dual) { gsShape(g, gs.ship - 18, 700, gsShip, "#e2e8f0"); gsShape(g, gs.ship + 18, 700, gsShip, "#e2e8f0"); }
      else gsShape(g, gs.ship, 700, gsShip, "#e2e8f0");
    }
    for (i = 1; i < gs.lives; i++) gsShape(g, i * 36, 748, gsShip, "#94a3b8");
    g.fillStyle = "#f8fafc";
    gs.shots.forEach(function (p) { g.fillRect(p[0] - 2, p[1], 4, 12); });
    g.fillStyle = "#f97316";
    gs.bombs.forEach(function (b) { g.fillRect(b[0] - 2, b[1], 4, 10); });
    if (__paused || __state === "over") { g.fillStyle = "rgba(0,0,0,0.45)"; g.fillRect(0, 0, w, h); }
  },
  view: function () {
    return { stats: [["Score", gs.score], ["Best", __best(gs.score)], ["Stage", gs.stage], ["Lives", gs.lives]],
      swarmRemaining: gs.foes.length, swarmHits: gs.hits, swarmChallenge: gsChallenge(), swarmDual: gs.dual,
      swarmCaptured: gs.foes.some(function (f) { return f.cap; }) };
  },
  save: function () { return gs; },
  restore: function (o) { gs = o; gsKeys = {}; }
};
