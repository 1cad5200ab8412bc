#!/usr/bin/env python3
"""Backend replacement for the app's server (which can't be had here), written for this project
from the app's own requests (src/main/java/com/norbevia/es21/JSON_POST.java); it keeps its state
in memory and starts again from data.json each time.

Serves POST /es21/app/<name>.php (url-encoded forms; multipart for re_send / re_re_send) with JSON
answers computed from the loaded data and the requests taken so far, and GET /es21/<path> for the
images in img/ (as /es21/img/<name>) and uploaded reply images. Errors are plain-text 400/404.
The same handler and state also answer https on 127.0.0.1:443, with the self-signed certificate
for app.example kept here (app.example.pem / .key; truststore.p12 holds it for the tests' JVM).
Each push_set.php call is appended as one JSON line to the --push-log file, where tests read it.
Start from the repo root: python3 stubs/backend/backend.py [--port N] [--push-log FILE]
(default 127.0.0.1:80, no log)
"""
import json, os, re, ssl, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PAGE = 10
TLS_PORT = 443
# noview_count.php field -> board type
NOVIEW = {'word': 'W', 'divide': 'D', 'prayer': 'P', 'menu4': 'M4', 'menu5': 'M5', 'menu6': 'M6',
          'menu7': 'M7', 'menu8': 'M8', 'menu9': 'M9', 'menu10': 'M10'}


class Fail(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code = code


def now():
    return time.strftime('%Y-%m-%d %H:%M:%S')


class State:
    def __init__(self):
        with open(os.path.join(HERE, 'data.json'), encoding='utf-8') as f:
            data = json.load(f)
        self.boards = {}   # type -> {index: item}; item['likes'] is a set of device ids
        for t, items in data['boards'].items():
            self.boards[t] = {it['index']: dict(it, likes=set(it.get('likes', [])),
                                                replies=[dict(r, re_re=list(r.get('re_re', [])))
                                                         for r in it.get('replies', [])])
                              for it in items}
        self.notices, self.apps = data['notices'], data['recommend_apps']
        self.files = {}    # path under /es21/ -> bytes (data images, then uploads)
        for name in os.listdir(os.path.join(HERE, 'img')):
            with open(os.path.join(HERE, 'img', name), 'rb') as f:
                self.files['img/' + name] = f.read()
        self.next_id = 1 + max([int(r['re_index']) for b in self.boards.values()
                                for it in b.values() for r in it['replies']] or [0])
        self.push = {}     # device_id -> push settings
        self.push_log = None
        self.lock = threading.Lock()

    # ---- helpers -------------------------------------------------------------------------
    def board(self, f):
        t = need(f, 'type')
        if t not in self.boards:
            raise Fail(404, 'unknown board type %r' % t)
        return self.boards[t]

    def item(self, f, key):
        b, i = self.board(f), need(f, key)
        if i not in b:
            raise Fail(404, 'unknown item index %r' % i)
        return b[i]

    def reply(self, it, f):
        r_i = need(f, 're_index')
        for r in it['replies']:
            if r['re_index'] == r_i:
                return r
        raise Fail(404, 'unknown reply %r' % r_i)

    def detail(self, it, device):
        return {'img': it['img'], 'title': it['title'], 'content': it['content'],
                'store_url': it['store_url'], 'like_count': len(it['likes']),
                'share_count': it['share_count'], 'like_yn': int(device in it['likes'])}

    def re_list(self, it):
        rows = sorted(it['replies'], key=lambda r: (r['re_creation'], int(r['re_index'])), reverse=True)
        return {'List': [{k: r[k] for k in ('re_index', 're_writer', 're_content', 're_creation', 're_img')}
                         | {'re_re_count': str(len(r['re_re']))} for r in rows]}

    def upload(self, f, name):
        if f.get('img'):
            self.files[name] = f['img']
            return name
        return ''

    # ---- endpoints -----------------------------------------------------------------------
    def list(self, f):
        b, sort = self.board(f), need(f, 'sort')
        try:
            page = int(need(f, 'page'))
        except ValueError:
            raise Fail(400, 'bad page')
        if page < 1 or sort not in ('T', 'P'):
            raise Fail(400, 'bad page or sort')
        rows = sorted(b.values(), key=lambda it: it['creation'], reverse=True)
        if sort == 'P':   # stable sort keeps newest-first among equal like counts
            rows.sort(key=lambda it: len(it['likes']), reverse=True)
        rows = rows[(page - 1) * PAGE: page * PAGE]
        return {'Count': len(b), 'List': [
            {k: it[k] for k in ('index', 'img', 'title', 'content', 'creation')}
            | {'share_count': str(it['share_count']), 'like_count': str(len(it['likes']))} for it in rows]}

    def list_detail(self, f):
        return self.detail(self.item(f, 'index'), need(f, 'device_id'))

    def like_click(self, f):
        it, dev, yn = self.item(f, 'index'), need(f, 'device_id'), need(f, 'like_yn')
        if yn == 'Y':
            it['likes'].add(dev)
        elif yn == 'N':
            it['likes'].discard(dev)
        else:
            raise Fail(400, 'like_yn must be Y or N')
        return self.detail(it, dev)

    def share_send(self, f):
        it = self.item(f, 'board_index')
        it['share_count'] += 1
        return {'share_count': it['share_count']}

    def re_list_php(self, f):
        return self.re_list(self.item(f, 'board_index'))

    def re_send(self, f):
        it = self.item(f, 'board_index')
        writer, content = need(f, 're_writer'), need(f, 're_content')
        n = str(self.next_id)
        self.next_id += 1
        it['replies'].append({'re_index': n, 're_writer': writer, 're_content': content,
                              're_creation': now(), 're_img': self.upload(f, 'upload/re_%s.png' % n),
                              're_re': []})
        return self.re_list(it)

    def re_re_list(self, f):
        r = self.reply(self.item(f, 'board_index'), f)
        return {'List': list(r['re_re'])}   # oldest first, like a conversation

    def re_re_send(self, f):
        r = self.reply(self.item(f, 'board_index'), f)
        writer, content = need(f, 're_writer'), need(f, 're_content')
        name = 'upload/rere_%s_%d.png' % (r['re_index'], len(r['re_re']) + 1)
        r['re_re'].append({'re_re_writer': writer, 're_re_content': content,
                           're_re_creation': now(), 're_re_img': self.upload(f, name)})
        return {'List': list(r['re_re'])}

    def notice_list(self, f):
        return {'List': self.notices}

    def recommend_app_list(self, f):
        return {'List': self.apps}

    def noview_count(self, f):
        # an empty (or absent) value means the board was never seen: all its items count
        return {'Count': sum(1 for field, t in NOVIEW.items() for it in self.boards[t].values()
                             if it['creation'] > f.get(field, ''))}

    def push_set(self, f):
        self.push[need(f, 'device_id')] = {k: need(f, k) for k in ('push_yn', 'push_id', 'package')}
        if self.push_log:
            os.makedirs(os.path.dirname(self.push_log), exist_ok=True)   # again, in case target/ was cleaned
            with open(self.push_log, 'a', encoding='utf-8') as log:
                log.write(json.dumps(dict(self.push[f['device_id']], device_id=f['device_id'])) + '\n')
        return {'result': 'ok'}


ENDPOINTS = {'list': State.list, 'list_detail': State.list_detail, 'like_click': State.like_click,
             'share_send': State.share_send, 're_list': State.re_list_php, 're_send': State.re_send,
             're_re_list': State.re_re_list, 're_re_send': State.re_re_send,
             'notice_list': State.notice_list, 'recommend_app_list': State.recommend_app_list,
             'noview_count': State.noview_count, 'push_set': State.push_set}


def need(f, key):
    if key not in f:
        raise Fail(400, 'missing field %r' % key)
    return f[key]


def parse_multipart(body, ctype):
    """Text parts -> str, file parts -> bytes (content kept exactly)."""
    m = re.search(r'boundary="?([^";]+)"?', ctype)
    if not m:
        raise Fail(400, 'multipart without boundary')
    fields = {}
    # each delimiter is CRLF--boundary; the CRLF before the first one is missing, so add it
    for part in (b'\r\n' + body).split(b'\r\n--' + m.group(1).encode())[1:]:
        if part.startswith(b'--'):
            break   # closing delimiter
        head, _, content = part[2:].partition(b'\r\n\r\n')
        disp = re.search(r'(?im)^content-disposition:(.*)$', head.decode('utf-8', 'replace'))
        params = dict(re.findall(r'(\w+)="([^"]*)"', disp.group(1) if disp else ''))
        if 'name' in params:
            fields[params['name']] = content if 'filename' in params else content.decode('utf-8')
    return fields


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'   # keep-alive, and answers Expect: 100-continue
    state = None

    def log_message(self, fmt, *args):
        sys.stderr.write('backend: %s\n' % (fmt % args))

    def send(self, code, body, ctype):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def fail(self, code, msg):
        self.send(code, (msg + '\n').encode(), 'text/plain; charset=utf-8')

    def read_body(self):
        if 'chunked' in self.headers.get('Transfer-Encoding', '').lower():
            # HttpClient streams the image part (InputStreamBody has no length) this way
            out = b''
            while True:
                size = int(self.rfile.readline().split(b';')[0].strip(), 16)
                if size == 0:
                    while self.rfile.readline() not in (b'\r\n', b'\n', b''):
                        pass   # trailers
                    return out
                out += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def do_GET(self):
        path = unquote(urlsplit(self.path).path)
        with self.state.lock:
            data = self.state.files.get(path[len('/es21/'):]) if path.startswith('/es21/') else None
        if data is None:
            return self.fail(404, 'not found: ' + path)
        self.send(200, data, 'image/png')

    def do_POST(self):
        body = self.read_body()
        m = re.fullmatch(r'/es21/app/(\w+)\.php', urlsplit(self.path).path)
        if not m or m.group(1) not in ENDPOINTS:
            return self.fail(404, 'no such page: ' + self.path)
        ctype = self.headers.get('Content-Type', '')
        try:
            if ctype.lower().startswith('multipart/form-data'):
                form = parse_multipart(body, ctype)
            else:
                form = {k: v[0] for k, v in parse_qs(body.decode('utf-8'), keep_blank_values=True).items()}
            with self.state.lock:
                answer = ENDPOINTS[m.group(1)](self.state, form)
        except Fail as e:
            return self.fail(e.code, str(e))
        except (ValueError, UnicodeDecodeError) as e:
            return self.fail(400, 'bad request: %s' % e)
        self.send(200, json.dumps(answer, ensure_ascii=False).encode('utf-8'),
                  'application/json; charset=utf-8')


def main():
    port = int(sys.argv[sys.argv.index('--port') + 1]) if '--port' in sys.argv else 80
    Handler.state = State()
    if '--push-log' in sys.argv:
        Handler.state.push_log = os.path.abspath(sys.argv[sys.argv.index('--push-log') + 1])
        os.makedirs(os.path.dirname(Handler.state.push_log), exist_ok=True)
        open(Handler.state.push_log, 'w').close()
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    server.daemon_threads = True
    tls = ThreadingHTTPServer(('127.0.0.1', TLS_PORT), Handler)
    tls.daemon_threads = True
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, 'app.example.pem'), os.path.join(HERE, 'app.example.key'))
    tls.socket = context.wrap_socket(tls.socket, server_side=True)
    threading.Thread(target=tls.serve_forever, daemon=True).start()
    sys.stderr.write('backend: listening on 127.0.0.1:%d and (https) 127.0.0.1:%d\n' % (port, TLS_PORT))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
