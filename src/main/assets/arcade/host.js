// The page host: world size, the game's storage (saved as `storage`, restored by the page) and the page's
// elements. element(id) returns an object even for ids without a canvas (hold/next outside tetris).
var __host = (function () {
  var spare = {};
  return {
    width: __worldW, height: __worldH, storage: {},
    element: function (id) { return document.getElementById(id) || spare[id] || (spare[id] = { style: {} }); }
  };
})();
