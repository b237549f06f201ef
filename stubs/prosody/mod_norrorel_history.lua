-- Prosody module for the norrorel stand-in: hands every chat message a client sends (its body,
-- the app's broadcast XML, with the sender's and receiver's user names) to the API stand-in,
-- which keeps it in the chat history it serves (POST norrorel_history_url, JSON).
local http = require "net.http";
local json = require "util.json";
local jid_split = require "util.jid".split;
local url = module:get_option_string("norrorel_history_url", "http://127.0.0.1/MessageApi/api/internal/message");

local function forward(event)
	local body = event.stanza:get_child_text("body");
	if not body then return; end
	local to = jid_split(event.stanza.attr.to);
	http.request(url, { method = "POST", headers = { ["Content-Type"] = "application/json" },
		body = json.encode({ from = event.origin.username, to = to, body = body }) },
		function(_, code) if code ~= 200 then module:log("warn", "history post failed: %s", tostring(code)); end end);
end
module:hook("pre-message/bare", forward, 10);
module:hook("pre-message/full", forward, 10);
