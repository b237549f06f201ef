-- Prosody configuration for the norrorel stand-in XMPP server (stubs/start.sh starts it).
-- Users NUMBER@HOST log in with PLAIN (no TLS) with the password the API stand-in handed them;
-- env NORRO_HOST (default 127.0.0.1), NORRO_PROSODY_DIR (data, pid, log), NORRO_API_DATA,
-- NORRO_API_PORT as for stubs/api/server.py.
local dir = ENV_NORRO_PROSODY_DIR or "/tmp/norrorel-prosody"
local host = ENV_NORRO_HOST or "127.0.0.1"
local api_port = ENV_NORRO_API_PORT or "80"

data_path = dir .. "/data"
pidfile = dir .. "/prosody.pid"
certificates = dir
log = { info = dir .. "/prosody.log" }
plugin_paths = { ENV_NORRO_STUBS_PROSODY }
modules_enabled = { "roster", "saslauth", "disco", "ping", "presence", "message", "offline",
	"norrorel_history" }
modules_disabled = { "s2s", "tls" }
c2s_ports = { 5222 }
c2s_interfaces = { "*" }
s2s_ports = {}
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "norrorel"
norrorel_accounts = (ENV_NORRO_API_DATA or "/tmp/norrorel-api") .. "/accounts.json"
norrorel_history_url = "http://" .. host .. ":" .. api_port .. "/MessageApi/api/internal/message"

VirtualHost(host)
