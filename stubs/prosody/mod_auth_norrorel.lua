-- Prosody auth module for the norrorel stand-in: the accounts are the API stand-in's users
-- (stubs/api/server.py writes number -> password to the file named by norrorel_accounts).
-- The app logs in with PLAIN as "NUMBER@HOST": the SASL profile drops "@..." before nodeprep.
local new_sasl = require "util.sasl".new;
local nodeprep = require "util.encodings".stringprep.nodeprep;
local json = require "util.json";
local path = module:get_option_string("norrorel_accounts", "/tmp/norrorel-api/accounts.json");

local function accounts()
	local f = io.open(path);
	if not f then return {}; end
	local data = f:read("*a"); f:close();
	return json.decode(data) or {};
end

local provider = {};
function provider.test_password(username, password) return accounts()[username] == password or nil; end
function provider.user_exists(username) return accounts()[username] ~= nil or nil; end
function provider.get_sasl_handler()
	return new_sasl(module.host, {
		nodeprep = function(name) return nodeprep((name:gsub("@.*$", ""))); end;
		plain_test = function(_, username, password) return provider.test_password(username, password), true; end;
	});
end
module:provides("auth", provider);
