// Co-editing server started by the service liveCollab (SvcLiveCollab, nodejs + the Debian package
// node-ws). Arguments: --port <WebSocket port> --systemClientPort <port of the service to connect to>
// [--logPath <file>] [--logDebug true].
// With the service, over one TCP socket, it exchanges JSON messages: it sends {"type":"ack"} once
// connected and for each {"type":"newClient", account, clientId, token} it is told of. A client then
// opens ws://<host>:<port>/ws?token=<token>; it is welcomed ({"type":"welcome", account, clientId})
// and each of its messages is relayed to the other clients (the co-editing). The server ends when
// the service closes the socket.
'use strict';
const net = require('net');
const fs = require('fs');
const { WebSocketServer } = require('ws');

const args = {};
for (let i = 2; i < process.argv.length - 1; i += 2) args[process.argv[i].replace(/^--/, '')] = process.argv[i + 1];
function log(pMsg) {
  if (args.logPath) fs.appendFileSync(args.logPath, new Date().toISOString() + ' ' + pMsg + '\n');
}

const clients = new Map(); // token -> {account, clientId}
const system = net.connect(Number(args.systemClientPort), '127.0.0.1', () => send({ type: 'ack' }));
function send(pMsg) {
  system.write(JSON.stringify(pMsg));
}

let buffer = '';
system.setEncoding('utf8');
system.on('data', (pData) => {
  for (const c of pData) {
    buffer += c;
    if (c !== '}') continue;
    let msg;
    try {
      msg = JSON.parse(buffer);
    } catch (e) {
      continue; // a nested object closed: the message goes on
    }
    buffer = '';
    if (args.logDebug === 'true') log('service: ' + JSON.stringify(msg));
    if (msg.type === 'newClient') {
      clients.set(msg.token, { account: msg.account, clientId: msg.clientId });
      send({ type: 'ack' });
    }
  }
});
system.on('close', () => process.exit(0));
system.on('error', (e) => { log('service socket: ' + e.message); process.exit(1); });

const wss = new WebSocketServer({ port: Number(args.port), path: '/ws' });
wss.on('connection', (ws, req) => {
  const token = new URL(req.url, 'http://localhost').searchParams.get('token');
  const client = clients.get(token);
  if (!client) {
    ws.close(4001, 'Unknown token');
    return;
  }
  clients.delete(token);
  ws.client = client;
  log('connected: ' + client.account);
  ws.send(JSON.stringify({ type: 'welcome', account: client.account, clientId: client.clientId }));
  ws.on('message', (pData) => {
    for (const other of wss.clients) if (other !== ws && other.readyState === 1) other.send(pData.toString());
  });
});
wss.on('error', (e) => { log('ws: ' + e.message); process.exit(1); });
