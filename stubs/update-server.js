// Stand-in for the app's update server (http://www.updates.example), which can't be had here.
// It serves the files under a folder by the protocol that AppUpdater speaks:
//   POST /Updater/Check    {"jsonFiles": "<client's max date, or []>"}   -> "true" or "false"
//   POST /Updater/Compare  {"jsonFiles": "<client's saved file list, or []>"} -> a JSON string holding
//                          [{fileName, fileDate, fileAction, fileUrl}]
//   GET  /files/<name>     the file itself
// Everything is computed from the folder on each request.
// Usage: node stubs/update-server.js <folder> <port>
'use strict';
const fs = require('fs');
const http = require('http');
const path = require('path');

const root = path.resolve(process.argv[2] || path.join(__dirname, 'content'));
const port = Number(process.argv[3] || 8090);

function dateOf(stat) {
  return stat.mtime.toISOString().replace('T', ' ').slice(0, 19);
}

// Every file under the folder, by its "/"-separated name relative to the folder.
function served(dir = root, prefix = '') {
  let files = {};
  for (const entry of fs.readdirSync(dir, { withFileTypes: true })) {
    const name = prefix + entry.name;
    const full = path.join(dir, entry.name);
    if (entry.isDirectory()) Object.assign(files, served(full, name + '/'));
    else files[name] = dateOf(fs.statSync(full));
  }
  return files;
}

function clientValue(body) {
  try {
    return JSON.parse(body).jsonFiles;
  } catch (e) {
    return '[]';
  }
}

function compare(clientList, host) {
  let held = {};
  try {
    for (const f of JSON.parse(clientList)) if (f.fileAction !== 'delete') held[f.fileName] = f.fileDate;
  } catch (e) {
    held = {};
  }
  const files = served();
  const list = Object.keys(files).sort().map((name) => ({
    fileName: name,
    fileDate: files[name],
    fileAction: !(name in held) || held[name] < files[name] ? 'add' : 'keep',
    fileUrl: 'http://' + host + '/files/' + name.split('/').map(encodeURIComponent).join('/'),
  }));
  for (const name of Object.keys(held)) {
    if (!(name in files)) list.push({ fileName: name, fileDate: held[name], fileAction: 'delete', fileUrl: '' });
  }
  return list;
}

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://' + req.headers.host);
  let body = '';
  req.on('data', (chunk) => (body += chunk));
  req.on('end', () => {
    const json = (value) => res.writeHead(200, { 'Content-Type': 'application/json' }).end(JSON.stringify(value));
    if (req.method === 'POST' && url.pathname === '/Updater/Check') {
      const since = clientValue(body);
      const newest = Object.values(served()).sort().pop() || '';
      return json(since === '[]' || newest > since ? 'true' : 'false');
    }
    if (req.method === 'POST' && url.pathname === '/Updater/Compare') {
      return json(JSON.stringify(compare(clientValue(body), req.headers.host)));
    }
    const file = path.resolve(root, decodeURIComponent(url.pathname.replace(/^\/files\//, '')));
    if (req.method === 'GET' && url.pathname.startsWith('/files/') && file.startsWith(root + path.sep) && fs.existsSync(file)) {
      return res.writeHead(200).end(fs.readFileSync(file));
    }
    res.writeHead(404).end();
  });
}).listen(port, '127.0.0.1', () => console.log('update server stand-in on 127.0.0.1:' + port + ', serving ' + root));
