// Stand-in for WII-UU's Xbox Cloud Gaming backend, which fronts Microsoft's sign-in and cloud
// gaming service. Run as `node service.cjs HOME DATA`, it speaks the screen's protocol: JSON lines
// on stdio, a "ready" handshake with its port and secret, the commands auth, signedIn, games,
// logout and stop, the events code and streamEnded, and the managedPads stream. The games come from
// catalogue.json beside it. Sign-in happens when the login code is confirmed at
// http://127.0.0.1:PORT/link?code=CODE, which stands in for microsoft.com/link. Its page for
// /?title=ID shows the title and the pads it was last sent.
const crypto = require("crypto");
const fs = require("fs");
const http = require("http");
const path = require("path");
const readline = require("readline");

const [home, data] = process.argv.slice(2);
const catalogue = JSON.parse(fs.readFileSync(path.join(home, "catalogue.json"), "utf8"));
const token = path.join(data, "signed-in");
const secret = crypto.randomBytes(32).toString("hex");
let code = null;
let pads = [];

function send(message) {
  process.stdout.write(JSON.stringify(message) + "\n");
}

const server = http.createServer((request, response) => {
  const url = new URL(request.url, "http://127.0.0.1");
  if (url.pathname === "/link") {
    const confirmed = code !== null && url.searchParams.get("code") === code;
    if (confirmed) {
      fs.writeFileSync(token, "yes");
      code = null;
      send({event: "signedIn"});
    }
    response.writeHead(confirmed ? 200 : 403, {"Content-Type": "text/plain"});
    response.end(confirmed ? "Signed in.\n" : "That code isn't waiting.\n");
  } else if (url.pathname === "/pads" && request.headers.authorization === "Bearer " + secret) {
    response.writeHead(200, {"Content-Type": "application/json"});
    response.end(JSON.stringify(pads));
  } else if (url.pathname === "/end" && request.method === "POST" && request.headers.authorization === "Bearer " + secret) {
    send({event: "streamEnded"});
    response.writeHead(204);
    response.end();
  } else if (url.pathname === "/") {
    const game = catalogue.games.find(g => g.id === url.searchParams.get("title"));
    response.writeHead(game ? 200 : 404, {"Content-Type": "text/html; charset=utf-8"});
    response.end(`<!DOCTYPE html><title>Xbox Cloud</title><h1>${game ? game.name.replace(/[<&]/g, "") : "Unknown title"}</h1>
<pre id="pads"></pre><button id="end">End stream</button>
<script>
const auth = {headers: {Authorization: "Bearer " + location.hash.slice(1)}};
setInterval(async () => { document.getElementById("pads").textContent = JSON.stringify(await (await fetch("/pads", auth)).json()); }, 200);
document.getElementById("end").onclick = () => fetch("/end", Object.assign({method: "POST"}, auth));
</script>`);
  } else {
    response.writeHead(404);
    response.end();
  }
});

server.listen(0, "127.0.0.1", () => {
  console.error("confirm login codes at http://127.0.0.1:" + server.address().port + "/link?code=CODE");
  send({event: "ready", port: server.address().port, secret});
});

readline.createInterface({input: process.stdin}).on("line", line => {
  let message;
  try {
    message = JSON.parse(line);
  } catch {
    return;
  }
  if (message.event === "managedPads") {
    if (JSON.stringify(message.pads) !== JSON.stringify(pads)) console.error("managedPads " + JSON.stringify(message.pads));
    pads = message.pads;
    return;
  }
  const reply = result => send({id: message.id, ok: true, result});
  switch (message.cmd) {
    case "auth":
      code = crypto.randomBytes(4).toString("hex").toUpperCase();
      reply({});
      send({event: "code", code, url: "https://www.microsoft.com/link"});
      break;
    case "signedIn":
      reply({signedIn: fs.existsSync(token)});
      break;
    case "games":
      if (!fs.existsSync(token)) send({id: message.id, ok: false, error: "Sign in first"});
      else reply({games: catalogue.games});
      break;
    case "logout":
      fs.rmSync(token, {force: true});
      reply({});
      break;
    case "stop":
      pads = [];
      reply({});
      break;
    default:
      send({id: message.id, ok: false, error: "Unknown command"});
  }
}).on("close", () => process.exit(0));
