// Pac-Man: mazes of 19 x 21 tiles of 24 px. Up/down/left/right act on a press and wait for the next opening that
// way. Pellets score 10 and power pellets 50; a power pellet frightens the ghosts for a while, and frightened
// ghosts eaten in a row score 200, 400, 800, 1,600. The side openings wrap. A ghost takes a life; the run ends
// with the last. Eating every pellet clears the level and brings the next maze. Speed (1..4) and ghost difficulty
// (1..4: faster, keener ghosts, shorter fright) are taken when a game starts.
// Mazes: the left ten columns of each row, mirrored; # wall, . pellet, o power pellet, P start, G ghost home.
var pmMazes = [
  "##########|#o...#....|#.##.#.##.|#.........|#.##.#.###|#....#...#|####.###.#|####.#....|####.#.## |    .#.##G|####.#.###|" +
  "####.#....|####.#.###|#.........|#.##.###.#|#o.#.....P|##.#.#.###|#....#...#|#.######.#|#.........|##########",
  "##########|#o.......#|#.##.###.#|#.##.....#|#....#.#..|###.##.#.#|   ....#.#|###.##.#..|#...##.## |#.#....##G|#.#.##.###|" +
  "#...#.....|###.#.####|    ......|###.#.##.#|#o..#..#.P|#.#.##.#.#|#.#......#|#.####.#.#|#......#..|##########",
  "##########|#o..#.....|#.#.#.###.|#.#.......|#...#.#.##|###.#.#...|    ....#.|###.#.### |#...#...#G|#.#####.# |#.......#.|" +
  "###.###.#.|#.....#...|#.###.#.##|#o#.......|#.#.#.##.P|#...#....#|###.####.#|    .....#|##########|##########"
];
var pmDirs = { up: [0, -1], down: [0, 1], left: [-1, 0], right: [1, 0] };
var pmBack = { up: "down", down: "up", left: "right", right: "left" };
var pmColours = ["#ef4444", "#f9a8d4", "#22d3ee", "#fb923c"];
var pm; // { grid: rows, pac: {x, y, d, want, acc}, ghosts: [{x, y, d, acc, wait, scared}], fright (seconds left),
        //   chain, score, lives, level, speed, difficulty }

function pmDetail() { return { score: pm.score, level: pm.level }; }
function pmFind(ch) {
  var y = pm.grid.findIndex(function (r) { return r.indexOf(ch) >= 0; });
  return [pm.grid[y].indexOf(ch), y];
}
// The tile one step from (x, y) towards d, wrapping at the sides; null if a wall.
function pmNext(x, y, d) {
  var w = pm.grid[0].length, v = pmDirs[d], nx = (x + v[0] + w) % w, row = pm.grid[y + v[1]];
  return row && row[nx] !== "#" ? [nx, y + v[1]] : null;
}
function pmHome(g, wait) {
  var h = pmFind("G");
  g.x = h[0]; g.y = h[1]; g.d = "up"; g.acc = 0; g.wait = wait; g.scared = false;
}
// Pac-Man back at P and the ghosts at home, leaving two seconds apart.
function pmPlace() {
  var p = pmFind("P");
  pm.pac = { x: p[0], y: p[1], d: "left", want: null, acc: 0 };
  pm.ghosts = pmColours.map(function (c, i) { var g = {}; pmHome(g, 2 * i); return g; });
  pm.fright = 0;
}
function pmMaze() {
  pm.grid = pmMazes[(pm.level - 1) % 3].split("|").map(function (r) { return r + r.slice(0, 9).split("").reverse().join(""); });
  pmPlace();
}
function pmMove(e) {
  var n = pmNext(e.x, e.y, e.d);
  if (n) { e.x = n[0]; e.y = n[1]; }
}
function pmPacStep() {
  var a = pm.pac, row, c;
  if (a.want && pmNext(a.x, a.y, a.want)) { a.d = a.want; a.want = null; }
  pmMove(a);
  row = pm.grid[a.y]; c = row[a.x];
  if (c !== "." && c !== "o") return;
  pm.grid[a.y] = row.slice(0, a.x) + " " + row.slice(a.x + 1);
  pm.score += c === "o" ? 50 : 10;
  if (c === "o") {
    pm.fright = 10 - 2 * pm.difficulty; pm.chain = 0;
    pm.ghosts.forEach(function (g) { g.scared = true; });
  }
  if (!pm.grid.some(function (r) { return /[.o]/.test(r); })) { pm.level++; pmMaze(); __progress(pmDetail()); }
}
// At each tile a ghost goes on without turning back (unless it must): a frightened one at random, others towards
// Pac-Man as often as the difficulty says (from one time in two to always), else at random.
function pmGhostStep(g) {
  var a = pm.pac, best = 1e9, ds = ["up", "left", "down", "right"].filter(function (d) { return d !== pmBack[g.d] && pmNext(g.x, g.y, d); });
  if (!ds.length) ds = [pmBack[g.d]];
  g.d = ds[Math.floor(Math.random() * ds.length)];
  if (!g.scared && Math.random() < 0.25 + 0.25 * pm.difficulty) ds.forEach(function (d) {
    var n = pmNext(g.x, g.y, d), k = Math.pow(n[0] - a.x, 2) + Math.pow(n[1] - a.y, 2);
    if (k < best) { best = k; g.d = d; }
  });
  pmMove(g);
}
// Moves go one at a time, so Pac-Man and a ghost meet on a tile: a frightened ghost is eaten, others take a life.
function pmMeet() {
  var a = pm.pac, hit = false;
  pm.ghosts.forEach(function (g) {
    if (g.x !== a.x || g.y !== a.y) return;
    if (!g.scared) hit = true;
    else { pm.score += 200 << Math.min(pm.chain++, 3); pmHome(g, 3); }
  });
  if (!hit) return;
  if (--pm.lives) pmPlace();
  else __finish(pmDetail());
}
function pmAt(e, every, size) {
  var v = pmDirs[e.d], f = e.wait > 0 || !pmNext(e.x, e.y, e.d) ? 0 : Math.min(1, e.acc / every);
  return [(e.x + v[0] * f + 0.5) * size, (e.y + v[1] * f + 0.5) * size];
}

var __game = {
  settings: { speed: 2, difficulty: 2 },
  reset: function () {
    pm = { score: 0, lives: 3, level: 1, chain: 0, speed: __game.settings.speed, difficulty: __game.settings.difficulty };
    pmMaze();
  },
  // Pac-Man crosses a tile in 0.2 s at speed 1 down to 0.08 s at speed 4; ghosts take 1.3 (Easy) down to 0.85
  // (Expert) times as long, frightened 1.6 times that. A lost life or a new maze ends the step.
  step: function (dt) {
    var every = 0.24 - 0.04 * pm.speed, live = pm.pac, on = function () { return pm.pac === live && __state === "playing"; };
    if (pm.fright > 0 && (pm.fright -= dt) <= 0) {
      pm.fright = 0;
      pm.ghosts.forEach(function (g) { g.scared = false; });
    }
    live.acc += dt;
    while (on() && live.acc >= every) { live.acc -= every; pmPacStep(); pmMeet(); }
    if (!on()) return;
    pm.ghosts.forEach(function (g) {
      var t = every * (1.45 - 0.15 * pm.difficulty) * (g.scared ? 1.6 : 1);
      if (g.wait > 0) return (g.wait -= dt);
      g.acc += dt;
      while (on() && g.acc >= t) { g.acc -= t; pmGhostStep(g); pmMeet(); }
    });
  },
  input: function (a, down) { if (down && pmDirs[a]) pm.pac.want = a; },
  draw: function (g) {
    var w = __host.width, h = __host.height, c = 24, every = 0.24 - 0.04 * pm.speed, a = pm.pac, p, m, x;
    g.fillStyle = "#05051a"; g.fillRect(0, 0, w, h);
    pm.grid.forEach(function (r, y) {
      for (x = 0; x < r.length; x++) {
        g.fillStyle = r[x] === "#" ? "#1e3a8a" : "#fde68a";
        if (r[x] === "#") g.fillRect(x * c, y * c, c, c);
        else if (r[x] === "." || r[x] === "o") { g.beginPath(); g.arc((x + 0.5) * c, (y + 0.5) * c, r[x] === "o" ? 6 : 2.5, 0, 7); g.fill(); }
      }
    });
    p = pmAt(a, every, c); m = 0.1 + 0.6 * Math.abs(Math.sin(a.acc / every * Math.PI));
    x = { right: 0, down: 1, left: 2, up: 3 }[a.d] * Math.PI / 2;
    g.fillStyle = "#facc15"; g.beginPath(); g.moveTo(p[0], p[1]); g.arc(p[0], p[1], 10, x + m / 2, x + 2 * Math.PI - m / 2); g.fill();
    pm.ghosts.forEach(function (e, i) {
      p = pmAt(e, every * (1.45 - 0.15 * pm.difficulty) * (e.scared ? 1.6 : 1), c);
      g.fillStyle = !e.scared ? pmColours[i] : pm.fright < 2 && Math.floor(pm.fright * 4) % 2 ? "#f8fafc" : "#2563eb";
      g.beginPath(); g.arc(p[0], p[1] - 1, 10, Math.PI, 0); g.fill(); g.fillRect(p[0] - 10, p[1] - 1, 20, 11);
      g.fillStyle = "#fff";
      g.fillRect(p[0] - 6, p[1] - 5, 4, 5); g.fillRect(p[0] + 2, p[1] - 5, 4, 5);
    });
    if (__paused || __state === "over") { g.fillStyle = "rgba(0,0,0,0.45)"; g.fillRect(0, 0, w, h); }
  },
  view: function () {
    return { stats: [["Score", pm.score], ["Best", __best(pm.score)], ["Lives", pm.lives], ["Level", pm.level]] };
  },
  save: function () { return pm; },
  restore: function (o) { pm = o; }
};
