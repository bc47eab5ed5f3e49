#!/usr/bin/env python3
"""Stand-in for RenvoRo's site, which these machines cannot reach: the mobile API of ../shared/API.md
under https://streaming.example/api/mobile/, the media it links to, and the DNS-over-HTTPS resolver
that AppNetwork asks (answering 127.0.0.1 for the names served here). It serves HTTPS on
127.0.0.1:443 with a certificate made at start for those names; the certificate and a trust store
for the app's JVM are written to the folder given as the first argument. Its animes come from
data.json; the remote config is read on every request from config.json, or from the file given as
the second argument; everything else (accounts,
tokens, lists, seen flags, views, reports, comments, avatars, presence) lives in memory."""
import base64, json, os, re, secrets, ssl, struct, subprocess, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
NAMES = ["streaming.example", "cloudflare-dns.com"]
SITE = "https://streaming.example"
CONFIG = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "config.json")
DATA = json.load(open(os.path.join(HERE, "data.json"), encoding="utf-8"))
EPISODES = {e["id"]: dict(e, anime_id=a["id"]) for a in DATA["animes"] for e in a["episodes"]}
ANIMES = {a["id"]: a for a in DATA["animes"]}
LOCK = threading.Lock()
users, tokens, lists, seen, views, reports, comments, avatars, visitors, posts = {}, {}, {}, {}, {}, [], {}, {}, {}, {}


class Fail(Exception):
    def __init__(self, status, message, field=None):
        super().__init__(message)
        self.status, self.body = status, {"message": "Confira os dados enviados." if field else message}
        if field:
            self.body["errors"] = {field: [message]}


def dns_answer(query):
    """RFC 1035 answer to an RFC 8484 wire-format query: A 127.0.0.1 for the names served here."""
    qid, _, qdcount = struct.unpack(">HHH", query[:6])
    pos, labels = 12, []
    while query[pos]:
        labels.append(query[pos + 1:pos + 1 + query[pos]].decode().lower())
        pos += 1 + query[pos]
    qtype = struct.unpack(">H", query[pos + 1:pos + 3])[0]
    question = query[12:pos + 5]
    name = ".".join(labels)
    known = name in NAMES
    answers = b"\xc0\x0c" + struct.pack(">HHIH", 1, 1, 60, 4) + bytes([127, 0, 0, 1]) if known and qtype == 1 else b""
    flags = 0x8180 if known else 0x8183
    return struct.pack(">HHHHHH", qid, flags, 1, 1 if answers else 0, 0, 0) + question + answers


def user_json(user):
    return {k: user[k] for k in ("name", "email", "avatar", "push_id")}


def anime_json(a, email):
    return {"id": a["id"], "title": a["title"], "image": SITE + a["image"], "cover": SITE + a["cover"],
            "description": a["description"], "genres": a["genres"], "episodes": len(a["episodes"]),
            "year": a["year"], "audio_label": a["audio_label"], "audio": a["audio"],
            "list_status": lists.get((email, a["id"]), "")}


def ago(days):
    return "hoje" if days == 0 else "há 1 dia" if days == 1 else f"há {days} dias"


def episode_json(e):
    a = ANIMES[e["anime_id"]]
    return {"id": e["id"], "anime_id": a["id"], "anime_title": a["title"], "label": e["label"], "season": e["season"],
            "image": SITE + e["image"], "cover": SITE + a["cover"], "audio_label": a["audio_label"], "audio": a["audio"],
            "ago": ago(e["days_ago"])}


def neighbours(e):
    eps = ANIMES[e["anime_id"]]["episodes"]
    i = [x["id"] for x in eps].index(e["id"])
    return (eps[i - 1]["id"] if i > 0 else None), (eps[i + 1]["id"] if i + 1 < len(eps) else None)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def send(self, status, body, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        url = urlparse(self.path)
        path = url.path
        try:
            if path == "/dns-query":
                query = self.body() if method == "POST" else base64.urlsafe_b64decode(parse_qs(url.query)["dns"][0] + "==")
                return self.send(200, dns_answer(query), "application/dns-message")
            if path == "/api/mobile/app-config":
                return self.send(200, open(CONFIG, "rb").read())
            if path.startswith("/media/"):
                return self.media(path)
            if re.fullmatch(r"/(anime|episodio|video)/[a-z0-9-]+|/embed/\d+", path):
                return self.send(200, f"<html><title>{path}</title><body>{path}</body></html>".encode(), "text/html")
            if not path.startswith("/api/mobile/"):
                raise Fail(404, "Página não encontrada.")
            raw = self.body()
            if raw.startswith(b"--") or "multipart" in (self.headers.get("Content-Type") or ""):
                data = {"_multipart": raw}
            else:
                data = json.loads(raw or b"{}")
            with LOCK:
                status, answer = self.api(method, path[len("/api/mobile/"):], data)
            self.send(status, answer)
        except Fail as fail:
            self.send(fail.status, fail.body)
        except (ValueError, KeyError) as error:
            self.send(400, {"message": f"Pedido inválido: {error}"})

    def media(self, path):
        name = os.path.basename(path)
        if name.startswith("avatar-") and name[7:-4] in avatars:
            return self.send(200, avatars[name[7:-4]], "image/jpeg")
        file = os.path.join(HERE, "media", name)
        if not os.path.isfile(file):
            raise Fail(404, "Arquivo não encontrado.")
        kinds = {".png": "image/png", ".mp4": "video/mp4", ".m3u8": "application/x-mpegURL", ".ts": "video/mp2t",
                 ".mpd": "application/dash+xml"}
        self.send(200, open(file, "rb").read(), kinds.get(os.path.splitext(name)[1], "application/octet-stream"))

    def email(self, required=True):
        auth = self.headers.get("Authorization") or ""
        email = tokens.get(auth[7:]) if auth.startswith("Bearer ") else None
        # a token that is no longer valid ends the session on any call
        if (required or auth) and not email:
            raise Fail(401, "Sua sessão expirou. Entre novamente.")
        return email

    def session(self, email):
        token = secrets.token_hex(24)
        tokens[token] = email
        return 200, {"token": token, "user": user_json(users[email])}

    def api(self, method, path, data):
        visitor = self.headers.get("X-Visitor-Id") or ""
        email = self.email(False)
        if method == "POST" and path == "login":
            user = users.get(str(data.get("email", "")).strip().lower())
            if not data.get("email") or not data.get("password"):
                raise Fail(422, "Informe o e-mail e a senha.", "email")
            if not user or user["password"] != data["password"]:
                raise Fail(422, "E-mail ou senha incorretos.", "email")
            return self.session(user["email"])
        if method == "POST" and path == "register":
            name, mail, password = (str(data.get(k, "")).strip() for k in ("name", "email", "password"))
            if not name:
                raise Fail(422, "Informe o seu nome.", "name")
            if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", mail):
                raise Fail(422, "Informe um e-mail válido.", "email")
            if mail.lower() in users:
                raise Fail(422, "Este e-mail já está em uso.", "email")
            if len(password) < 6:
                raise Fail(422, "A senha precisa de pelo menos 6 caracteres.", "password")
            users[mail.lower()] = {"name": name, "email": mail.lower(), "password": password, "avatar": "",
                                   "push_id": secrets.token_hex(16)}
            return self.session(mail.lower())
        if method == "POST" and path == "session/exchange":
            # Google's signature cannot be checked here: the token's claims are read as they are.
            try:
                claims = json.loads(base64.urlsafe_b64decode(str(data["id_token"]).split(".")[1] + "=="))
                mail = claims["email"].lower()
            except Exception:
                raise Fail(422, "Token do Google inválido.", "id_token")
            users.setdefault(mail, {"name": claims.get("name") or mail, "email": mail, "password": secrets.token_hex(),
                                    "avatar": "", "push_id": secrets.token_hex(16)})
            return self.session(mail)
        if method == "POST" and path == "presence":
            visitors[email or visitor] = time.time()
            active = sum(1 for t in visitors.values() if time.time() - t < 120)
            # unread: comments by others after the user's own last comment on the same episode
            unread = 0
            for items in comments.values():
                mine = [i for i, c in enumerate(items) if email and c["email"] == email]
                unread += sum(1 for c in items[mine[-1] + 1:] if c["email"] != email) if mine else 0
            return 200, {"active": active, "unread": unread}
        if method == "GET" and path == "home":
            return 200, self.home(email or visitor, email)
        match = re.fullmatch(r"animes/(\d+)(/list)?", path)
        if match:
            anime = ANIMES.get(int(match.group(1)))
            if not anime:
                raise Fail(404, "Anime não encontrado.")
            if match.group(2) and method == "POST":
                self.email()
                if data.get("status") not in ("watching", "plan", "completed", "dropped"):
                    raise Fail(422, "Escolha um estado da lista.", "status")
                lists[(email, anime["id"])] = data["status"]
                return 200, {"message": "Lista atualizada."}
            return 200, dict(anime_json(anime, email), synopsis=anime["synopsis"], web_url=f"{SITE}/anime/{anime['slug']}",
                             episodes=[episode_json(EPISODES[e["id"]]) for e in anime["episodes"]])
        match = re.fullmatch(r"episodes/(\d+)(?:/(seen|watched|report|comments))?", path)
        if match:
            episode = EPISODES.get(int(match.group(1)))
            if not episode:
                raise Fail(404, "Episódio não encontrado.")
            return self.episode(method, episode, match.group(2), data, email, visitor)
        if method == "GET" and path == "me":
            return 200, {"user": user_json(users[self.email()])}
        if method == "POST" and path == "logout":
            self.email()
            tokens.pop(self.headers["Authorization"][7:], None)
            return 200, {}
        if method == "POST" and path == "profile/avatar":
            mail = self.email()
            part = re.search(rb'name="avatar".*?\r\n\r\n(.*)\r\n--', data.get("_multipart", b""), re.S)
            if not part or not part.group(1).startswith(b"\xff\xd8"):
                raise Fail(422, "Envie uma imagem JPEG.", "avatar")
            key = secrets.token_hex(8)
            avatars[key] = part.group(1)
            users[mail]["avatar"] = f"{SITE}/media/avatar-{key}.jpg"
            return 200, {"avatar": users[mail]["avatar"], "message": "Foto atualizada."}
        raise Fail(404, "Recurso não encontrado.")

    def home(self, viewer, email):
        latest = sorted(EPISODES.values(), key=lambda e: (e["days_ago"], -e["id"]))
        resume = None
        if views.get(viewer):
            last = EPISODES[views[viewer][-1]]
            following = neighbours(last)[1]
            if seen.get((email, last["id"])) and following:
                resume = dict(episode_json(EPISODES[following]), mode="next")
            else:
                resume = dict(episode_json(last), mode="continue")
        animes = [anime_json(a, email) for a in DATA["animes"]]
        return {"highlights": [a for a in animes if ANIMES[a["id"]].get("highlight")], "continue": resume,
                "episodes": [episode_json(e) for e in latest[:12]], "animes": animes}

    def episode(self, method, episode, action, data, email, visitor):
        eid = episode["id"]
        if action is None:
            previous, following = neighbours(episode)
            slug = ANIMES[episode["anime_id"]]["slug"]
            return 200, dict(episode_json(episode), title=episode["title"], synopsis=episode["synopsis"],
                             players=[dict(p, url=p["url"] if p["url"].startswith("https:") else SITE + p["url"]) for p in episode["players"]],
                             previous_id=previous, next_id=following, watched=bool(seen.get((email, eid))),
                             download_url=f"{SITE}/media/clip.mp4", web_url=f"{SITE}/episodio/{slug}-{episode['number']}")
        if action == "comments" and method == "GET":
            return 200, {"comments": [{k: c[k] for k in ("user", "text", "ago")} for c in reversed(comments.get(eid, []))]}
        if action == "watched":
            viewer = email or visitor
            if eid not in views.setdefault(viewer, []) or views[viewer][-1] != eid:
                views[viewer] = [v for v in views[viewer] if v != eid] + [eid]
            return 200, {}
        mail = self.email()
        if action == "seen":
            seen[(mail, eid)] = bool(data.get("watched"))
            return 200, {"message": "Marcado como visto." if seen[(mail, eid)] else "Marcação removida."}
        if action == "report":
            reasons = data.get("reasons") or []
            if not reasons or any(r not in ("1", "2", "3", "4") for r in reasons):
                raise Fail(422, "Escolha pelo menos um motivo.", "reasons")
            reports.append({"episode": eid, "email": mail, "reasons": reasons})
            return 200, {"message": "Obrigado! A equipe vai verificar."}
        if action == "comments":
            text = str(data.get("text", "")).strip()
            if not text:
                raise Fail(422, "Escreva um comentário antes de enviar.", "text")
            recent = [t for t in posts.get(mail, []) if time.time() - t < 60]
            if len(recent) >= 5:
                raise Fail(429, "Too Many Attempts.")
            posts[mail] = recent + [time.time()]
            user = users[mail]
            item = {"user": {"name": user["name"], "avatar": user["avatar"]}, "text": text[:1000], "ago": "agora", "email": mail}
            comments.setdefault(eid, []).append(item)
            return 200, {k: item[k] for k in ("user", "text", "ago")}
        raise Fail(405, "Método não permitido.")


def certificate(folder):
    os.makedirs(folder, exist_ok=True)
    key, cert, trust = (os.path.join(folder, n) for n in ("key.pem", "cert.pem", "trust.p12"))
    san = ",".join(f"DNS:{n}" for n in NAMES)
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=streaming.example",
                    "-addext", f"subjectAltName={san}", "-keyout", key, "-out", cert], check=True, capture_output=True)
    if os.path.exists(trust):
        os.remove(trust)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stub", "-file", cert, "-keystore", trust,
                    "-storetype", "PKCS12", "-storepass", "renvoro"], check=True, capture_output=True)
    return cert, key


if __name__ == "__main__":
    cert, key = certificate(sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, "..", "target", "stub"))
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    server.daemon_threads = True
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("stand-in ready on https://127.0.0.1:443", flush=True)
    server.serve_forever()
