-- The chat server on this machine: a config for Debian's prosody (the real XMPP server; the
-- original used Openfire), loopback only, no TLS, plain passwords. The port and the data folder
-- come from SPST_XMPP_PORT and SPST_PROSODY_DIR.
--   SPST_XMPP_PORT=5222 SPST_PROSODY_DIR=/tmp/spst-prosody prosody -F --config stubs/prosody/prosody.cfg.lua
local dir = ENV_SPST_PROSODY_DIR or "/tmp/spst-prosody"
run_as_root = true
pidfile = dir .. "/prosody.pid"
data_path = dir
certificates = dir
interfaces = { "127.0.0.1" }
c2s_ports = { ENV_SPST_XMPP_PORT or 5222 }
s2s_ports = { }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "offline" }
modules_disabled = { "s2s" }
log = { { levels = { min = "warn" }, to = "console" } }

VirtualHost "chat-server.example"
