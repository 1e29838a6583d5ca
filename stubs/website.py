#!/usr/bin/env python3
"""Stand-in for the community website's mobile API and its app update feed.

The mobile API is one POST endpoint (/mobile-api.php). The update feed is GET
/companion-release.php. There is also a tiny admin.php page that approves a pending app
connection. Use it for local runs and tests only. All state is kept in memory, seeded from
website-data.json next to this file, and is lost when the process exits.

Usage: python3 stubs/website.py [PORT]   (default 8765; 0 picks a free port; binds 127.0.0.1)
Stdout lines: "listening on <port>" once bound, "sign-in code for <username>: <8 digits>" for
sl_login_start and "push to <token>: <notification_id>" for every queued notification.
POST /recruitment.php (form fields) stands for the website's recruitment form.
"""
import hashlib, html, json, re, secrets, sys, threading, time, traceback, uuid
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit
from zoneinfo import available_timezones

DATA = json.loads(Path(__file__).with_name("website-data.json").read_text(encoding="utf-8"))
ACCOUNTS = {a["username"]: a for a in DATA["accounts"]}
CHARACTERS, EVENTS, REPORTS = DATA["characters"], DATA["events"], DATA["reports"]
TICKETS, IMS, APPLICATIONS = DATA["tickets"], DATA["ims"], DATA["applications"]
SESSIONS = {}       # session_id -> pending or approved app session
DEVICES = {}        # device_id -> push registration
NOTIFICATIONS = []  # queued pushes, oldest first
JOBS = {}           # job_id -> player correction
REQUESTS = {}       # (username, kind, request_id) -> earlier response, for idempotent retries
WORKER = {"last_run": datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ"), "result": "idle"}  # push_status details
LOCK = threading.Lock()
CAPS = ("admin", "reports", "players", "nexus_im", "recruitment", "events", "support")
ZONES = available_timezones() | {"UTC"}
TICKET_STATUSES = ("open", "waiting", "resolved", "closed")
STATS = {"level": "level", "experience": "experience", "credits": "credits", "hp": "hp_current", "shield": "shield_current"}
OPS = {}

class Refuse(Exception):
    """Refuse(status, error): answered as that HTTP status with {"ok": false, "error": error}."""

def need(condition, status, error):
    if not condition:
        raise Refuse(status, error)

def op(name, cap=None, public=False):
    def register(fn):
        OPS[name] = (fn, cap, public)
        return fn
    return register

# ---- input helpers ---------------------------------------------------------------------------

def text(b, key, limit, required=True, chars=False):
    """A trimmed string field; limit counts UTF-8 bytes unless chars is set."""
    value = b.get(key)
    value = "" if value is None else value
    need(isinstance(value, str), 422, f"{key} must be text.")
    value = value.strip()
    need(value or not required, 422, f"{key} is required.")
    need((len(value) if chars else len(value.encode("utf-8"))) <= limit, 422, f"{key} is too long (limit {limit}).")
    return value

def integer(b, key, lo, hi, default=None):
    value = b.get(key, default)
    if (isinstance(value, str) and re.fullmatch(r"-?\d{1,12}", value.strip())) or (isinstance(value, float) and value.is_integer()):
        value = int(value)
    need(isinstance(value, int) and not isinstance(value, bool) and lo <= value <= hi, 422, f"{key} must be a whole number from {lo} to {hi}.")
    return value

def flag(b, key):
    value = b.get(key, False)
    need(isinstance(value, bool), 422, f"{key} must be true or false.")
    return value

def valid_uuid(value):
    try:
        return isinstance(value, str) and str(uuid.UUID(value)) == value.lower()
    except ValueError:
        return False

def proof_hash(b):
    value = b.get("proof_hash")
    need(isinstance(value, str) and re.fullmatch(r"[0-9a-fA-F]{64}", value), 422, "proof_hash must be a SHA-256 hex digest.")
    return value.lower()

def sha(value):
    return hashlib.sha256(value.encode("utf-8")).hexdigest()

def now_sql(fmt="%Y-%m-%d %H:%M:%S"):
    return datetime.now(timezone.utc).strftime(fmt)

# ---- identity and sign-in --------------------------------------------------------------------

def identity(acct):
    return {"name": acct["name"], "username": acct["username"], "avatar_uuid": acct["avatar_uuid"], "role": acct["role"],
            "capabilities": {k: bool(acct["capabilities"].get(k)) for k in CAPS}}

def is_staff(acct):
    return acct["role"] in ("owner", "admin") or bool(acct["capabilities"].get("support"))

def new_session(kind, b, **extra):
    sid = str(uuid.uuid4())
    SESSIONS[sid] = {"id": sid, "kind": kind, "proof_hash": proof_hash(b), "device_label": text(b, "device_label", 100, False, True),
                     "approved": False, "revoked": False, "username": None, "user_code": None, "code": None, **extra}
    return SESSIONS[sid]

def proven_session(b):
    """The session named by session_id whose proof matches, approved or not."""
    sid, proof = b.get("session_id"), b.get("proof")
    s = SESSIONS.get(sid) if isinstance(sid, str) else None
    need(s and not s["revoked"] and isinstance(proof, str) and secrets.compare_digest(sha(proof), s["proof_hash"]), 401,
         "Unknown session or wrong proof. Connect again.")
    return s

@op("connect", public=True)
def connect(b):
    code = "".join(secrets.choice("ABCDEFGHJKLMNPQRSTUVWXYZ23456789") for _ in range(6))
    s = new_session("connect", b, user_code=f"{code[:3]}-{code[3:]}")
    print(f"connection {s['id']} pending, user code {s['user_code']}", flush=True)
    return {"session_id": s["id"], "user_code": s["user_code"]}

@op("poll", public=True)
def poll(b):
    s = proven_session(b)
    return {"approved": True, **identity(ACCOUNTS[s["username"]])} if s["approved"] else {"approved": False}

@op("sl_login_start", public=True)
def sl_login_start(b):
    name = text(b, "username", 64).lower().replace(" ", ".")
    need(name in ACCOUNTS, 422, "Unknown Second Life username")
    s = new_session("sl_code", b, username=name, code=f"{secrets.randbelow(10 ** 8):08d}")
    print(f"sign-in code for {name}: {s['code']}", flush=True)
    return {"session_id": s["id"], "message": "A sign-in code was sent to you in Second Life."}

@op("sl_login_verify", public=True)
def sl_login_verify(b):
    s = proven_session(b)
    need(s["kind"] == "sl_code", 422, "This connection does not use a sign-in code.")
    code = b.get("code")
    need(isinstance(code, str) and s["code"] and secrets.compare_digest(code.strip(), s["code"]), 422, "That sign-in code is not correct.")
    s.update(approved=True, code=None)
    return {"approved": True, **identity(ACCOUNTS[s["username"]])}

@op("profile")
def profile(b, acct, s):
    return identity(acct)

@op("logout")
def logout(b, acct, s):
    s["revoked"] = True
    for device in DEVICES.values():
        if device["session_id"] == s["id"]:
            device.update(enabled=False, token="")
    return {"message": "Signed out."}

@op("radio_ticket")
def radio_ticket(b, acct, s):
    return {"ticket": secrets.token_urlsafe(24), "expires_epoch": int(time.time()) + 300}

# ---- characters and community ----------------------------------------------------------------

def characters_of(acct):
    return sorted((c for c in CHARACTERS if c["owner"] == acct["username"]), key=lambda c: c["slot"])

@op("my_characters")
def my_characters(b, acct, s):
    chars = [{k: v for k, v in c.items() if k not in ("owner", "supplies")} for c in characters_of(acct)]
    return {"registered": bool(chars), "characters": chars,
            "message": "" if chars else "No RPG characters are registered to this account yet."}

@op("bank_preferences")
def bank_preferences(b, acct, s):
    pid = text(b, "profile_id", 64)
    char = next((c for c in CHARACTERS if c["character_id"] == pid), None)
    need(char, 422, "Unknown character.")
    need(char["owner"] == acct["username"], 403, "That character belongs to another account.")
    source = text(b, "source", 40)
    need(re.fullmatch(r"[a-z_]+", source), 422, "source must be 'default' or an override name.")
    percent = integer(b, "percent", 0, 100)
    if source == "default":
        char["bank"]["percent"] = percent
    else:
        char["bank"]["overrides"][source] = percent
    return {"profile_id": pid, "percent": char["bank"]["percent"], "overrides": char["bank"]["overrides"]}

@op("roman_activity")
def roman_activity(b, acct, s):
    flag(b, "eligibility_only")
    eligible = bool(acct.get("roman"))
    view = eligible and (acct["role"] in ("owner", "admin") or bool(acct["capabilities"].get("admin")))
    members = []
    for m in DATA["roman_members"] if eligible else []:
        row = {"name": m["name"]}
        if m.get("presence") in ("huntingdon", "bull", "elsewhere"):
            row["presence"] = m["presence"]
        if view:
            row["active_days"] = m["active_days"]
        members.append(row)
    return {"profile": {"name": acct["name"], "avatar_uuid": acct["avatar_uuid"], "role": acct["role"], "roman_citizen": eligible},
            "eligible": eligible, "can_view_activity": view, "members": members}

@op("events")
def events(b, acct, s):
    return {"events": sorted(EVENTS, key=lambda e: e["starts_at"])}

@op("save_event", cap="events")
def save_event(b, acct, s):
    title, description = text(b, "title", 160, chars=True), text(b, "description", 4000, chars=True)
    location, zone = text(b, "location", 160, False, True), text(b, "timezone", 64)
    need(zone in ZONES, 422, "Unknown timezone.")
    try:
        start = datetime.fromisoformat(text(b, "starts_at", 40))
    except ValueError:
        start = None
    need(start and start.tzinfo and 2026 <= start.year <= 2100, 422, "starts_at must be an ISO date-time with offset between 2026 and 2100.")
    eid = b.get("event_id") or None
    if eid is None:
        numbers = [int(e["event_id"][3:]) for e in EVENTS if re.fullmatch(r"ev-\d+", e["event_id"])]
        eid = f"ev-{max(numbers or [0]) + 1}"
        event = {"event_id": eid, "status": "published", "revision": 0}
        EVENTS.append(event)
    else:
        event = next((e for e in EVENTS if e["event_id"] == eid), None)
        need(event, 422, "Unknown event_id.")
    event.update(title=title, description=description, location=location, timezone=zone,
                 starts_at=start.astimezone(timezone.utc).strftime("%Y-%m-%d %H:%M:%S"), revision=event["revision"] + 1)
    notify(None, "events", "event", eid)
    return {"event_id": eid, "revision": event["revision"]}

# ---- reports ---------------------------------------------------------------------------------

@op("reports", cap="reports")
def reports(b, acct, s):
    return {"reports": [{k: v for k, v in r.items() if k not in ("details", "group_title")} for r in REPORTS]}

@op("report", cap="reports")
def report(b, acct, s):
    rid = integer(b, "id", 1, 10 ** 9)
    r = next((r for r in REPORTS if r["id"] == rid), None)
    need(r, 404, "Report not found.")
    out = {k: v for k, v in r.items() if k != "details"}
    return {"report": {**out, "details_json": json.dumps(r["details"], ensure_ascii=False)}}

# ---- player administration -------------------------------------------------------------------

def target(b, acct, editing=False):
    uid = b.get("target_uuid")
    need(valid_uuid(uid), 422, "target_uuid must be an avatar UUID.")
    a = next((a for a in ACCOUNTS.values() if a["avatar_uuid"] == uid.lower()), None)
    need(a, 404, "Player not found.")
    need(not editing or acct["role"] == "owner" or a is not acct, 403, "Administrators cannot modify their own RPG account.")
    return a

def paged(rows, b, label):
    offset = integer(b, "offset", 0, 1000, 0)
    part = rows[offset:offset + 10]
    tail = f"{label} {offset + 1}-{offset + len(part)} of {len(rows)}" if part else f"No {label.lower()} at offset {offset} ({len(rows)} in total)."
    return {"lines": part + [tail]}

def parse_command(command):
    m = re.fullmatch(r"(add|remove)\s+(\d{1,5})\s+([A-Za-z][A-Za-z '-]{0,59})", command, re.I)
    if m and int(m[2]) > 0:
        return ["item", m[3].strip(), int(m[2]) * (1 if m[1].lower() == "add" else -1)]
    m = re.fullmatch(r"set\s+(level|experience|credits|hp|shield)\s+(\d{1,7})", command, re.I)
    if m:
        return ["stat", STATS[m[1].lower()], int(m[2])]
    raise Refuse(422, "Unrecognised command. Use: add <qty> <item>, remove <qty> <item>, or set <level|experience|credits|hp|shield> <value>.")

def plan(char, change):
    """(label, before, after) for a change on a character; 422 when it cannot apply."""
    kind, key, value = change
    if kind == "item":
        item = next((i for i in char["inventory"] if i["item_name"].lower() == key.lower()), None)
        before = item["quantity"] if item else 0
        need(before + value >= 0, 422, f"{char['character_name']} holds only {before} {key}.")
        return (item["item_name"] if item else key), before, before + value
    limit = {"hp_current": "hp_max", "shield_current": "shield_max"}.get(key)
    need(not limit or value <= char["state"][limit], 422, f"{key} cannot exceed {limit}.")
    return key, char["state"][key], value

def apply_change(char, change, label, after):
    if change[0] == "stat":
        char["state"][change[1]] = after
        return
    item = next((i for i in char["inventory"] if i["item_name"].lower() == label.lower()), None)
    if item is None:
        key = label.lower().replace(" ", "_")
        item = {"item_name": label, "quantity": 0, "quality": 1, "credit_cost": 0, "total_credit_value": 0, "icon_id": key, "item_key": key}
        char["inventory"].append(item)
    item.update(quantity=after, total_credit_value=after * item["credit_cost"])
    if after == 0:
        char["inventory"].remove(item)

def job_view(job):
    return {k: job[k] for k in ("job_id", "target_uuid", "status", "lines", "before", "after")}

@op("player", cap="players")
def player(b, acct, s):
    action = b.get("action")
    if action == "lookup":
        q = text(b, "query", 100).lower().replace(" ", ".")
        found = [a for a in ACCOUNTS.values() if q in (a["username"], a["avatar_uuid"])]
        out = {"matches": [{"avatar_uuid": a["avatar_uuid"], "display_name": a["name"], "username": a["username"]} for a in found]}
        if len(found) == 1:
            out["revision"] = str(found[0]["revision"])
        return out
    if action in ("stats", "inventory", "supplies", "history"):
        a = target(b, acct)
        chars = characters_of(a)
        if action == "inventory":
            return paged([f"{c['character_name']}: {i['item_name']} ×{i['quantity']} (quality {i['quality']}, {i['total_credit_value']} credits)"
                          for c in chars for i in c["inventory"]], b, "Items")
        if action == "supplies":
            return paged([f"{c['character_name']}: {k} {v}" for c in chars for k, v in c.get("supplies", {}).items()], b, "Supplies")
        if action == "history":
            return paged(list(reversed(a["history"])), b, "Entries")
        lines = [f"{a['name']} ({a['username']})", f"Access: {a['access']} · revision {a['revision']}"]
        for c in chars:
            st = c["state"]
            lines += [f"{c['character_name']} (slot {c['slot']})", f"Level {st['level']} · XP {st['experience']} · Credits {st['credits']}",
                      f"HP {st['hp_current']} / {st['hp_max']}", f"Shield {st['shield_current']} / {st['shield_max']}"]
        return {"lines": lines if chars else lines + ["No RPG characters."]}
    if action == "preview":
        a = target(b, acct, editing=True)
        jid = b.get("job_id")
        need(valid_uuid(jid), 422, "job_id must be a UUID.")
        command = text(b, "command", 200)
        if jid.lower() in JOBS:  # a retried preview of the same correction is answered again
            job = JOBS[jid.lower()]
            need(job["actor"] == acct["username"] and job["target_uuid"] == a["avatar_uuid"] and job["command"] == command, 409,
                 "That job ID is already used by another correction.")
            return job_view(job)
        chars = characters_of(a)
        need(chars, 422, "That player has no RPG character.")
        change = parse_command(command)
        label, before, after = plan(chars[0], change)
        job = {"job_id": jid.lower(), "target_uuid": a["avatar_uuid"], "actor": acct["username"], "command": command, "change": change,
               "character_id": chars[0]["character_id"], "status": "previewed", "before": {label: before}, "after": {label: after},
               "lines": [f"Preview for {chars[0]['character_name']} ({a['name']})", f"{label}: {before} → {after}", "Confirm to apply, or cancel."]}
        JOBS[job["job_id"]] = job
        return job_view(job)
    if action in ("job", "confirm", "cancel"):
        jid = b.get("job_id")
        need(valid_uuid(jid), 422, "job_id must be a UUID.")
        job = JOBS.get(jid.lower())
        need(job, 404, "No correction with that job ID.")
        need(job["actor"] == acct["username"], 403, "This correction belongs to another administrator.")
        if action == "confirm" and job["status"] == "previewed":
            char = next(c for c in CHARACTERS if c["character_id"] == job["character_id"])
            try:
                label, before, after = plan(char, job["change"])
            except Refuse:
                raise Refuse(409, "The character changed since the preview. Cancel and preview again.")
            apply_change(char, job["change"], label, after)
            owner = ACCOUNTS[char["owner"]]
            owner["revision"] += 1
            owner["history"].append(f"{now_sql()} Correction by {acct['name']}: {label} {before} → {after}")
            job.update(status="completed", before={label: before}, after={label: after},
                       lines=[f"Completed for {char['character_name']}", f"{label}: {before} → {after}"])
            notify(acct["username"], "jobs", "job", job["job_id"])
        elif action == "confirm":
            need(job["status"] == "completed", 409, "This correction was cancelled and cannot be confirmed.")
        elif action == "cancel" and job["status"] == "previewed":
            job.update(status="cancelled", lines=["Correction cancelled. Nothing was changed."])
        elif action == "cancel":
            need(job["status"] == "cancelled", 409, "This correction is already completed and cannot be cancelled.")
        return job_view(job)
    raise Refuse(422, "Unknown player action.")

@op("access", cap="players")
def access(b, acct, s):
    a = target(b, acct, editing=True)
    verb = b.get("verb")
    need(verb in ("suspend", "restore", "ban"), 422, "verb must be suspend, restore or ban.")
    reason = text(b, "reason", 500)
    hours = integer(b, "hours", 1, 720) if verb == "suspend" else None
    revision = b.get("revision")
    need(isinstance(revision, (str, int)) and not isinstance(revision, bool) and str(revision).strip(), 422, "revision is required.")
    need(str(revision).strip() == str(a["revision"]), 409, "This player changed since you inspected them. Refresh and try again.")
    until = (datetime.now(timezone.utc) + timedelta(hours=hours or 0)).strftime("%Y-%m-%d %H:%M:%S")
    a["access"] = {"suspend": f"suspended until {until} UTC", "restore": "active", "ban": "banned"}[verb]
    a["revision"] += 1
    a["history"].append(f"{now_sql()} Access {verb} by {acct['name']}: {reason}")
    return {"lines": [f"{a['name']}: access is now {a['access']}.", f"Reason: {reason}", f"Revision {a['revision']}"], "revision": str(a["revision"])}

# ---- support ---------------------------------------------------------------------------------

def ticket_for(b, acct):
    tid = b.get("ticket_id")
    tid = str(tid) if isinstance(tid, int) and not isinstance(tid, bool) else tid
    need(isinstance(tid, str) and tid.strip(), 422, "ticket_id is required.")
    t = next((t for t in TICKETS if t["ticket_id"] == tid.strip()), None)
    need(t, 404, "Ticket not found.")
    need(t["owner"] == acct["username"] or is_staff(acct), 403, "This ticket belongs to another account.")
    return t

def ticket_summary(t):
    return {k: t[k] for k in ("ticket_id", "subject", "reference", "status", "category")}

@op("support_list")
def support_list(b, acct, s):
    staff = is_staff(acct)
    queue = flag(b, "staff_queue") and staff
    page = integer(b, "page", 0, 10000, 0)
    rows = [t for t in TICKETS if (t["status"] in ("open", "waiting") if queue else t["owner"] == acct["username"])]
    rows.sort(key=lambda t: (t["posts"][-1]["created_at"], int(t["ticket_id"])), reverse=True)
    return {"tickets": [ticket_summary(t) for t in rows[page * 5:page * 5 + 5]], "staff": staff, "page": page, "more": len(rows) > page * 5 + 5}

@op("support_ticket")
def support_ticket(b, acct, s):
    t, staff = ticket_for(b, acct), is_staff(acct)
    page = integer(b, "message_page", 0, 10000, 0)
    posts = [p for p in t["posts"] if staff or not p["internal_note"]]
    end = max(0, len(posts) - page * 10)  # page 0 holds the newest ten posts, shown oldest first
    return {"ticket": {**ticket_summary(t), "revision": t["revision"]}, "posts": posts[max(0, end - 10):end],
            "message_page": page, "more": end > 10, "staff": staff}

@op("support_create")
def support_create(b, acct, s):
    key = (acct["username"], "create", text(b, "request_id", 100))
    if key in REQUESTS:
        return REQUESTS[key]
    subject, body = text(b, "subject", 160), text(b, "body", 6000)
    email = text(b, "email", 190, required=False)
    need(not email or re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email), 422, "email is not a valid address.")
    category = text(b, "category", 32, required=False) or "general"
    need(category in ("general", "account", "app", "bug"), 422, "category must be general, account, app or bug.")
    tid = str(max([int(t["ticket_id"]) for t in TICKETS] or [1000]) + 1)
    TICKETS.append({"ticket_id": tid, "owner": acct["username"], "subject": subject, "reference": f"HP-{tid}", "category": category,
                    "status": "open", "email": email, "revision": 1,
                    "posts": [{"author_name": acct["name"], "created_at": now_sql(), "body": body, "internal_note": 0}]})
    REQUESTS[key] = {"ticket_id": tid, "message": f"Ticket HP-{tid} saved. Replies will appear here."}
    return REQUESTS[key]

@op("support_reply")
def support_reply(b, acct, s):
    t, staff = ticket_for(b, acct), is_staff(acct)
    key = (acct["username"], "reply", text(b, "request_id", 100))
    if key in REQUESTS:
        return REQUESTS[key]
    need(integer(b, "revision", 0, 10 ** 9) == t["revision"], 409, "This ticket changed since you opened it. Refresh and try again.")
    body = text(b, "body", 6000)
    status = text(b, "status", 20, required=False) or t["status"]
    need(status in TICKET_STATUSES, 422, "status must be open, waiting, resolved or closed.")
    internal = flag(b, "internal_note") and staff
    t["posts"].append({"author_name": acct["name"], "created_at": now_sql(), "body": body, "internal_note": int(internal)})
    t["status"], t["revision"] = status, t["revision"] + 1
    if not internal and acct["username"] != t["owner"]:
        notify(t["owner"], "tickets", "support", t["ticket_id"])
    REQUESTS[key] = {"message": "Private staff note saved." if internal else "Reply sent.", "revision": t["revision"]}
    return REQUESTS[key]

# ---- push notifications ----------------------------------------------------------------------

def device_id(b):
    value = b.get("device_id")
    need(valid_uuid(value), 422, "device_id must be a UUID.")
    return value.lower()

def my_device(b, acct):
    d = DEVICES.get(device_id(b))
    return d if d and d["username"] == acct["username"] and d["enabled"] and d["expires_epoch"] > time.time() else None

def queue(did, kind, subject_id):
    d = DEVICES[did]
    n = {"notification_id": str(uuid.uuid4()), "device_id": did, "username": d["username"], "kind": kind,
         "subject_id": str(subject_id), "created_at": now_sql("%Y-%m-%dT%H:%M:%SZ"), "acknowledged": False}
    NOTIFICATIONS.append(n)
    WORKER.update(last_run=n["created_at"], result=f"sent {kind} notification")
    print(f"push to {d['token']}: {n['notification_id']}", flush=True)
    return n

def notify(username, pref, kind, subject_id):
    """Queue a push to every live device of username (or of everyone) that opted into pref."""
    for did, d in DEVICES.items():
        if d["enabled"] and d[pref] and d["expires_epoch"] > time.time() and username in (None, d["username"]):
            queue(did, kind, subject_id)

def notification_for(b, acct):
    did, nid = device_id(b), b.get("notification_id")
    n = next((n for n in NOTIFICATIONS if n["notification_id"] == nid and n["device_id"] == did and n["username"] == acct["username"]), None)
    need(n, 404, "Notification not found.")
    return n

@op("push_status")
def push_status(b, acct, s):
    return {"configured": True, "device_enabled": my_device(b, acct) is not None, "support_available": True,
            "worker_last_run": WORKER["last_run"], "worker_result": WORKER["result"],
            "setup_message": "Stand-in sender: pushes are printed to the website stub's console."}

@op("push_register")
def push_register(b, acct, s):
    did, token = device_id(b), text(b, "token", 4096)
    prefs = {k: flag(b, k) for k in ("reports", "events", "jobs", "tickets")}
    prefs["reports"] &= bool(acct["capabilities"].get("reports"))
    prefs["jobs"] &= bool(acct["capabilities"].get("players"))
    DEVICES[did] = {"username": acct["username"], "session_id": s["id"], "token": token, "enabled": True, **prefs,
                    "reminder_minutes": integer(b, "reminder_minutes", 0, 1440, 0), "expires_epoch": int(time.time()) + 30 * 86400}
    return {"expires_epoch": DEVICES[did]["expires_epoch"], "support_available": True}

@op("push_disable")
def push_disable(b, acct, s):
    d = DEVICES.get(device_id(b))
    if d and d["username"] == acct["username"]:
        d.update(enabled=False, token="")
    return {"device_enabled": False}

@op("push_test")
def push_test(b, acct, s):
    need(my_device(b, acct), 422, "Notifications aren't enabled for this phone.")
    return {"notification_id": queue(device_id(b), "test", "")["notification_id"]}

@op("push_inbox")
def push_inbox(b, acct, s):
    did = device_id(b)
    rows = [n for n in NOTIFICATIONS if n["device_id"] == did and n["username"] == acct["username"]][::-1][:50]
    return {"notifications": [{k: n[k] for k in ("notification_id", "kind", "created_at")} for n in rows]}

@op("push_get")
def push_get(b, acct, s):
    n = notification_for(b, acct)
    return {k: n[k] for k in ("notification_id", "kind", "subject_id", "acknowledged", "created_at")}

@op("push_ack")
def push_ack(b, acct, s):
    n = notification_for(b, acct)
    n["acknowledged"] = True
    return {"notification_id": n["notification_id"], "acknowledged": True}

@op("push_token")
def push_token(b, acct, s):
    d = my_device(b, acct)
    need(d, 422, "This phone is not registered for notifications.")
    d.update(token=text(b, "token", 4096), expires_epoch=int(time.time()) + 30 * 86400)
    return {"expires_epoch": d["expires_epoch"]}

# ---- RomanNexus IMs and recruitment ----------------------------------------------------------

@op("admin_im_list", cap="nexus_im")
def admin_im_list(b, acct, s):
    before = b.get("before")
    need(before is None or (isinstance(before, int) and not isinstance(before, bool)), 422, "before must be null or a message id.")
    rows = sorted((m for m in IMS if before is None or m["id"] < before), key=lambda m: m["id"], reverse=True)
    page = [{k: m[k] for k in ("id", "sender_name", "received_at", "message")} for m in rows[:5]]
    return {"messages": page, "ims": page, "more": len(rows) > 5}

@op("admin_im_reply", cap="nexus_im")
def admin_im_reply(b, acct, s):
    mid = integer(b, "id", 1, 10 ** 12)
    m = next((m for m in IMS if m["id"] == mid), None)
    need(m, 404, "Message not found.")
    reply = text(b, "message", 900)
    m.setdefault("replies", []).append({"sender_name": acct["name"], "sent_at": int(time.time()), "message": reply})
    print(f"RomanNexus reply to {m['sender_name']}: {reply}", flush=True)
    return {"id": mid, "sent": True}

@op("admin_recruitment", cap="recruitment")
def admin_recruitment(b, acct, s):
    aid = integer(b, "id", 0, 10 ** 12, 0)
    if aid == 0:
        return {"applications": [{k: a[k] for k in ("id", "status", "submitted_at")} for a in APPLICATIONS]}
    a = next((a for a in APPLICATIONS if a["id"] == aid), None)
    need(a, 404, "Application not found.")
    return {"application": {k: a[k] for k in ("id", "status", "submitted_at")}, "fields": a["fields"]}

# ---- HTTP ------------------------------------------------------------------------------------

def handle_api(b):
    need(isinstance(b, dict), 400, "The request body must be a JSON object.")
    need(b.get("protocol") == 2 and not isinstance(b.get("protocol"), bool), 400, "Unsupported protocol version.")
    entry = OPS.get(b.get("operation")) if isinstance(b.get("operation"), str) else None
    need(entry, 400, "Unknown operation.")
    fn, cap, public = entry
    if public:
        return fn(b)
    s = proven_session(b)
    need(s["approved"], 401, "This connection is not approved yet.")
    acct = ACCOUNTS[s["username"]]
    need(not cap or acct["capabilities"].get(cap), 403, "Your account does not have permission for this.")
    return fn(b, acct, s)

def admin_page(query, form):
    """admin.php?action=mobile-pair&request=<session_id>: GET shows the code, POST approves."""
    q = parse_qs(query)
    s = SESSIONS.get(q.get("request", [""])[0])
    if q.get("action") != ["mobile-pair"] or not s or s["kind"] != "connect" or s["revoked"]:
        return 404, "Not found", "<p>Unknown or expired connection request.</p>"
    if form is None:
        if s["approved"]:
            return 200, "Approved", f"<p>Already approved as {html.escape(s['username'])}.</p>"
        options = "".join(f'<option value="{html.escape(u)}">{html.escape(a["name"])} ({html.escape(u)})</option>' for u, a in ACCOUNTS.items())
        return 200, "Approve app connection", (
            f"<h1>Approve app connection</h1><p>Device: {html.escape(s['device_label'])}</p>"
            f"<p>Code shown in the app: <strong>{html.escape(s['user_code'])}</strong></p>"
            f'<form method="post" action="?{html.escape(query)}"><label>Account <select name="username">{options}</select></label> '
            f'<button type="submit">Approve</button></form>')
    username = form.get("username", [""])[0].strip().lower()
    if username not in ACCOUNTS:
        return 422, "Unknown account", "<p>Unknown account username.</p>"
    if s["approved"]:
        return 409, "Already approved", f"<p>Already approved as {html.escape(s['username'])}.</p>"
    s.update(approved=True, username=username)
    print(f"connection {s['id']} approved as {username}", flush=True)
    return 200, "Approved", f"<h1>Approved</h1><p>The app is signed in as {html.escape(ACCOUNTS[username]['name'])}.</p>"

def recruitment_form(form):
    """recruitment.php: the website's public application form; recruiters opted into event alerts get a push."""
    a = {"id": max(a["id"] for a in APPLICATIONS) + 1, "status": "new", "submitted_at": now_sql(),
         "fields": [[k.replace("_", " ").capitalize(), v[0]] for k, v in form.items()]}
    APPLICATIONS.append(a)
    for username, acct in ACCOUNTS.items():
        if acct["capabilities"].get("recruitment"):
            notify(username, "events", "recruitment", a["id"])
    return 200, "Application received", f"<p>Application #{a['id']} received.</p>"

class Handler(BaseHTTPRequestHandler):
    server_version = "WebsiteStub/1"

    def send(self, status, data, ctype):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, status, value):
        self.send(status, json.dumps(value, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def send_html(self, status, title, body):
        page = f"<!doctype html><html><head><meta charset=utf-8><title>{html.escape(title)}</title></head><body>{body}</body></html>"
        self.send(status, page.encode("utf-8"), "text/html; charset=utf-8")

    def do_GET(self):
        url = urlsplit(self.path)
        name = url.path.rsplit("/", 1)[-1].removesuffix(".php")  # any leading prefix and ".php" are optional
        if name == "companion-release":
            return self.send_json(200, {"schema_version": 1, "available": True, **DATA["release"]})
        if name == "admin":
            with LOCK:
                return self.send_html(*admin_page(url.query, None))
        self.send_json(404, {"ok": False, "error": "Not found."})

    def do_POST(self):
        url = urlsplit(self.path)
        name = url.path.rsplit("/", 1)[-1].removesuffix(".php")  # any leading prefix and ".php" are optional
        length = int(self.headers.get("Content-Length") or 0)
        if length > 256 * 1024:
            return self.send_json(413, {"ok": False, "error": "Request body is too large."})
        raw = self.rfile.read(length).decode("utf-8", "replace")
        if name == "admin":
            with LOCK:
                return self.send_html(*admin_page(url.query, parse_qs(raw)))
        if name == "recruitment":
            with LOCK:
                return self.send_html(*recruitment_form(parse_qs(raw)))
        if name != "mobile-api":
            return self.send_json(404, {"ok": False, "error": "Not found."})
        try:
            body = json.loads(raw)
        except ValueError:
            return self.send_json(400, {"ok": False, "error": "The request body is not valid JSON."})
        with LOCK:
            try:
                status, answer = 200, {"ok": True, **handle_api(body)}
            except Refuse as refusal:
                status, answer = refusal.args[0], {"ok": False, "error": refusal.args[1]}
            except Exception:
                traceback.print_exc()
                status, answer = 500, {"ok": False, "error": "The website stub failed on this request."}
            data = json.dumps(answer, ensure_ascii=False).encode("utf-8")  # serialised under the lock
        self.send(status, data, "application/json; charset=utf-8")

def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"listening on {server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()

if __name__ == "__main__":
    main()
