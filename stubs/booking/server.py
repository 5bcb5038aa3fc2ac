"""Stand-in for the booking server (app-api.php), which can't be had here; not part of the app.

Serves the two routes that the app calls, over TLS on 127.0.0.1:443, for the accounts in
accounts.json beside it. The JVM reaches it under the app's own host names through the hosts file
beside it and the trust store that this script makes at start in target/booking/ (password
"booking"), with a certificate made then and never committed.

- GET  ?route=mvp/bootstrap&miraDevice=<id>&timezone=<tz>: the account's snapshot, its times taken
  from this server's clock so that a reminder, the morning message, the daily summary and the
  access warning fall due a few minutes after a sync.
- POST ?route=mvp/mira/receipts {"items":[{"date","receipt","at"}]}: accepts the items whose
  receipt is that date's plan item's, which later bootstraps then show as shown.

The session token comes as Bearer and as X-BM-Session. No token, or one whose sign-in is still
pending, is 401 session_missing; a token it does not know is 401 session_invalid; a timezone that
is not a known zone is 400.
"""
import hashlib
import hmac
import json
import os
import secrets
import ssl
import subprocess
import threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse
from zoneinfo import ZoneInfo

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', '..', 'target', 'booking')
ACCOUNTS = {a['token']: a for a in json.load(open(os.path.join(HERE, 'accounts.json'), encoding='utf-8'))['accounts']}
SECRET = secrets.token_bytes(32)
SHOWN = {}  # account id -> {date: shownAt}
LOCK = threading.Lock()
DAY = 86_400_000


def iso(millis):
    return datetime.fromtimestamp(millis / 1000, timezone.utc).isoformat(timespec='milliseconds').replace('+00:00', 'Z')


def local(millis, zone):
    return datetime.fromtimestamp(millis / 1000, ZoneInfo(zone))


def receipt(account, date):
    return hmac.new(SECRET, f"{account['id']}:{date}".encode(), hashlib.sha256).hexdigest()[:32]


def bootstrap(account, device, zone):
    now = int(datetime.now(timezone.utc).timestamp() * 1000)
    home = account['preferences']['timezone']
    soon = local(now + 120_000, home).strftime('%H:%M')
    with LOCK:
        shown = dict(SHOWN.get(account['id'], {}))
    plan = []
    for day in range(3):
        at = now + 90_000 + day * DAY
        date = local(at, zone).date().isoformat()
        plan.append({'date': date, 'at': at, 'receipt': receipt(account, date),
                     'text': account['messages'][day % len(account['messages'])], 'shownAt': shown.get(date)})
    return {
        'user': {'id': account['id'], 'role': account['role']},
        'access': {'active': True, 'unlimited': False, 'status': 'active', 'until': iso(now + 2 * DAY + 300_000)},
        'programs': [{'id': p['id'], 'settings': {'connected': True, 'effectiveReminders': {
            'enabled': True, 'days': p['days'], 'times': [soon], 'timezone': home}}} for p in account['programs']],
        'workspacePreferences': account['preferences'],
        'dailySettings': {'enabled': True, 'timezone': home, 'time': local(now + 180_000, home).strftime('%H:%M')},
        'dailySummary': {'date': local(now, home).date().isoformat(), 'entries': account['summaryEntries']},
        'mira': {'preferences': {'enabled': True, 'thisDevice': device == account['miraDevice'], 'timezone': zone,
                                 'lockscreen': 'text'}, 'plan': plan, 'cacheUntil': now + 3 * DAY},
        'alerts': {'items': account['alerts']},
        'serverTime': iso(now),
    }


def receipts(account, items):
    accepted = []
    for item in items:
        date = str(item.get('date', ''))
        if hmac.compare_digest(str(item.get('receipt', '')), receipt(account, date)):
            with LOCK:
                SHOWN.setdefault(account['id'], {})[date] = iso(int(item.get('at') or 0))
            accepted.append(date)
    return {'accepted': accepted}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def account(self):
        bearer = self.headers.get('Authorization', '')
        token = self.headers.get('X-BM-Session') or (bearer[7:] if bearer.startswith('Bearer ') else '')
        account = ACCOUNTS.get(token)
        if not token or (account and account.get('signIn') == 'pending'):
            self.answer(401, {'reason': 'session_missing'})
        elif not account:
            self.answer(401, {'reason': 'session_invalid'})
        else:
            return account

    def do_GET(self):
        query = parse_qs(urlparse(self.path).query)
        if query.get('route') != ['mvp/bootstrap']:
            return self.answer(404, {'reason': 'route_unknown'})
        account = self.account()
        if not account:
            return
        zone = query.get('timezone', [''])[0]
        try:
            ZoneInfo(zone)
        except Exception:
            return self.answer(400, {'reason': 'timezone_invalid'})
        self.answer(200, bootstrap(account, query.get('miraDevice', [''])[0], zone))

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if parse_qs(urlparse(self.path).query).get('route') != ['mvp/mira/receipts']:
            return self.answer(404, {'reason': 'route_unknown'})
        account = self.account()
        if not account:
            return
        try:
            items = json.loads(body)['items']
        except Exception:
            return self.answer(400, {'reason': 'body_invalid'})
        self.answer(200, receipts(account, items))


def certificate():
    os.makedirs(OUT, exist_ok=True)
    key, cert, store = (os.path.join(OUT, name) for name in ('key.pem', 'cert.pem', 'truststore.p12'))
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-keyout', key, '-out', cert,
                    '-days', '7', '-subj', '/CN=app-service.example',
                    '-addext', 'subjectAltName=DNS:app-service.example,DNS:api.example'], check=True, capture_output=True)
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'booking', '-file', cert, '-keystore', store,
                    '-storetype', 'PKCS12', '-storepass', 'booking'], check=True, capture_output=True)
    return cert, key


if __name__ == '__main__':
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(*certificate())
    server = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print('booking stand-in on https://127.0.0.1:443', flush=True)
    server.serve_forever()
