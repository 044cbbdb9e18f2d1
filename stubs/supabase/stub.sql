-- Stand-in for the Supabase server (auth/rest/storage/realtime/functions) for local runs and tests:
-- the server's own tables (auth users and sessions, storage objects) and the change capture that feeds
-- realtime. Loaded after supabase/schema.sql.

create schema if not exists auth;

create table if not exists auth.users (
    id                 uuid primary key default gen_random_uuid(),
    email              text not null unique,
    encrypted_password text,
    raw_user_meta_data jsonb not null default '{}',
    raw_app_meta_data  jsonb not null default '{}',
    email_confirmed_at timestamptz default now(),
    last_sign_in_at    timestamptz,
    created_at         timestamptz not null default now(),
    updated_at         timestamptz not null default now()
);

create table if not exists auth.sessions (
    id         uuid primary key default gen_random_uuid(),
    user_id    uuid not null references auth.users (id) on delete cascade,
    created_at timestamptz not null default now()
);

create table if not exists auth.refresh_tokens (
    token      text primary key,
    session_id uuid not null references auth.sessions (id) on delete cascade,
    user_id    uuid not null references auth.users (id) on delete cascade,
    revoked    boolean not null default false,
    created_at timestamptz not null default now()
);

create schema if not exists storage;

create table if not exists storage.buckets (
    id         text primary key,
    public     boolean not null default true,
    created_at timestamptz not null default now()
);

create table if not exists storage.objects (
    id           uuid primary key default gen_random_uuid(),
    bucket_id    text not null references storage.buckets (id),
    name         text not null,
    content_type text not null,
    size         bigint not null,
    created_at   timestamptz not null default now(),
    updated_at   timestamptz not null default now(),
    unique (bucket_id, name)
);

-- Row changes of every table in the supabase_realtime publication are queued here and announced on
-- channel 'stub_realtime' with the queue id; the server reads, deletes and fans them out.
create schema if not exists realtime;

create table if not exists realtime.changes (
    id      bigint generated always as identity primary key,
    payload jsonb not null
);

create or replace function realtime.capture() returns trigger language plpgsql as $$
declare
    v_id bigint;
begin
    insert into realtime.changes (payload)
    values (jsonb_build_object(
        'type', tg_op, 'schema', tg_table_schema, 'table', tg_table_name,
        'commit_timestamp', to_char(now() at time zone 'UTC', 'YYYY-MM-DD"T"HH24:MI:SS.MS"Z"'),
        'record', case when tg_op <> 'DELETE' then to_jsonb(new) end,
        'old_record', case when tg_op <> 'INSERT' then to_jsonb(old) end))
    returning id into v_id;
    perform pg_notify('stub_realtime', v_id::text);
    return null;
end
$$;

do $$
declare
    t record;
begin
    for t in select schemaname, tablename from pg_publication_tables where pubname = 'supabase_realtime' loop
        execute format('drop trigger if exists stub_realtime on %I.%I', t.schemaname, t.tablename);
        execute format('create trigger stub_realtime after insert or update or delete on %I.%I '
                       'for each row execute function realtime.capture()', t.schemaname, t.tablename);
    end loop;
end
$$;
