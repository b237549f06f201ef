#!/usr/bin/python3
# Stand-in for the app's HTTP API (http://ADDRESS/MessageApi/api/...), written from the app's
# callers (utils/ServiceDeligate, SendImageService, SendVideoService, OneTwoOneChatDetails) and
# the parsers of its replies. Keeps real state in DATA/state.json; uploaded files in DATA/files.
# DATA/accounts.json (number -> XMPP password) is read by prosody's mod_auth_norrorel, and
# prosody's mod_norrorel_history posts every chat message to /MessageApi/api/internal/message.
# Usage: server.py [HOST [PORT]]  (or env NORRO_API_HOST, NORRO_API_PORT; data: NORRO_API_DATA)
import base64, json, os, re, secrets, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

HOST = sys.argv[1] if len(sys.argv) > 1 else os.environ.get("NORRO_API_HOST", "127.0.0.1")
PORT = int(sys.argv[2] if len(sys.argv) > 2 else os.environ.get("NORRO_API_PORT", "80"))
DATA = os.environ.get("NORRO_API_DATA", "/tmp/norrorel-api")
FILES = os.path.join(DATA, "files")
lock = threading.Lock()
S = {"users": {}, "broadcasts": {}, "messages": {}, "groups": {}, "likes": {}, "seq": 0}

def load():
    os.makedirs(FILES, exist_ok=True)
    os.chmod(DATA, 0o755)
    if os.path.exists(os.path.join(DATA, "state.json")):
        S.update(json.load(open(os.path.join(DATA, "state.json"))))

def write(name, obj):
    tmp = os.path.join(DATA, name + ".tmp")
    with open(tmp, "w") as f:
        json.dump(obj, f)
    os.chmod(tmp, 0o644)
    os.replace(tmp, os.path.join(DATA, name))

def save():
    write("state.json", S)
    write("accounts.json", {n: u["password"] for n, u in S["users"].items()})

def tag(xml, name):  # inner text of <name>..</name>, kept XML-escaped as it came
    m = re.search(r"<%s>(.*?)</%s>" % (name, name), xml or "", re.S)
    return m.group(1).strip() if m else ""

def el(name, *children):
    return "<%s>%s</%s>" % (name, "".join(str(c) for c in children), name)

def num(s):
    return re.sub(r"\D", "", s or "")[-10:]

def status(root, code, st, reason=""):
    return el(root, el("StatusCode", code), el("Status", st), el("Reason", reason))

def new_otp(number):
    S["users"][number]["otp"] = "%06d" % secrets.randbelow(1000000)
    print("OTP for %s: %s" % (number, S["users"][number]["otp"]), flush=True)

def store_message(body, frm="", to=""):
    """Stores one broadcast message (the XML body the app sends over XMPP or GCMBroadcast)."""
    mid, bid = tag(body, "messageId"), tag(body, "broadcastID")
    if not mid or not bid:
        return False
    S["seq"] += 1
    b = S["broadcasts"].setdefault(bid, {
        "BroadcastExpiry": tag(body, "broadcastExpiry"), "BroadcastId": bid,
        "BroadcastReceivers": tag(body, "broadcastReceivers"),
        "BroadcastSenderDisplayName": tag(body, "broadcastSenderDisplayName"),
        "BroadcastSenderUserId": tag(body, "broadcastSenderUserID"),
        "BroadcastTitle": tag(body, "broadcastTitle"), "GroupId": tag(body, "groupid"),
        "GroupName": tag(body, "groupname")})
    b["LastUpdated"], b["seq"] = tag(body, "lastUpdated") or tag(body, "messageDateTime"), S["seq"]
    old = S["messages"].get(mid, {})
    S["messages"][mid] = {
        "BroadcastId": bid, "ContentType": tag(body, "contentType"),
        "IsBroadcastMessage": tag(body, "isBroadcastMessage"), "IsReplyAll": tag(body, "isReplyAll"),
        "MediaData": tag(body, "mediaData"), "MessageDateTime": tag(body, "messageDateTime"),
        "MessageFrom": tag(body, "messageFrom") or frm,
        "MessageFromDisplayName": tag(body, "messageFromDisplayName"), "MessageId": mid,
        "MessageText": tag(body, "messageText"), "MessageTo": tag(body, "messageTo") or to,
        "seq": S["seq"], "hidden": old.get("hidden", [])}
    return True

def history(user, start, count):
    mine = [m for m in S["messages"].values()
            if user in (m["MessageFrom"], m["MessageTo"]) and user not in m["hidden"]]
    out = []
    for bid in {m["BroadcastId"] for m in mine}:
        b = S["broadcasts"][bid]
        msgs = sorted((m for m in mine if m["BroadcastId"] == bid), key=lambda m: -m["seq"])
        out.append((b["seq"], el("Broadcast", *[el(k, v) for k, v in sorted(b.items()) if k != "seq"],
            el("BroadcastMessages", *[el("BroadcastMessage", *[el(k, m[k]) for k in sorted(m)
                if k not in ("seq", "hidden", "BroadcastId")]) for m in msgs]))))
    out.sort(key=lambda x: -x[0])
    return el("ArrayOfBroadcast", *[x[1] for x in out[start:start + count]])

def group_xml(root, gid):
    g = S["groups"][gid]
    return el(root, el("groupid", gid), el("groupname", g["name"]), el("groupusers", *[
        el("groupuser", el("isNew", n), el("username", u)) for u, n in g["users"]]))

def multipart_file(body, ctype):
    boundary = ctype.split("boundary=")[1].split(";")[0].strip('"').encode()
    for part in body.split(b"--" + boundary)[1:-1]:
        head, _, data = part.partition(b"\r\n\r\n")
        m = re.search(rb'filename="([^"]*)"', head)
        if m:
            return m.group(1).decode(errors="replace"), data[:-2]
    return None, None

class Api(BaseHTTPRequestHandler):
    def reply(self, body, code=200, ctype="application/xml; charset=utf-8"):
        data = body if isinstance(body, bytes) else body.encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def caller(self):  # the user of a valid "Token: user:token:device" header, else None
        user, _, rest = (self.headers.get("Token") or "").partition(":")
        token, _, device = rest.partition(":")
        u = S["users"].get(user)
        ok = u and u["active"] and token and u["token"] == token and u["device"] == device
        return user if ok else None

    def do_GET(self): self.handle_any("GET")
    def do_POST(self): self.handle_any("POST")
    def do_DELETE(self): self.handle_any("DELETE")

    def handle_any(self, method):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = url.path.rstrip("/")
        if not path.lower().startswith("/messageapi/api/"):
            return self.reply("Not found", 404, "text/plain")
        path = path[len("/MessageApi/api/"):]
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if method == "GET" and path.lower().startswith("file/"):
            name = os.path.normpath(path[5:]).lstrip("/")  # UPLOAD/FILENAME, see POST_file
            if name.startswith("..") or not os.path.isfile(os.path.join(FILES, name)):
                return self.reply("Not found", 404, "text/plain")
            return self.reply(open(os.path.join(FILES, name), "rb").read(), 200, "application/octet-stream")
        with lock:
            route = getattr(self, "%s_%s" % (method, path.lower().replace("/", "_")), None)
            if route is None:
                return self.reply("Not found", 404, "text/plain")
            result = route(q, body)
            save()
        self.reply(*result) if isinstance(result, tuple) else self.reply(result)

    # sign-up: a new password and an OTP for the number; the login waits for the OTP
    def POST_chatuser(self, q, body):
        xml = body.decode()
        number = tag(xml, "UserName")
        if not re.fullmatch(r"\d{10}", number):
            return status("SignUpResponse", "BadRequest", "Error", "Invalid mobile number"), 400
        known = number in S["users"]
        u = S["users"].setdefault(number, {"token": "", "device": "", "publickey": "", "gcm": ""})
        u.update(password=secrets.token_hex(8), active=False, countrycode=tag(xml, "CountryCode"))
        new_otp(number)
        return el("SignUpResponse", el("UserName", number), el("Password", u["password"]),
                  el("StatusCode", "Created"), el("Status", "OK" if known else "Created"),
                  el("Reason", "OTP sent to your mobile number"))

    def GET_chatuser(self, q, body):  # resend OTP
        if q.get("username") not in S["users"]:
            return status("Response", "Error", "Error", "User not found")
        new_otp(q["username"])
        return status("Response", "OK", "Success", "OTP has been resent to your mobile number")

    def DELETE_chatuser(self, q, body):  # delete a broadcast from the caller's history
        user = self.caller()
        if not user:
            return self.refused()
        hit = [m for m in S["messages"].values() if m["BroadcastId"] == q.get("broadcastid")]
        for m in hit:
            m["hidden"].append(user)
        return status("Response", "OK", "Success", "Broadcast deleted") if hit else \
            status("Response", "NotFound", "Error", "Broadcast not found")

    def GET_accesstoken(self, q, body):
        number = self.headers.get("UserName") or ""
        u = S["users"].get(number)
        if not u:
            return status("Response", "Unauthorized", "Error", "Invalid User Name or Password"), 401
        if u["active"] and u["device"] != self.headers.get("DeviceId"):
            return status("Response", "OK", "Error", "Same User Logged in from different device")
        if u["password"] != self.headers.get("Password"):
            return status("Response", "Unauthorized", "Error", "Invalid User Name or Password"), 401
        if not u["active"]:
            return status("Response", "Error", "Error", "Invalid Activation, Please activate your login first.")
        return el("Response", el("StatusCode", "OK"), el("Status", "User Authenticated"),
                  el("Reason", "Access token is valid"), el("AuthToken", u["token"]))

    def POST_verifyotp(self, q, body):
        d = json.loads(body or b"{}")
        u = S["users"].get(d.get("UserName"))
        if not u or not u.get("otp") or d.get("OTP") != u["otp"]:
            return json.dumps({"Status": "Error", "StatusCode": "Unauthorized", "Reason": "Invalid OTP"}), \
                401, "application/json"
        u.update(active=True, otp="", token=secrets.token_hex(16), device=str(d.get("DeviceId")))
        if d.get("PublicKey"):
            u["publickey"] = d["PublicKey"]
        return json.dumps({"AuthToken": u["token"], "Reason": "OTP verified", "Status": "Success",
                           "StatusCode": "OK"}), 200, "application/json"

    def POST_gcmid(self, q, body):
        d = json.loads(body or b"{}")
        if d.get("UserName") not in S["users"]:
            return el("StatusCode", "NotFound") + el("Status", "Error")
        S["users"][d["UserName"]]["gcm"] = d.get("GCMId", "")
        return el("StatusCode", "OK") + el("Status", "Success")

    def POST_users(self, q, body):  # which of the posted numbers are registered
        if not self.caller():
            return self.refused()
        names = re.findall(r"<username>(.*?)</username>", body.decode(), re.S)
        return el("userstovalidateresponse", el("users", *[el("user", el("isRegistered", "true" if
            S["users"].get(num(n), {}).get("active") else "false"), el("username", n.strip())) for n in names]))

    def GET_userpublickey(self, q, body):
        name = q.get("name", "")
        key = S["users"].get(num(name), {}).get("publickey", "")
        return json.dumps({"StatusCode": "true" if key else "false", "userName": name,
                           "publickey": base64.b64encode(key.encode()).decode()}), 200, "application/json"

    def GET_chathistory(self, q, body):
        if not self.caller():
            return self.refused()
        return history(q.get("username", ""), int(q.get("start", 0)), int(q.get("count", 30)))

    def DELETE_chathistory(self, q, body):
        user = self.caller()
        if not user:
            return self.refused()
        m = S["messages"].get(q.get("messageid"))
        if not m:
            return status("Response", "NotFound", "Error", "Message not found")
        m["hidden"].append(user)
        return status("Response", "OK", "Success", "Message deleted")

    def POST_chatgroup(self, q, body):  # create (groupid 0) or edit a group
        user = self.caller()
        if not user:
            return self.refused()
        xml = body.decode()
        gid, name = tag(xml, "groupid"), tag(xml, "groupnewname") or tag(xml, "groupname")
        users = [(num(u), n) for n, u in re.findall(
            r"<groupuser><isNew>(.*?)</isNew><username>(.*?)</username></groupuser>", xml)]
        if gid in ("", "0"):
            if any(g["admin"] == user and g["name"] == name for g in S["groups"].values()):
                return status("groupchatresponse", "Conflict", "Error", "Group name already exists")
            gid = str(S.setdefault("nextgroup", 1))
            S["nextgroup"] += 1
            S["groups"][gid] = {"admin": user}
        elif gid not in S["groups"]:
            return status("groupchatresponse", "NotFound", "Error", "Group not found")
        S["groups"][gid].update(name=name, users=users)
        return el("groupchatresponse", el("StatusCode", "Created"), el("Status", "Created"),
                  el("Reason", "Group saved"), group_xml("groupschat", gid))

    def GET_chatgroup(self, q, body):
        if not self.caller():
            return self.refused()
        mine = [gid for gid, g in S["groups"].items() if g["admin"] == q.get("adminGroupUser")]
        return el("groupsinforesponse", el("groups", *[group_xml("groupinfo", gid) for gid in mine]))

    def DELETE_chatgroup(self, q, body):
        if not self.caller():
            return self.refused()
        if S["groups"].pop(q.get("groupid", ""), None) is None:
            return status("groupchatresponse", "NotFound", "Error", "Group not found")
        return status("groupchatresponse", "OK", "Success", "Group deleted")

    def POST_broadcastlike(self, q, body):
        if not self.caller():
            return self.refused()
        d = json.loads(body or b"{}")
        S["likes"].setdefault(d["broadcastId"], {})[d["userId"]] = int(d["likeType"])
        return "true", 200, "text/plain"

    def POST_gcmbroadcast(self, q, body):
        if not self.caller():
            return self.refused()
        d = json.loads(body or b"{}")
        ok = store_message(d.get("Message", ""), d.get("SenderUserId", ""), d.get("ReciverUserId", ""))
        return json.dumps({"status": "success" if ok else "error"}), 200, "application/json"

    def POST_file(self, q, body):  # multipart upload; the reply names the file's URL
        if len(body) > 10 * 1024 * 1024:
            return "not valid size", 200, "text/plain"
        fname, data = multipart_file(body, self.headers.get("Content-Type", ""))
        if data is None:
            return "No file", 400, "text/plain"
        # the URL ends in the uploaded file's own name: the sender's list finds its copy by it
        name = "%s_%d_%s/%s" % (num(q.get("userid")), time.time() * 1000, q.get("filetype", "0"),
                                os.path.basename(fname))
        os.makedirs(os.path.dirname(os.path.join(FILES, name)))
        open(os.path.join(FILES, name), "wb").write(data)
        url = "http://%s/MessageApi/api/File/%s" % (self.headers.get("Host", HOST), name)
        return el("FileUploadResponse", el("Files", el("string", url)))

    def POST_internal_message(self, q, body):  # from prosody: a chat message sent over XMPP
        d = json.loads(body or b"{}")
        store_message(d.get("body", ""), d.get("from", ""), d.get("to", ""))
        return "ok", 200, "text/plain"

    def refused(self):
        return status("Response", "Unauthorized", "Error", "Invalid token"), 401

if __name__ == "__main__":
    load()
    save()
    print("MessageApi listening on %s:%d, data in %s" % (HOST, PORT, DATA), flush=True)
    ThreadingHTTPServer((HOST, PORT), Api).serve_forever()
