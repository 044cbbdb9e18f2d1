// Stand-in for the Supabase server (auth/rest/storage/realtime/functions) for local runs and tests:
// settings, the database pool, HS256 JWTs, the catalog of the public schema and small HTTP helpers.
'use strict';
const crypto = require('crypto');
const path = require('path');
const { Pool } = require('pg');

const config = {
  host: '127.0.0.1',
  port: Number(process.env.STUB_PORT || 54321),
  anonKey: process.env.STUB_ANON_KEY || 'dallalin-local-anon-key',
  jwtSecret: process.env.STUB_JWT_SECRET || 'dallalin-local-jwt-secret',
  jwtExpiry: Number(process.env.STUB_JWT_EXPIRY || 3600),
  dataDir: process.env.STUB_DATA_DIR || path.join(__dirname, '.data'),
  googleEmail: process.env.STUB_GOOGLE_EMAIL || 'google.user@dallalin.test',
};
config.url = `http://${config.host}:${config.port}`;

// Connection settings come from PGHOST, PGPORT, PGUSER and PGDATABASE.
const pool = new Pool();

function send(res, status, body, headers = {}) {
  if (body === undefined) {
    res.writeHead(status, headers);
    return res.end();
  }
  const text = typeof body === 'string' ? body : JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', ...headers });
  res.end(text);
}

function parseJson(buf) {
  if (!buf.length) return undefined;
  try {
    return JSON.parse(buf.toString('utf8'));
  } catch {
    const err = new Error('invalid JSON body');
    err.badJson = true;
    throw err;
  }
}

function signJwt(claims) {
  const part = (o) => Buffer.from(JSON.stringify(o)).toString('base64url');
  const head = `${part({ alg: 'HS256', typ: 'JWT' })}.${part(claims)}`;
  return `${head}.${crypto.createHmac('sha256', config.jwtSecret).update(head).digest('base64url')}`;
}

// Returns the claims of a valid token; throws an Error whose `expired` is set for an expired one.
function verifyJwt(token) {
  const [h, p, s] = String(token).split('.');
  if (!h || !p || !s) throw new Error('invalid JWT: token is malformed');
  const want = crypto.createHmac('sha256', config.jwtSecret).update(`${h}.${p}`).digest();
  const got = Buffer.from(s, 'base64url');
  if (got.length !== want.length || !crypto.timingSafeEqual(got, want)) throw new Error('invalid JWT: signature is invalid');
  const claims = JSON.parse(Buffer.from(p, 'base64url').toString('utf8'));
  if (claims.exp && claims.exp < Date.now() / 1000) {
    const err = new Error('JWT expired');
    err.expired = true;
    throw err;
  }
  return claims;
}

function bearer(req) {
  const m = /^Bearer\s+(.+)$/i.exec(req.headers.authorization || '');
  return m ? m[1].trim() : null;
}

// The caller's role: the anon key (or no token) is 'anon', a valid user JWT its claims; throws otherwise.
function caller(req) {
  const token = bearer(req);
  if (!token || token === config.anonKey) return { role: 'anon' };
  return verifyJwt(token);
}

// Relations, primary keys and functions of the public schema, read from pg_catalog.
let catalogCache = null;

async function loadCatalog() {
  const cols = await pool.query(`
    select c.relname as rel, c.relkind as kind, a.attname as col, format_type(a.atttypid, a.atttypmod) as type,
           t.typname as udt, t.typcategory as cat
    from pg_class c
    join pg_namespace n on n.oid = c.relnamespace
    join pg_attribute a on a.attrelid = c.oid and a.attnum > 0 and not a.attisdropped
    join pg_type t on t.oid = a.atttypid
    where n.nspname = 'public' and c.relkind in ('r', 'v', 'm', 'p', 'f')
    order by c.relname, a.attnum`);
  const pks = await pool.query(`
    select c.relname as rel, a.attname as col
    from pg_index i
    join pg_class c on c.oid = i.indrelid
    join pg_namespace n on n.oid = c.relnamespace
    join pg_attribute a on a.attrelid = c.oid and a.attnum = any (i.indkey)
    where n.nspname = 'public' and i.indisprimary`);
  const fns = await pool.query(`
    select p.proname as name, p.proretset as retset, format_type(p.prorettype, null) as rettype,
           p.pronargdefaults as ndefaults,
           coalesce((select json_agg(json_build_object('name', a.name, 'type', format_type(a.type, null),
                                                       'udt', t.typname, 'cat', t.typcategory) order by a.ord)
                     from unnest(coalesce(p.proallargtypes, p.proargtypes::oid[]), p.proargnames,
                                 coalesce(p.proargmodes, array_fill('i'::"char", array[p.pronargs::int])))
                          with ordinality as a (type, name, mode, ord)
                     join pg_type t on t.oid = a.type
                     where a.mode in ('i', 'b', 'v')), '[]') as args
    from pg_proc p join pg_namespace n on n.oid = p.pronamespace
    where n.nspname = 'public' and p.prokind = 'f'`);
  const relations = new Map();
  for (const r of cols.rows) {
    if (!relations.has(r.rel)) relations.set(r.rel, { name: r.rel, kind: r.kind, cols: new Map(), pk: [] });
    relations.get(r.rel).cols.set(r.col, { name: r.col, type: r.type, udt: r.udt, cat: r.cat });
  }
  for (const r of pks.rows) relations.get(r.rel)?.pk.push(r.col);
  const functions = new Map();
  for (const f of fns.rows) {
    if (!functions.has(f.name)) functions.set(f.name, []);
    functions.get(f.name).push(f);
  }
  catalogCache = { relations, functions };
  return catalogCache;
}

// The cached catalog, read again when a name is missing (the schema may have changed).
async function catalog(kind, name) {
  let cat = catalogCache || (await loadCatalog());
  if (kind && !cat[kind].has(name)) cat = await loadCatalog();
  return cat;
}

const ident = (name) => `"${String(name).replace(/"/g, '""')}"`;

// A JSON value as a query parameter for a column or argument of the given type.
function toParam(value, col) {
  if (value === null || value === undefined) return null;
  if (col.udt === 'json' || col.udt === 'jsonb') return JSON.stringify(value);
  if (value === 'now()' && col.cat === 'D') return 'now';
  if (Array.isArray(value) && col.cat === 'A') return value;
  if (typeof value === 'object') return JSON.stringify(value);
  return String(value);
}

module.exports = { config, pool, send, parseJson, signJwt, verifyJwt, bearer, caller, catalog, ident, toParam };
