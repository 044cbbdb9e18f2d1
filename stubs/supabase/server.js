// Stand-in for the Supabase server (auth/rest/storage/realtime/functions) for local runs and tests.
// One HTTP server on 127.0.0.1:54321 (STUB_PORT) over the PostgreSQL database named by PG* variables:
// /auth/v1 (auth.js), /rest/v1 (rest.js), /realtime/v1/websocket (realtime.js), and here /storage/v1
// (upload to and public download from buckets, files under STUB_DATA_DIR/storage, buckets made on
// first upload) and /functions/v1/<name> (runs the SQL function public.<name with _>(jsonb) on the
// JSON body). As behind Supabase's gateway, auth (but /authorize), rest and realtime want the anon key
// as apikey; functions and storage uploads want a valid bearer (anon key or user JWT), public
// downloads nothing.
'use strict';
const fs = require('fs');
const http = require('http');
const path = require('path');
const { config, pool, send, parseJson, caller, catalog } = require('./common');
const auth = require('./auth');
const rest = require('./rest');
const realtime = require('./realtime');

const storageError = (res, status, error, message) => send(res, status, { statusCode: String(status), error, message });

// bucket and object name from /storage/v1/object[/public]/<bucket>/<name...>, or null if unsafe.
function objectPath(rest) {
  const parts = decodeURIComponent(rest).split('/').filter(Boolean);
  if (parts.length < 2 || parts.some((p) => p === '.' || p === '..' || p.includes('\0'))) return null;
  return { bucket: parts[0], name: parts.slice(1).join('/') };
}

async function storage(req, res, url, raw) {
  const route = url.pathname.replace(/^\/storage\/v1/, '');
  const pub = /^\/object\/public\/(.+)$/.exec(route);
  if (pub && (req.method === 'GET' || req.method === 'HEAD')) {
    const obj = objectPath(pub[1]);
    const row = obj && (await pool.query(
      `select o.content_type from storage.objects o join storage.buckets b on b.id = o.bucket_id
       where o.bucket_id = $1 and o.name = $2 and b.public`, [obj.bucket, obj.name])).rows[0];
    if (!row) return storageError(res, 404, 'not_found', 'Object not found');
    const file = await fs.promises.readFile(path.join(config.dataDir, 'storage', obj.bucket, obj.name));
    res.writeHead(200, { 'Content-Type': row.content_type, 'Content-Length': file.length, 'Cache-Control': 'max-age=3600' });
    return res.end(req.method === 'HEAD' ? undefined : file);
  }
  const upload = /^\/object\/(.+)$/.exec(route);
  if (!upload || (req.method !== 'POST' && req.method !== 'PUT')) return storageError(res, 404, 'not_found', 'Route not found');
  try {
    caller(req);
  } catch (err) {
    return storageError(res, 403, 'Unauthorized', err.message);
  }
  const obj = objectPath(upload[1]);
  if (!obj) return storageError(res, 400, 'InvalidKey', `Invalid key: ${upload[1]}`);
  const upsert = req.method === 'PUT' || String(req.headers['x-upsert']) === 'true';
  const contentType = req.headers['content-type'] || 'application/octet-stream';
  await pool.query('insert into storage.buckets (id) values ($1) on conflict do nothing', [obj.bucket]);
  const saved = await pool.query(
    `insert into storage.objects (bucket_id, name, content_type, size) values ($1, $2, $3, $4)
     on conflict (bucket_id, name) do update set content_type = excluded.content_type, size = excluded.size, updated_at = now()
       where $5::boolean
     returning id`, [obj.bucket, obj.name, contentType, raw.length, upsert]);
  if (!saved.rowCount) return storageError(res, 409, 'Duplicate', 'The resource already exists');
  const file = path.join(config.dataDir, 'storage', obj.bucket, obj.name);
  await fs.promises.mkdir(path.dirname(file), { recursive: true });
  await fs.promises.writeFile(file, raw);
  send(res, 200, { Key: `${obj.bucket}/${obj.name}`, Id: saved.rows[0].id });
}

async function functions(req, res, url, raw) {
  try {
    caller(req);
  } catch (err) {
    return send(res, 401, { code: 401, message: 'Invalid JWT' });
  }
  const name = url.pathname.replace(/^\/functions\/v1\//, '').replace(/\/+$/, '').replace(/-/g, '_');
  const fn = ((await catalog('functions', name)).functions.get(name) || [])
    .find((f) => f.args.length === 1 && f.args[0].udt === 'jsonb');
  if (req.method !== 'POST' || !fn) return send(res, 404, { code: 'NOT_FOUND', message: 'Requested function was not found' });
  let body;
  try {
    body = parseJson(raw) ?? {};
  } catch {
    return send(res, 400, { error: 'invalid JSON body' });
  }
  try {
    const result = await pool.query(`select public."${name}"($1::jsonb)::text as body`, [JSON.stringify(body)]);
    send(res, 200, result.rows[0].body ?? 'null');
  } catch (err) {
    if (!err.code) throw err;
    send(res, 400, { error: err.message });
  }
}

function hasApiKey(req, url, res) {
  const key = req.headers.apikey || url.searchParams.get('apikey');
  if (key === config.anonKey) return true;
  send(res, 401, { message: key ? 'Invalid API key' : 'No API key found in request' });
  return false;
}

async function route(req, res, raw) {
  const url = new URL(req.url, config.url);
  const p = url.pathname;
  if (p.startsWith('/auth/v1/')) {
    if (p !== '/auth/v1/authorize' && !hasApiKey(req, url, res)) return;
    let body;
    try {
      body = parseJson(raw);
    } catch {
      return send(res, 400, { code: 400, error_code: 'bad_json', msg: 'Could not parse request body as JSON' });
    }
    return auth.handle(req, res, url, body);
  }
  if (p.startsWith('/rest/v1/')) return hasApiKey(req, url, res) && rest.handle(req, res, url, raw);
  if (p.startsWith('/storage/v1/')) return storage(req, res, url, raw);
  if (p.startsWith('/functions/v1/')) return functions(req, res, url, raw);
  send(res, 404, { message: 'no Route matched with those values' });
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    route(req, res, Buffer.concat(chunks)).catch((err) => {
      console.error(`${req.method} ${req.url}:`, err);
      if (!res.headersSent) send(res, 500, { message: err.message });
    });
  });
});

(async () => {
  await catalog();
  await realtime.start(server);
  server.listen(config.port, config.host, () => console.log(`supabase stand-in listening on ${config.url}`));
})().catch((err) => {
  console.error(err);
  process.exit(1);
});
