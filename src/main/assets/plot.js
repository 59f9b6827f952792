// Shared by the chart pages plot_bar, plot_binary and plot_continuous: the query string's
// values (not URL-encoded by the app) and the canvas the page draws on.
function param(name) {
    var parts = location.search.substring(1).split('&');
    for (var i = 0; i < parts.length; i++) {
        var k = parts[i].indexOf('=');
        if (k > 0 && parts[i].substring(0, k) === name) {
            var v = parts[i].substring(k + 1);
            try { return decodeURIComponent(v); } catch (e) { return v; }
        }
    }
    return '';
}
function list(name) {
    try { var v = JSON.parse(param(name)); return v instanceof Array ? v : []; } catch (e) { return []; }
}
function two(n) { return (n < 10 ? '0' : '') + n; }

var es = !(parseInt(param('lang'), 10) > 0);

var canvas = document.getElementById('chart');
var W = window.innerWidth || 300, H = window.innerHeight >= 100 ? window.innerHeight : 200;
var ratio = window.devicePixelRatio || 1;
canvas.width = W * ratio; canvas.height = H * ratio;
canvas.style.width = W + 'px'; canvas.style.height = H + 'px';
var g = canvas.getContext('2d');
g.scale(ratio, ratio);
g.font = '11px sans-serif';
