// Snake: turn with up/down/left/right (acted on when pressed, buffered; never straight back). Red food scores
// 10 and adds one segment, blue bonus food 50 and five; walls and the snake's own body end the run. Each new
// red food brings a blue one with the bonusChance (%) when none is on the board.
var snDirs = { up: [0, -1], down: [0, 1], left: [-1, 0], right: [1, 0] };
var snBack = { up: "down", down: "up", left: "right", right: "left" };
var snake; // { body: [[x, y], ...] head first, dir, turns, grow, food, bonus: [x, y] or null, score, acc }

function snAt(p, q) { return !!p && p[0] === q[0] && p[1] === q[1]; }
// A random empty cell, or null on a full board.
function snFree() {
  var n = __game.settings.size, free = [], x, y, c;
  var taken = snake.body.concat([snake.food, snake.bonus]);
  for (y = 0; y < n; y++) for (x = 0; x < n; x++) {
    c = [x, y];
    if (!taken.some(function (p) { return snAt(p, c); })) free.push(c);
  }
  return free.length ? free[Math.floor(Math.random() * free.length)] : null;
}
function snFeed() {
  snake.food = snFree();
  if (!snake.bonus && Math.random() * 100 < __game.settings.bonusChance) snake.bonus = snFree();
}
function snMove() {
  var turn = snake.turns.shift(), n = __game.settings.size, d, h, body = snake.body;
  if (turn) snake.dir = turn;
  d = snDirs[snake.dir];
  h = [body[0][0] + d[0], body[0][1] + d[1]];
  // The tail moves out of the way unless the snake is growing.
  if (h[0] < 0 || h[1] < 0 || h[0] >= n || h[1] >= n ||
      body.slice(0, snake.grow ? body.length : body.length - 1).some(function (p) { return snAt(p, h); }))
    return __finish({ score: snake.score });
  body.unshift(h);
  if (snAt(snake.food, h)) { snake.score += 10; snake.grow += 1; snFeed(); }
  if (snAt(snake.bonus, h)) { snake.score += 50; snake.grow += 5; snake.bonus = null; }
  if (snake.grow) snake.grow--; else body.pop();
}
function snDot(g, p, c, colour) {
  if (!p) return;
  g.fillStyle = colour;
  g.beginPath(); g.arc((p[0] + 0.5) * c, (p[1] + 0.5) * c, c * 0.4, 0, Math.PI * 2); g.fill();
}

var __game = {
  settings: { size: 20, speed: 5, bonusChance: 25 },
  reset: function () {
    var m = __game.settings.size / 2;
    snake = { body: [[m, m], [m - 1, m], [m - 2, m]], dir: "right", turns: [], grow: 0, food: null, bonus: null, score: 0, acc: 0 };
    snFeed();
  },
  // Speed 1 moves every 250 ms, speed 10 every 70 ms.
  step: function (dt) {
    var every = (250 - 20 * (__game.settings.speed - 1)) / 1000;
    snake.acc += dt;
    while (snake.acc >= every && __state === "playing") { snake.acc -= every; snMove(); }
  },
  input: function (action, down) {
    var last = snake.turns.length ? snake.turns[snake.turns.length - 1] : snake.dir;
    if (down && snDirs[action] && action !== last && action !== snBack[last] && snake.turns.length < 3) snake.turns.push(action);
  },
  // A new board size starts a fresh board.
  setting: function (key, value) {
    var was = __game.settings[key];
    __game.settings[key] = value;
    return key === "size" && value !== was;
  },
  draw: function (g) {
    var n = __game.settings.size, w = __host.width, c = w / n, x, y;
    g.fillStyle = "#0c1f16"; g.fillRect(0, 0, w, w);
    g.fillStyle = "#12291d";
    for (y = 0; y < n; y++) for (x = (y + 1) % 2; x < n; x += 2) g.fillRect(x * c, y * c, c, c);
    snDot(g, snake.food, c, "#ef4444");
    snDot(g, snake.bonus, c, "#3b82f6");
    snake.body.forEach(function (p, i) {
      g.fillStyle = i ? "#34d399" : "#a7f3d0";
      g.fillRect(p[0] * c + 1, p[1] * c + 1, c - 2, c - 2);
    });
    if (__paused || __state === "over") { g.fillStyle = "rgba(0,0,0,0.45)"; g.fillRect(0, 0, w, w); }
  },
  view: function () {
    return { stats: [["Score", snake.score], ["Best", __best(snake.score)], ["Length", snake.body.length], ["Speed", __game.settings.speed]] };
  },
  save: function () { return snake; },
  restore: function (o) { snake = o; }
};
