// Stand-in for the relay server (and for the licence and update server's /version path), used for
// tries and tests on this machine only. Messages and behaviour: shared/RELAY.md.
//
// Usage: node relay.js [--port N] [--no-websocket]
//   Listens on 127.0.0.1:9000 (or N). --no-websocket refuses every websocket upgrade, so the
//   program falls back to long polling.
//
// Agent side (paths matched whatever the Host header):
//   ws   /v2.0.0/test                 sends {"test": true} on open
//   ws   /v2.0.0/dispatcher           the agent: requests go out as text messages, each text
//                                     message back is a reply, {"ping": true} gets {"pong": true}
//   GET  /v2.0.0/longpoll/<license>   {"requests": [...]} once a request waits; empty body after 25 s
//   POST /v2.0.0/longpoll/<license>   body = one reply
//   POST /v2.0.0/upload/<streamId>    the bytes of a stream (song or cover)
// Licence and update server:
//   GET  /version/<version>/<license> always {"invalidLicense": true}
// Browser side: every other GET or POST becomes a request for the agent and waits for its reply.
//
// HTTP status of a reply (our choice, kept the same everywhere): the page reads replyCode from the
// JSON, so a JSON reply goes out as 200 whatever its replyCode, except
//   invalidUri                      -> 404
//   replyCode 303 with a redirect   -> 303 with Location: <redirect> (the JSON as body)
//   replyCode 416                   -> 416 (a media element's range request reads only the status)
// A reply goes to the request of its clientId, the older ones still waiting ending with 502 (the
// program answers in order, and none when a handler throws); a reply without one goes to the oldest.
// body and html replies are 200; a fileName reply with replyCode 200 is 206 when the upload came
// with a Content-Range, else 200; no upload within 60 s gives 504; a lost agent gives 502.
'use strict';

const http = require('http');
const { WebSocketServer } = require('ws');

let port = 9000;
let websockets = true;
const args = process.argv.slice(2);
for (let i = 0; i < args.length; i++) {
  if (args[i] === '--port' && /^\d+$/.test(args[i + 1] || '')) port = Number(args[++i]);
  else if (args[i] === '--no-websocket') websockets = false;
  else {
    console.error('usage: node relay.js [--port N] [--no-websocket]');
    process.exit(2);
  }
}

const ENUM_HOST = 'localhost:' + port;  // our own address, as the agent reaches it
const POLL_HOLD_MS = 25000;             // a long-poll GET with nothing to hand out ends empty after this
const UPLOAD_WAIT_MS = 60000;           // how long a stream reply waits for its upload, and vice versa
const UPLOAD_HEADERS = ['content-type', 'content-range', 'etag', 'accept-ranges'];

let counter = 0;
const waiting = [];      // browser requests sent or queued, not yet replied to, oldest first
const queue = [];        // of those, the ones no long-poll GET has taken yet
const polls = [];        // long-poll GETs being held open
const uploads = new Map(); // streamId -> {upload, timer} (arrived first) or {waiter} (reply first)
let agent = null;        // the agent's websocket, if connected

function log(...parts) {
  console.log(new Date().toISOString().slice(11, 23), ...parts);
}

function finish(res, status, type, data) {
  if (res.writableEnded || res.destroyed) return;  // the browser has gone
  const buf = Buffer.isBuffer(data) ? data : Buffer.from(data || '', 'utf8');
  if (type) res.setHeader('Content-Type', type);
  res.setHeader('Content-Length', buf.length);
  res.writeHead(status);
  res.end(buf);
}

function readBody(req, done) {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => done(Buffer.concat(chunks)));
}

// ---- sending requests to the agent -------------------------------------------------------------

function send(entry) {
  if (agent) {
    entry.via = agent;
    agent.send(JSON.stringify(entry.json));
  } else {
    entry.via = 'poll';
    queue.push(entry);
    flushPolls();
  }
}

function flushPolls() {
  while (queue.length && polls.length) {
    const poll = polls.shift();
    clearTimeout(poll.timer);
    const requests = queue.splice(0).map((e) => e.json);
    log('longpoll GET takes', requests.map((r) => r.clientId).join(','));
    finish(poll.res, 200, 'application/json', JSON.stringify({ requests }));
  }
}

// ---- replies from the agent --------------------------------------------------------------------

function onReply(reply) {
  if (!reply || typeof reply !== 'object' || Array.isArray(reply)) {
    return log('reply is not a JSON object, dropped');
  }
  // the request with the reply's clientId (the older ones got no reply), else the oldest one
  const i = reply.clientId === undefined ? 0
    : waiting.findIndex((e) => e.json.clientId === String(reply.clientId));
  if (i < 0 || !waiting.length) {
    log('reply with no request waiting for it, dropped');
    return;
  }
  for (const older of waiting.splice(0, i)) {
    log(older.json.clientId, 'got no reply');
    finish(older.res, 502, 'text/plain', 'the agent sent no reply for this request\n');
  }
  const entry = waiting.shift();
  log(entry.json.clientId, 'reply', JSON.stringify(reply).slice(0, 100));
  const res = entry.res;
  if (res.writableEnded || res.destroyed) return;
  if (reply.headers && typeof reply.headers === 'object') {
    for (const [name, value] of Object.entries(reply.headers)) {
      if (/^(content-length|transfer-encoding|connection)$/i.test(name)) continue;
      try {
        res.setHeader(name, value);
      } catch (e) {
        log(entry.json.clientId, 'bad header skipped:', name);
      }
    }
  }
  const json = JSON.stringify(reply);
  if (reply.invalidUri) return finish(res, 404, 'application/json', json);
  if (typeof reply.body === 'string') {
    return finish(res, 200, res.getHeader('content-type') ? null : 'application/octet-stream',
      Buffer.from(reply.body, 'base64'));
  }
  if (typeof reply.html === 'string') return finish(res, 200, 'text/html; charset=utf-8', reply.html);
  if (reply.fileName !== undefined && reply.replyCode === 200) {
    return awaitUpload(entry.json.streamId, (upload) => {
      if (!upload) return finish(res, 504, 'text/plain', 'no upload came for this stream\n');
      for (const [name, value] of Object.entries(upload.headers)) res.setHeader(name, value);
      finish(res, upload.headers['content-range'] ? 206 : 200, null, upload.body);
    });
  }
  if (reply.replyCode === 303 && typeof reply.redirect === 'string') {
    res.setHeader('Location', reply.redirect);
    return finish(res, 303, 'application/json', json);
  }
  finish(res, reply.replyCode === 416 ? 416 : 200, 'application/json', json);
}

// ---- uploads: the stream's bytes meet the reply that announced them ----------------------------

function uploadArrived(streamId, upload) {
  const e = uploads.get(streamId);
  if (e && e.waiter) {
    uploads.delete(streamId);
    e.waiter(upload);
  } else {
    const timer = setTimeout(() => uploads.delete(streamId), UPLOAD_WAIT_MS);
    uploads.set(streamId, { upload, timer });
  }
}

function awaitUpload(streamId, done) {
  const e = uploads.get(streamId);
  if (e && e.upload) {
    clearTimeout(e.timer);
    uploads.delete(streamId);
    return done(e.upload);
  }
  const timer = setTimeout(() => {
    uploads.delete(streamId);
    done(null);
  }, UPLOAD_WAIT_MS);
  uploads.set(streamId, { waiter: (upload) => { clearTimeout(timer); done(upload); } });
}

// ---- HTTP ----------------------------------------------------------------------------------------

const server = http.createServer((req, res) => {
  const q = req.url.indexOf('?');
  const path = q < 0 ? req.url : req.url.slice(0, q);
  const query = q < 0 ? '' : req.url.slice(q + 1);
  let m;

  if (/^\/v2\.0\.0\/longpoll\/[^/]+$/.test(path)) {
    if (req.method === 'GET') {
      const poll = { res };
      poll.timer = setTimeout(() => {
        const i = polls.indexOf(poll);
        if (i >= 0) polls.splice(i, 1);
        finish(res, 200, null, '');
      }, POLL_HOLD_MS);
      res.on('close', () => {
        clearTimeout(poll.timer);
        const i = polls.indexOf(poll);
        if (i >= 0) polls.splice(i, 1);
      });
      polls.push(poll);
      return flushPolls();
    }
    if (req.method === 'POST') {
      return readBody(req, (body) => {
        let reply;
        try {
          reply = JSON.parse(body.toString('utf8'));
        } catch (e) {
          return finish(res, 400, 'text/plain', 'the body is not JSON\n');
        }
        finish(res, 200, null, '');
        onReply(reply);
      });
    }
  } else if ((m = /^\/v2\.0\.0\/upload\/([^/]+)$/.exec(path)) && req.method === 'POST') {
    const streamId = m[1];
    return readBody(req, (body) => {
      const headers = {};
      for (const name of UPLOAD_HEADERS) if (req.headers[name]) headers[name] = req.headers[name];
      log(streamId, 'upload of', body.length, 'bytes', headers['content-range'] || '');
      finish(res, 200, null, '');
      uploadArrived(streamId, { headers, body });
    });
  } else if (path === '/v2.0.0/test' || path === '/v2.0.0/dispatcher') {
    return finish(res, 426, 'text/plain', 'websocket only\n');
  } else if (/^\/version\/[^/]+\/[^/]+$/.test(path) && req.method === 'GET') {
    log('licence check', path, '-> invalidLicense');
    return finish(res, 200, 'application/json', JSON.stringify({ invalidLicense: true }));
  }

  if (req.method !== 'GET' && req.method !== 'POST') {
    res.setHeader('Allow', 'GET, POST');
    return finish(res, 405, 'text/plain', 'GET or POST only\n');
  }

  // A browser request: path kept raw (the program decodes its parts), query and form as params.
  readBody(req, (body) => {
    const params = {};
    const addParams = (text) => {
      for (const [k, v] of new URLSearchParams(text)) {
        if (!Object.prototype.hasOwnProperty.call(params, k)) params[k] = v;  // first value wins
      }
    };
    addParams(query);
    if (/^application\/x-www-form-urlencoded/i.test(req.headers['content-type'] || '')) {
      addParams(body.toString('utf8'));
    }
    const id = String(++counter);
    const json = {
      clientId: id,
      uri: path,
      params,
      headers: { ...req.headers },
      remoteAddr: req.socket.remoteAddress,
      host: req.headers.host || ENUM_HOST,
      streamId: id,
      enum_host: ENUM_HOST,
    };
    const entry = { json, res, via: null };
    waiting.push(entry);
    log(id, req.method, req.url, agent ? '-> websocket' : '-> long-poll queue');
    send(entry);
  });
});

// ---- websockets ----------------------------------------------------------------------------------

const wss = new WebSocketServer({ noServer: true, maxPayload: 512 * 1024 * 1024 });

server.on('upgrade', (req, socket, head) => {
  const path = req.url.split('?')[0];
  if (!websockets || (path !== '/v2.0.0/test' && path !== '/v2.0.0/dispatcher')) {
    log('websocket refused', path);
    socket.end(`HTTP/1.1 ${websockets ? '404 Not Found' : '403 Forbidden'}\r\n` +
      'Connection: close\r\nContent-Length: 0\r\n\r\n');
    return;
  }
  wss.handleUpgrade(req, socket, head, (ws) => {
    if (path === '/v2.0.0/test') {
      ws.on('error', () => {});
      // the agent's client loses a frame that arrives with the 101 answer: send it a moment later
      setTimeout(() => ws.send(JSON.stringify({ test: true })), 200);
      return;
    }
    onAgent(ws);
  });
});

function onAgent(ws) {
  if (agent) {
    log('agent websocket replaced by a newer one');
    agent.close(1000, 'replaced');
    agent = null;
  }
  // the agent's client loses a frame that arrives with the 101 answer: hand it requests (what long
  // polling had not taken yet, and what comes meanwhile) a moment later
  setTimeout(() => {
    if (ws.readyState !== ws.OPEN) return;
    log('agent websocket connected');
    agent = ws;
    for (const entry of queue.splice(0)) send(entry);
  }, 200);

  ws.on('message', (data, isBinary) => {
    if (isBinary) return log('binary websocket message ignored');
    let msg;
    try {
      msg = JSON.parse(data.toString('utf8'));
    } catch (e) {
      return log('websocket message is not JSON, ignored');
    }
    if (msg && msg.ping === true) return ws.send(JSON.stringify({ pong: true }));
    onReply(msg);
  });

  ws.on('close', () => {
    if (agent === ws) {
      agent = null;
      log('agent websocket closed');
    }
    for (let i = waiting.length - 1; i >= 0; i--) {  // requests it will never answer now
      if (waiting[i].via === ws) {
        const [entry] = waiting.splice(i, 1);
        finish(entry.res, 502, 'text/plain', 'the agent went away\n');
      }
    }
  });
  ws.on('error', (e) => log('agent websocket error:', e.message));
}

server.listen(port, '127.0.0.1', () => {
  log(`relay stand-in on http://127.0.0.1:${port}` + (websockets ? '' : ' (websockets refused)'));
});
