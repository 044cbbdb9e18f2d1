// Stand-in for the Supabase server (auth/rest/storage/realtime/functions) for local runs and tests:
// realtime (/realtime/v1/websocket), the Phoenix channel protocol (vsn 1.0.0) as supabase-kt speaks it.
// phx_join with config.postgres_changes is answered with the changes and their ids, then every row
// change that stub.sql's trigger announces is pushed to the channels whose changes match it
// (schema, table, event, filter "col=op.value"). Also heartbeat, access_token and phx_leave.
'use strict';
const { Client } = require('pg');
const { WebSocketServer } = require('ws');
const { config, verifyJwt, catalog } = require('./common');
const { splitTop, unquote } = require('./rest');

const sockets = new Set();
let nextId = 1;

function push(ws, topic, event, payload, ref = null) {
  ws.send(JSON.stringify({ topic, event, payload, ref }));
}

function tokenError(token) {
  if (!token || token === config.anonKey) return null;
  try {
    verifyJwt(token);
    return null;
  } catch (err) {
    return err.message;
  }
}

async function join(ws, msg) {
  const { topic, payload = {}, ref } = msg;
  const error = tokenError(payload.access_token);
  if (error) return push(ws, topic, 'phx_reply', { status: 'error', response: { reason: error } }, ref);
  const changes = [];
  for (const c of payload.config?.postgres_changes || []) {
    const known = c.schema === 'public' && (!c.table || c.table === '*' || (await catalog('relations', c.table)).relations.has(c.table));
    if (!known) {
      return push(ws, topic, 'phx_reply', { status: 'error',
        response: { reason: `Unable to subscribe to changes with given parameters: ${JSON.stringify(c)}` } }, ref);
    }
    changes.push({ ...c, id: nextId++ });
  }
  ws.channels.set(topic, changes);
  push(ws, topic, 'phx_reply', { status: 'ok', response: { postgres_changes: changes } }, ref);
  if (changes.length) {
    push(ws, topic, 'system', { status: 'ok', message: 'Subscribed to PostgreSQL', extension: 'postgres_changes', channel: topic.replace(/^realtime:/, '') });
  }
}

function onMessage(ws, text) {
  let msg;
  try {
    msg = JSON.parse(text);
  } catch {
    return;
  }
  const { topic, event, payload = {}, ref } = msg;
  if (topic === 'phoenix' && event === 'heartbeat') return push(ws, topic, 'phx_reply', { status: 'ok', response: {} }, ref);
  if (event === 'phx_join') {
    return join(ws, msg).catch((err) => push(ws, topic, 'phx_reply', { status: 'error', response: { reason: err.message } }, ref));
  }
  if (event === 'phx_leave') {
    ws.channels.delete(topic);
    push(ws, topic, 'phx_reply', { status: 'ok', response: {} }, ref);
    return push(ws, topic, 'phx_close', {}, ref);
  }
  if (event === 'access_token') {
    const error = tokenError(payload.access_token);
    if (error) return push(ws, topic, 'system', { status: 'error', message: error, extension: 'system', channel: topic });
  }
  if (ref) push(ws, topic, 'phx_reply', { status: 'ok', response: {} }, ref);
}

// Whether a row satisfies a realtime filter such as "profile_id=eq.<uuid>" or "id=in.(1,2)".
function filterMatches(filter, row) {
  if (!filter) return true;
  const m = /^([^=]+)=(eq|neq|lt|lte|gt|gte|in)\.(.*)$/s.exec(filter);
  if (!m || !row) return false;
  const [, col, op, want] = m;
  const v = row[col];
  if (v === null || v === undefined) return false;
  const have = typeof v === 'object' ? JSON.stringify(v) : String(v);
  if (op === 'eq') return have === want;
  if (op === 'neq') return have !== want;
  if (op === 'in') return splitTop(want.replace(/^\(|\)$/g, '')).map(unquote).includes(have);
  const numeric = !Number.isNaN(Number(have)) && !Number.isNaN(Number(want));
  const [a, b] = numeric ? [Number(have), Number(want)] : [have, want];
  return { lt: a < b, lte: a <= b, gt: a > b, gte: a >= b }[op];
}

async function fanOut(change) {
  const rel = (await catalog('relations', change.table)).relations.get(change.table);
  const data = {
    schema: change.schema, table: change.table, commit_timestamp: change.commit_timestamp, type: change.type,
    columns: rel ? [...rel.cols.values()].map((c) => ({ name: c.name, type: c.udt })) : [], errors: null,
  };
  if (change.type !== 'DELETE') data.record = change.record;
  if (change.type !== 'INSERT') data.old_record = change.old_record;
  const row = change.type === 'DELETE' ? change.old_record : change.record;
  for (const ws of sockets) {
    for (const [topic, changes] of ws.channels) {
      const ids = changes.filter((c) => (c.schema === change.schema || c.schema === '*')
        && (!c.table || c.table === '*' || c.table === change.table)
        && (c.event === '*' || c.event === change.type)
        && filterMatches(c.filter, row)).map((c) => c.id);
      if (ids.length) push(ws, topic, 'postgres_changes', { data, ids });
    }
  }
}

// LISTENs for the trigger's announcements and attaches the websocket endpoint to the HTTP server.
async function start(server) {
  const listener = new Client();
  await listener.connect();
  let queue = Promise.resolve();
  listener.on('notification', (n) => {
    queue = queue
      .then(() => listener.query('delete from realtime.changes where id = $1 returning payload', [n.payload]))
      .then((r) => r.rows[0] && fanOut(r.rows[0].payload))
      .catch((err) => console.error('realtime:', err.message));
  });
  await listener.query('listen stub_realtime');

  const wss = new WebSocketServer({ noServer: true });
  server.on('upgrade', (req, socket, head) => {
    const url = new URL(req.url, config.url);
    const status = url.pathname !== '/realtime/v1/websocket' ? '404 Not Found'
      : (url.searchParams.get('apikey') || req.headers.apikey) !== config.anonKey ? '401 Unauthorized' : null;
    if (status) {
      socket.end(`HTTP/1.1 ${status}\r\nConnection: close\r\nContent-Length: 0\r\n\r\n`);
      return;
    }
    wss.handleUpgrade(req, socket, head, (ws) => {
      ws.channels = new Map();
      sockets.add(ws);
      ws.on('message', (text) => onMessage(ws, text.toString()));
      ws.on('close', () => sockets.delete(ws));
      ws.on('error', () => sockets.delete(ws));
    });
  });
}

module.exports = { start };
