// Stand-in for the Supabase server (auth/rest/storage/realtime/functions) for local runs and tests:
// the auth API (/auth/v1) as supabase-kt calls it. Sign-ups are confirmed at once and get a session.
// Users, sessions and refresh tokens live in the auth schema (stub.sql); passwords are scrypt hashes.
// Access tokens are HS256 JWTs. GET /authorize?provider=google stands in for Google sign-in: no
// Google is asked; it signs in (or creates) the account of the e-mail given as login_hint (or
// email), else of STUB_GOOGLE_EMAIL, named by full_name or the e-mail's local part, and redirects
// to redirect_to with the session in the fragment, as the implicit flow does.
'use strict';
const crypto = require('crypto');
const { config, pool, send, signJwt, verifyJwt, bearer } = require('./common');

const fail = (res, status, code, msg, extra = {}) => send(res, status, { code: status, error_code: code, msg, ...extra });

function hashPassword(password) {
  const salt = crypto.randomBytes(16);
  return `scrypt$${salt.toString('hex')}$${crypto.scryptSync(password, salt, 32).toString('hex')}`;
}

function checkPassword(password, stored) {
  const [, salt, hash] = String(stored || '').split('$');
  if (!salt || !hash) return false;
  const got = crypto.scryptSync(String(password), Buffer.from(salt, 'hex'), 32);
  return crypto.timingSafeEqual(got, Buffer.from(hash, 'hex'));
}

function userJson(u) {
  return {
    id: u.id,
    aud: 'authenticated',
    role: 'authenticated',
    email: u.email,
    email_confirmed_at: u.email_confirmed_at,
    phone: '',
    confirmed_at: u.email_confirmed_at,
    last_sign_in_at: u.last_sign_in_at,
    app_metadata: u.raw_app_meta_data,
    user_metadata: u.raw_user_meta_data,
    identities: [],
    created_at: u.created_at,
    updated_at: u.updated_at,
    is_anonymous: false,
  };
}

// New access and refresh tokens for the user, in a new session unless sessionId is given.
async function issueSession(db, user, method, sessionId) {
  if (!sessionId) {
    sessionId = (await db.query('insert into auth.sessions (user_id) values ($1) returning id', [user.id])).rows[0].id;
  }
  const refreshToken = crypto.randomBytes(16).toString('hex');
  await db.query('insert into auth.refresh_tokens (token, session_id, user_id) values ($1, $2, $3)',
    [refreshToken, sessionId, user.id]);
  const iat = Math.floor(Date.now() / 1000);
  const exp = iat + config.jwtExpiry;
  const accessToken = signJwt({
    aud: 'authenticated', exp, iat, iss: `${config.url}/auth/v1`, sub: user.id, email: user.email, phone: '',
    app_metadata: user.raw_app_meta_data, user_metadata: user.raw_user_meta_data, role: 'authenticated',
    aal: 'aal1', amr: [{ method, timestamp: iat }], session_id: sessionId, is_anonymous: false,
  });
  return {
    access_token: accessToken, token_type: 'bearer', expires_in: config.jwtExpiry, expires_at: exp,
    refresh_token: refreshToken, user: userJson(user),
  };
}

async function inTransaction(work) {
  const db = await pool.connect();
  try {
    await db.query('begin');
    const result = await work(db);
    await db.query('commit');
    return result;
  } catch (err) {
    await db.query('rollback');
    throw err;
  } finally {
    db.release();
  }
}

// The user and session of the request's bearer JWT, or null after answering with the error.
async function currentUser(req, res) {
  const token = bearer(req);
  if (!token) {
    fail(res, 401, 'no_authorization', 'This endpoint requires a Bearer token');
    return null;
  }
  let claims;
  try {
    claims = verifyJwt(token);
  } catch (err) {
    fail(res, 403, 'bad_jwt', `invalid JWT: unable to parse or verify signature, ${err.message}`);
    return null;
  }
  const session = await pool.query('select 1 from auth.sessions where id = $1 and user_id = $2', [claims.session_id, claims.sub]);
  if (!session.rowCount) {
    fail(res, 403, 'session_not_found', 'Session from session_id claim in JWT does not exist');
    return null;
  }
  const user = await pool.query('select * from auth.users where id = $1', [claims.sub]);
  return { user: user.rows[0], sessionId: claims.session_id };
}

async function signup(res, body) {
  const email = String(body.email || '').trim().toLowerCase();
  const password = String(body.password || '');
  if (!/^[^@\s]+@[^@\s]+$/.test(email)) return fail(res, 400, 'validation_failed', 'Unable to validate email address: invalid format');
  if (password.length < 6) {
    return fail(res, 422, 'weak_password', 'Password should be at least 6 characters.', { weak_password: { reasons: ['length'] } });
  }
  const session = await inTransaction(async (db) => {
    const meta = { ...(body.data || {}), email, email_verified: true, phone_verified: false };
    const ins = await db.query(
      `insert into auth.users (email, encrypted_password, raw_user_meta_data, raw_app_meta_data, last_sign_in_at)
       values ($1, $2, $3, $4, now()) on conflict (email) do nothing returning *`,
      [email, hashPassword(password), meta, { provider: 'email', providers: ['email'] }]);
    if (!ins.rowCount) return null;
    const user = ins.rows[0];
    user.raw_user_meta_data = { ...user.raw_user_meta_data, sub: user.id };
    await db.query('update auth.users set raw_user_meta_data = $2 where id = $1', [user.id, user.raw_user_meta_data]);
    return issueSession(db, user, 'password');
  });
  if (!session) return fail(res, 422, 'user_already_exists', 'User already registered');
  send(res, 200, session);
}

async function passwordGrant(res, body) {
  const email = String(body.email || '').trim().toLowerCase();
  const found = await pool.query('select * from auth.users where email = $1', [email]);
  const user = found.rows[0];
  if (!user || !checkPassword(body.password || '', user.encrypted_password)) {
    return fail(res, 400, 'invalid_credentials', 'Invalid login credentials');
  }
  const session = await inTransaction(async (db) => {
    const u = (await db.query('update auth.users set last_sign_in_at = now() where id = $1 returning *', [user.id])).rows[0];
    return issueSession(db, u, 'password');
  });
  send(res, 200, session);
}

// Rotates the refresh token within its session; a used or unknown token is refused.
async function refreshGrant(res, body) {
  const session = await inTransaction(async (db) => {
    const old = await db.query(
      'update auth.refresh_tokens set revoked = true where token = $1 and not revoked returning session_id, user_id',
      [String(body.refresh_token || '')]);
    if (!old.rowCount) return null;
    const user = (await db.query('select * from auth.users where id = $1', [old.rows[0].user_id])).rows[0];
    return issueSession(db, user, 'password', old.rows[0].session_id);
  });
  if (!session) return fail(res, 400, 'refresh_token_not_found', 'Invalid Refresh Token: Refresh Token Not Found');
  send(res, 200, session);
}

async function updateUser(req, res, body) {
  const me = await currentUser(req, res);
  if (!me) return;
  const u = me.user;
  const email = body.email ? String(body.email).trim().toLowerCase() : u.email;
  const password = body.password ? hashPassword(String(body.password)) : u.encrypted_password;
  const meta = body.data ? { ...u.raw_user_meta_data, ...body.data } : u.raw_user_meta_data;
  const updated = await pool.query(
    `update auth.users set email = $2, encrypted_password = $3, raw_user_meta_data = $4, updated_at = now()
     where id = $1 returning *`, [u.id, email, password, meta]);
  send(res, 200, userJson(updated.rows[0]));
}

async function logout(req, res, url) {
  const me = await currentUser(req, res);
  if (!me) return;
  const scope = url.searchParams.get('scope') || 'global';
  if (scope === 'local') await pool.query('delete from auth.sessions where id = $1', [me.sessionId]);
  else if (scope === 'others') await pool.query('delete from auth.sessions where user_id = $1 and id <> $2', [me.user.id, me.sessionId]);
  else await pool.query('delete from auth.sessions where user_id = $1', [me.user.id]);
  send(res, 204);
}

async function authorize(res, url) {
  const provider = url.searchParams.get('provider');
  if (provider !== 'google') return fail(res, 400, 'validation_failed', `Unsupported provider: Provider ${provider} is not enabled`);
  const redirectTo = url.searchParams.get('redirect_to') || config.url;
  const email = String(url.searchParams.get('login_hint') || url.searchParams.get('email') || config.googleEmail).trim().toLowerCase();
  const name = url.searchParams.get('full_name') || email.split('@')[0];
  const session = await inTransaction(async (db) => {
    const sub = crypto.createHash('sha256').update(email).digest('hex').slice(0, 21);
    const meta = { iss: 'https://accounts.google.com', sub, provider_id: sub, email, email_verified: true, phone_verified: false, name, full_name: name };
    const ins = await db.query(
      `insert into auth.users (email, raw_user_meta_data, raw_app_meta_data, last_sign_in_at)
       values ($1, $2, $3, now())
       on conflict (email) do update set last_sign_in_at = now(),
         raw_user_meta_data = excluded.raw_user_meta_data || auth.users.raw_user_meta_data,
         raw_app_meta_data = jsonb_set(auth.users.raw_app_meta_data, '{providers}',
           (select to_jsonb(array(select distinct p from jsonb_array_elements_text(
              coalesce(auth.users.raw_app_meta_data -> 'providers', '[]') || '["google"]') p))))
       returning *`,
      [email, meta, { provider: 'google', providers: ['google'] }]);
    return issueSession(db, ins.rows[0], 'oauth');
  });
  const fragment = ['access_token', 'expires_at', 'expires_in', 'refresh_token', 'token_type']
    .map((k) => `${k}=${encodeURIComponent(session[k])}`).join('&');
  send(res, 302, undefined, { Location: `${redirectTo}#${fragment}` });
}

async function handle(req, res, url, body) {
  const route = `${req.method} ${url.pathname.replace(/^\/auth\/v1/, '').replace(/\/+$/, '')}`;
  switch (route) {
    case 'POST /signup':
      return signup(res, body || {});
    case 'POST /token': {
      const grant = url.searchParams.get('grant_type');
      if (grant === 'password') return passwordGrant(res, body || {});
      if (grant === 'refresh_token') return refreshGrant(res, body || {});
      return fail(res, 400, 'validation_failed', 'unsupported_grant_type');
    }
    case 'GET /user': {
      const me = await currentUser(req, res);
      return me && send(res, 200, userJson(me.user));
    }
    case 'PUT /user':
      return updateUser(req, res, body || {});
    case 'POST /logout':
      return logout(req, res, url);
    case 'GET /authorize':
      return authorize(res, url);
    default:
      return send(res, 404, { code: 404, error_code: 'not_found', msg: 'Not Found' });
  }
}

module.exports = { handle };
