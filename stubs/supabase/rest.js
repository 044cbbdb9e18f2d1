// Stand-in for the Supabase server (auth/rest/storage/realtime/functions) for local runs and tests:
// the PostgREST part (/rest/v1) that supabase-kt uses. Tables: GET with select, the filters
// eq/neq/gt/gte/lt/lte/like/ilike/is/in (with not.), or=(...)/and=(...) nested, order, limit/offset
// or a Range header, Prefer count=exact; POST insert or upsert (on_conflict, resolution, missing=default,
// columns); PATCH and DELETE with filters; Prefer return=representation|minimal and the single-object
// Accept header. RPC: POST /rpc/<function> with named arguments. Names are checked against the catalog,
// values are query parameters cast to the column's type; the literal "now()" means the current time
// in timestamp columns. JSON is built by PostgreSQL, as PostgREST does.
'use strict';
const { pool, send, parseJson, caller, catalog, ident, toParam } = require('./common');

class RestError extends Error {
  constructor(status, code, message, details = null, hint = null) {
    super(message);
    Object.assign(this, { status, code, details, hint });
  }
}

// HTTP status for a PostgreSQL error, as PostgREST maps SQLSTATEs.
function pgStatus(code = '') {
  if (code === '23503' || code === '23505') return 409;
  if (code === '25006') return 405;
  if (code === '42883' || code === '42P01') return 404;
  if (code === '42501') return 403;
  if (code === 'P0001') return 400;
  if (/^(08|53)/.test(code)) return 503;
  if (/^(09|0L|0P|2D|38|39|3B|40|54|55|57|58|F0|HV|P0|XX)/.test(code)) return 500;
  return 400;
}

function column(rel, name) {
  const col = rel.cols.get(name);
  if (!col) throw new RestError(400, '42703', `column ${rel.name}.${name} does not exist`);
  return col;
}

// Splits a,b,(c,d),"e,f" at the top-level commas.
function splitTop(s) {
  const out = [];
  let depth = 0, quoted = false, cur = '';
  for (let i = 0; i < s.length; i++) {
    const ch = s[i];
    if (quoted) {
      cur += ch;
      if (ch === '\\') cur += s[++i] ?? '';
      else if (ch === '"') quoted = false;
    } else if (ch === ',' && depth === 0) {
      out.push(cur);
      cur = '';
    } else {
      if (ch === '"') quoted = true;
      else if (ch === '(') depth++;
      else if (ch === ')') depth--;
      cur += ch;
    }
  }
  out.push(cur);
  return out;
}

const unquote = (v) => (v.length >= 2 && v[0] === '"' && v.endsWith('"') ? v.slice(1, -1).replace(/\\(.)/g, '$1') : v);
const filterValue = (v, col) => (v === 'now()' && col.cat === 'D' ? 'now' : v);
const OPS = { eq: '=', neq: '<>', gt: '>', gte: '>=', lt: '<', lte: '<=', like: 'LIKE', ilike: 'ILIKE' };

// One filter "[not.]op.value" on a column; values inside logic trees may be double-quoted.
function condition(rel, name, expr, P, inLogic) {
  const col = column(rel, name);
  const negated = expr.startsWith('not.');
  if (negated) expr = expr.slice(4);
  const dot = expr.indexOf('.');
  const op = dot < 0 ? expr : expr.slice(0, dot);
  const raw = dot < 0 ? '' : expr.slice(dot + 1);
  let sql;
  if (op === 'like' || op === 'ilike') {
    sql = `${ident(name)}::text ${OPS[op]} ${P((inLogic ? unquote(raw) : raw).replace(/\*/g, '%'))}`;
  } else if (OPS[op]) {
    sql = `${ident(name)} ${OPS[op]} ${P(filterValue(inLogic ? unquote(raw) : raw, col))}::${col.type}`;
  } else if (op === 'is') {
    const word = { null: 'NULL', true: 'TRUE', false: 'FALSE', unknown: 'UNKNOWN' }[raw.toLowerCase()];
    if (!word) throw new RestError(400, 'PGRST100', `"failed to parse filter (${expr})" (line 1, column 4)`);
    sql = `${ident(name)} IS ${word}`;
  } else if (op === 'in' && /^\(.*\)$/s.test(raw)) {
    const items = raw.length > 2 ? splitTop(raw.slice(1, -1)).map((v) => filterValue(unquote(v), col)) : [];
    sql = `${ident(name)} = ANY (${P(items)}::${col.type}[])`;
  } else {
    throw new RestError(400, 'PGRST100', `"failed to parse filter (${expr})" (line 1, column 1)`);
  }
  return negated ? `NOT (${sql})` : sql;
}

// or=(a.eq.1,and(b.eq.2,c.eq.3)) and the like.
function logic(rel, op, negated, body, P) {
  if (!/^\(.+\)$/s.test(body)) throw new RestError(400, 'PGRST100', `"failed to parse logic tree (${body})" (line 1, column 1)`);
  const parts = splitTop(body.slice(1, -1)).map((item) => {
    const nested = /^(not\.)?(and|or)(\(.*\))$/s.exec(item);
    if (nested) return logic(rel, nested[2], !!nested[1], nested[3], P);
    const dot = item.indexOf('.');
    if (dot < 1) throw new RestError(400, 'PGRST100', `"failed to parse logic tree (${body})" (line 1, column 1)`);
    return condition(rel, item.slice(0, dot), item.slice(dot + 1), P, true);
  });
  const sql = `(${parts.join(op === 'or' ? ' OR ' : ' AND ')})`;
  return negated ? `NOT ${sql}` : sql;
}

const RESERVED = new Set(['select', 'order', 'limit', 'offset', 'on_conflict', 'columns', 'apikey']);

function where(rel, params, P) {
  const conds = [];
  for (const [key, value] of params) {
    if (RESERVED.has(key)) continue;
    const m = /^(not\.)?(and|or)$/.exec(key);
    conds.push(m ? logic(rel, m[2], !!m[1], value, P) : condition(rel, key, value, P, false));
  }
  return conds.length ? ` WHERE ${conds.join(' AND ')}` : '';
}

function selectList(rel, select) {
  if (!select || select === '*') return '*';
  return select.split(',').map((item) => {
    const [alias, name] = item.includes(':') ? item.split(':') : [null, item];
    if (name === '*') return '*';
    column(rel, name);
    return alias ? `${ident(name)} AS ${ident(alias)}` : ident(name);
  }).join(', ');
}

function orderBy(rel, order) {
  if (!order) return '';
  return ` ORDER BY ${order.split(',').map((term) => {
    const [name, ...mods] = term.split('.');
    column(rel, name);
    const words = { asc: 'ASC', desc: 'DESC', nullsfirst: 'NULLS FIRST', nullslast: 'NULLS LAST' };
    return [ident(name), ...mods.map((m) => {
      if (!words[m]) throw new RestError(400, 'PGRST100', `"failed to parse order (${term})" (line 1, column 1)`);
      return words[m];
    })].join(' ');
  }).join(', ')}`;
}

function count(value, name) {
  if (!/^\d+$/.test(value)) throw new RestError(400, 'PGRST100', `"failed to parse ${name} (${value})"`);
  return Number(value);
}

function preferences(req) {
  const prefer = {};
  for (const item of String(req.headers.prefer || '').split(',')) {
    const [k, v] = item.trim().split('=');
    if (k) prefer[k] = v;
  }
  return prefer;
}

const wantsObject = (req) => String(req.headers.accept || '').includes('application/vnd.pgrst.object+json');

// Answers with the rows JSON (array, or one object for the single-object Accept header).
function reply(req, res, status, rows, n, headers = {}) {
  if (!wantsObject(req)) return send(res, status, rows, headers);
  if (n !== 1) {
    return send(res, 406, { code: 'PGRST116', details: `The result contains ${n} rows`, hint: null,
      message: 'JSON object requested, multiple (or no) rows returned' });
  }
  send(res, status, JSON.stringify(JSON.parse(rows)[0]), headers);
}

async function read(req, res, rel, params) {
  const vals = [];
  const P = (v) => (vals.push(v), `$${vals.length}`);
  const from = ` FROM public.${ident(rel.name)}${where(rel, params, P)}`;
  let offset = params.has('offset') ? count(params.get('offset'), 'offset') : 0;
  let limit = params.has('limit') ? count(params.get('limit'), 'limit') : null;
  const range = /^(\d+)-(\d*)$/.exec(String(req.headers.range || ''));
  if (range) {
    offset = Number(range[1]);
    if (range[2]) limit = Math.min(limit ?? Infinity, Number(range[2]) - offset + 1);
  }
  const page = `${limit !== null ? ` LIMIT ${limit}` : ''}${offset ? ` OFFSET ${offset}` : ''}`;
  const sql = `SELECT coalesce(json_agg(_t), '[]')::text AS body, count(*)::int AS n
               FROM (SELECT ${selectList(rel, params.get('select'))}${from}${orderBy(rel, params.get('order'))}${page}) _t`;
  const { body, n } = (await pool.query(sql, vals)).rows[0];
  let total = '*';
  if (preferences(req).count === 'exact') total = (await pool.query(`SELECT count(*)::int AS c${from}`, vals)).rows[0].c;
  const headers = { 'Content-Range': n ? `${offset}-${offset + n - 1}/${total}` : `*/${total}` };
  if (req.method === 'HEAD') return send(res, 200, undefined, headers);
  reply(req, res, 200, body, n, headers);
}

// Runs an INSERT/UPDATE/DELETE ... RETURNING * and answers like PostgREST.
async function write(req, res, rel, params, sql, vals, status) {
  const prefer = preferences(req);
  const { body, n } = (await pool.query(
    `WITH _r AS (${sql} RETURNING *)
     SELECT coalesce(json_agg(_t), '[]')::text AS body, count(*)::int AS n FROM (SELECT ${selectList(rel, params.get('select'))} FROM _r) _t`,
    vals)).rows[0];
  if (prefer.return === 'representation') return reply(req, res, status, body, n);
  send(res, status === 201 ? 201 : 204);
}

// A write that touches no row.
function nothing(req, res, status) {
  if (preferences(req).return === 'representation') return reply(req, res, status, '[]', 0);
  send(res, status === 201 ? 201 : 204);
}

function checkColumns(rel, names) {
  for (const name of names) {
    if (!rel.cols.has(name)) throw new RestError(400, 'PGRST204', `Could not find the '${name}' column of '${rel.name}' in the schema cache`);
  }
}

async function insert(req, res, rel, params, body) {
  if (body === null || typeof body !== 'object') throw new RestError(400, 'PGRST102', 'Empty or invalid json');
  const rows = Array.isArray(body) ? body : [body];
  if (!rows.length) return nothing(req, res, 201);
  if (rows.some((r) => r === null || typeof r !== 'object' || Array.isArray(r))) throw new RestError(400, 'PGRST102', 'All object keys must match');
  const cols = params.has('columns') ? params.get('columns').split(',') : [...new Set(rows.flatMap(Object.keys))];
  checkColumns(rel, cols);
  const prefer = preferences(req);
  const vals = [];
  const P = (v) => (vals.push(v), `$${vals.length}`);
  const missing = prefer.missing === 'default' ? 'DEFAULT' : 'NULL';
  let sql = `INSERT INTO public.${ident(rel.name)}`;
  if (cols.length) {
    sql += ` (${cols.map(ident).join(', ')}) VALUES ${rows.map((r) => `(${cols.map((c) => {
      const col = rel.cols.get(c);
      return c in r ? `${P(toParam(r[c], col))}::${col.type}` : missing;
    }).join(', ')})`).join(', ')}`;
  } else {
    sql += ' DEFAULT VALUES';
  }
  if (prefer.resolution === 'merge-duplicates' || prefer.resolution === 'ignore-duplicates') {
    const target = params.has('on_conflict') ? params.get('on_conflict').split(',') : rel.pk;
    checkColumns(rel, target);
    if (!target.length) throw new RestError(400, '42P10', 'there is no unique or exclusion constraint matching the ON CONFLICT specification');
    sql += ` ON CONFLICT (${target.map(ident).join(', ')}) `;
    sql += prefer.resolution === 'ignore-duplicates' || !cols.length ? 'DO NOTHING'
      : `DO UPDATE SET ${cols.map((c) => `${ident(c)} = EXCLUDED.${ident(c)}`).join(', ')}`;
  }
  return write(req, res, rel, params, sql, vals, 201);
}

async function update(req, res, rel, params, body) {
  if (body === null || typeof body !== 'object' || Array.isArray(body)) throw new RestError(400, 'PGRST102', 'Empty or invalid json');
  const cols = Object.keys(body);
  checkColumns(rel, cols);
  const vals = [];
  const P = (v) => (vals.push(v), `$${vals.length}`);
  if (!cols.length) return nothing(req, res, 200);
  const set = cols.map((c) => {
    const col = rel.cols.get(c);
    return `${ident(c)} = ${P(toParam(body[c], col))}::${col.type}`;
  }).join(', ');
  return write(req, res, rel, params, `UPDATE public.${ident(rel.name)} SET ${set}${where(rel, params, P)}`, vals, 200);
}

async function remove(req, res, rel, params) {
  const vals = [];
  const P = (v) => (vals.push(v), `$${vals.length}`);
  return write(req, res, rel, params, `DELETE FROM public.${ident(rel.name)}${where(rel, params, P)}`, vals, 200);
}

// Calls a public function with named arguments and answers with its result like PostgREST.
async function rpc(req, res, name, body) {
  const args = body ?? {};
  if (typeof args !== 'object' || Array.isArray(args)) throw new RestError(400, 'PGRST102', 'Empty or invalid json');
  const keys = Object.keys(args);
  const fn = ((await catalog('functions', name)).functions.get(name) || []).find((f) =>
    keys.every((k) => f.args.some((a) => a.name === k)) &&
    f.args.slice(0, f.args.length - f.ndefaults).every((a) => keys.includes(a.name)));
  if (!fn) {
    throw new RestError(404, 'PGRST202', `Could not find the function public.${name}(${keys.join(', ')}) in the schema cache`);
  }
  const vals = [];
  const call = `public.${ident(name)}(${keys.map((k) => {
    const arg = fn.args.find((a) => a.name === k);
    vals.push(toParam(args[k], arg));
    return `${ident(k)} => $${vals.length}::${arg.type}`;
  }).join(', ')})`;
  if (fn.rettype === 'void') {
    await pool.query(`SELECT ${call}`, vals);
    return send(res, 204);
  }
  const sql = fn.retset ? `SELECT coalesce(json_agg(_t), '[]')::text AS body FROM ${call} _t`
    : `SELECT to_json(_t)::text AS body FROM ${call} _t`;
  send(res, 200, (await pool.query(sql, vals)).rows[0].body);
}

async function handle(req, res, url, raw) {
  try {
    try {
      caller(req);
    } catch (err) {
      throw new RestError(401, err.expired ? 'PGRST303' : 'PGRST301', err.message);
    }
    const body = parseJson(raw);
    const profile = req.headers['accept-profile'] || req.headers['content-profile'];
    if (profile && profile !== 'public') throw new RestError(406, 'PGRST106', 'The schema must be one of the following: public');
    const path = decodeURIComponent(url.pathname.replace(/^\/rest\/v1\/?/, '').replace(/\/+$/, ''));
    const rpcName = /^rpc\/(.+)$/.exec(path);
    if (rpcName) {
      if (req.method !== 'POST') throw new RestError(405, 'PGRST101', 'Only POST is supported for functions here');
      return await rpc(req, res, rpcName[1], body);
    }
    const rel = (await catalog('relations', path)).relations.get(path);
    if (!rel) throw new RestError(404, 'PGRST205', `Could not find the table 'public.${path}' in the schema cache`);
    const params = url.searchParams;
    switch (req.method) {
      case 'GET':
      case 'HEAD': return await read(req, res, rel, params);
      case 'POST': return await insert(req, res, rel, params, body);
      case 'PATCH': return await update(req, res, rel, params, body);
      case 'DELETE': return await remove(req, res, rel, params);
      default: throw new RestError(405, 'PGRST117', `Unsupported HTTP method: ${req.method}`);
    }
  } catch (err) {
    if (err instanceof RestError) {
      return send(res, err.status, { code: err.code, details: err.details, hint: err.hint, message: err.message });
    }
    if (err.badJson) return send(res, 400, { code: 'PGRST102', details: null, hint: null, message: 'Empty or invalid json' });
    if (!err.code) throw err;
    send(res, pgStatus(err.code), { code: err.code, details: err.detail ?? null, hint: err.hint ?? null, message: err.message });
  }
}

module.exports = { handle, splitTop, unquote };
